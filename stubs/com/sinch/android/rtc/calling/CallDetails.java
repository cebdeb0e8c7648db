// Stand-in for com.sinch.android.rtc.calling.CallDetails (Sinch SDK): how a call went.
package com.sinch.android.rtc.calling;

import com.sinch.android.rtc.SinchError;

public interface CallDetails {

    SinchError getError();
}
