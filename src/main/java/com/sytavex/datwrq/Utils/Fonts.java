/*
 * Keeps the AssetManager given at construction, and on each getTypefaceRegular call builds the
 * regular typeface from the font file in the assets.
 */
package com.sytavex.datwrq.Utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

/**
 * Typefaces from the fonts in the app's assets.
 */
public class Fonts {
    private AssetManager assetManager;

    public Fonts(AssetManager assetManager) {
        this.assetManager = assetManager;
    }

    public Typeface getTypefaceRegular() {
        return Typeface.createFromAsset(assetManager, "fonts/DejaVuSans.ttf");
    }
}
