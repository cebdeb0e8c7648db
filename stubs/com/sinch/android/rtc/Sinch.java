// Stand-in for com.sinch.android.rtc.Sinch (Sinch SDK): the entry point that hands out client
// builders.
package com.sinch.android.rtc;

public class Sinch {

    public static SinchClientBuilder getSinchClientBuilder() {
        return new SinchClientBuilder();
    }
}
