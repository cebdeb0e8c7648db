// Stand-in for com.sinch.android.rtc.SinchError (Sinch SDK): the error a failed call ends with.
package com.sinch.android.rtc;

public interface SinchError {
}
