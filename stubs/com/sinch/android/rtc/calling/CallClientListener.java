// Stand-in for com.sinch.android.rtc.calling.CallClientListener (Sinch SDK).
package com.sinch.android.rtc.calling;

public interface CallClientListener {

    void onIncomingCall(CallClient callClient, Call call);
}
