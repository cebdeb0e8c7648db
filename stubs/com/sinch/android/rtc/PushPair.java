// Stand-in for com.sinch.android.rtc.PushPair (Sinch SDK): a push payload and its push data, one
// per device the callee registered for push. No client here registers any.
package com.sinch.android.rtc;

public interface PushPair {
}
