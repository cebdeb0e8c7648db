package com.sytavex.datwrq.Utils;

import android.content.Context;

import com.sytavex.datwrq.R;

/**
 * Turns a stored server time (ServerValue.TIMESTAMP, in milliseconds) into "time ago" text. The
 * method is static; some screens call it through an instance.
 */
public class GetTimeAgo {
    private static final long MINUTE_MILLIS = 60 * 1000;
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;

    public GetTimeAgo() {
    }

    /**
     * A time ahead of the device clock (the server's clock may run a little ahead) counts as just
     * now.
     */
    public static String getTimeAgo(long time, Context context) {
        long diff = System.currentTimeMillis() - time;
        if (diff < MINUTE_MILLIS) {
            return context.getString(R.string.time_just_now);
        } else if (diff < 2 * MINUTE_MILLIS) {
            return context.getString(R.string.time_a_minute_ago);
        } else if (diff < 50 * MINUTE_MILLIS) {
            return context.getString(R.string.time_minutes_ago, diff / MINUTE_MILLIS);
        } else if (diff < 90 * MINUTE_MILLIS) {
            return context.getString(R.string.time_an_hour_ago);
        } else if (diff < DAY_MILLIS) {
            return context.getString(R.string.time_hours_ago, diff / HOUR_MILLIS);
        } else if (diff < 2 * DAY_MILLIS) {
            return context.getString(R.string.time_yesterday);
        } else {
            return context.getString(R.string.time_days_ago, diff / DAY_MILLIS);
        }
    }
}
