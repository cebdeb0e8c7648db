// Stand-in for com.sinch.android.rtc.calling.CallListener (Sinch SDK).
package com.sinch.android.rtc.calling;

import com.sinch.android.rtc.PushPair;

import java.util.List;

public interface CallListener {

    void onCallProgressing(Call call);

    void onCallEstablished(Call call);

    void onCallEnded(Call call);

    /**
     * The in-process SinchClient here always passes an empty list, unlike Sinch, which passes one
     * pair per device registered for push.
     */
    void onShouldSendPushNotification(Call call, List<PushPair> pushPairs);
}
