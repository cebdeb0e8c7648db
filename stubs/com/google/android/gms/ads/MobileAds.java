// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK): this host has no ad
// network, so there is nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }
}
