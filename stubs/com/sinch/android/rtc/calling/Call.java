// Stand-in for com.sinch.android.rtc.calling.Call (Sinch SDK): one end of a call.
package com.sinch.android.rtc.calling;

public interface Call {

    void addCallListener(CallListener listener);

    void answer();

    void hangup();

    CallDetails getDetails();
}
