// Stand-in for com.appodeal.ads.Appodeal (Appodeal SDK): ad types are bit flags; this host has no
// ad network, so initialising sets nothing up.
package com.appodeal.ads;

import android.app.Activity;

public class Appodeal {

    public static final int BANNER = 1 << 2;

    public static void initialize(Activity activity, String appKey, int adTypes) {
    }
}
