// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK): a banner container a
// layout can hold. This host has no ad network, so a loaded request fills it with nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
