// Stand-in for com.sinch.android.rtc.SinchClientBuilder (Sinch SDK): builds a client for one user.
// Clients here call each other inside the process, so the application key, secret and
// environment host name no service and are not kept.
package com.sinch.android.rtc;

import android.content.Context;

public class SinchClientBuilder {

    private Context context;
    private String userId;

    SinchClientBuilder() {
    }

    public SinchClientBuilder context(Context context) {
        this.context = context;
        return this;
    }

    public SinchClientBuilder userId(String userId) {
        this.userId = userId;
        return this;
    }

    public SinchClientBuilder applicationKey(String applicationKey) {
        return this;
    }

    public SinchClientBuilder applicationSecret(String applicationSecret) {
        return this;
    }

    public SinchClientBuilder environmentHost(String environmentHost) {
        return this;
    }

    public SinchClient build() {
        return new SinchClient(context, userId);
    }
}
