// Stand-in for com.google.android.gms.ads.AdRequest and its Builder (Google Mobile Ads SDK): a
// request with no targeting options, as the app builds it.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
