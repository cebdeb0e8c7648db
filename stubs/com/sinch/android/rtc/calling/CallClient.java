// Stand-in for com.sinch.android.rtc.calling.CallClient (Sinch SDK): places calls and announces
// incoming ones to its listeners.
package com.sinch.android.rtc.calling;

public interface CallClient {

    void addCallClientListener(CallClientListener listener);

    void removeCallClientListener(CallClientListener listener);

    Call callUser(String userId);
}
