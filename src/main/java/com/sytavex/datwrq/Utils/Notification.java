package com.sytavex.datwrq.Utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.sytavex.datwrq.R;

/**
 * Builds the welcome notification posted after sign-up. SignUpFragment replaces the instance made
 * from its Context with one made from a builder field that is never assigned, so
 * notificationHello works only from the Context it is given.
 */
public class Notification {
    private static final String CHANNEL_ID = "welcome";
    private Context context;
    private NotificationCompat.Builder builder;

    public Notification(Context context) {
        this.context = context;
    }

    public Notification(NotificationCompat.Builder builder) {
        this.builder = builder;
    }

    /**
     * On Android 8 and later the notification goes through a channel, created here (named after
     * the title) if it does not exist yet.
     */
    public NotificationCompat.Builder notificationHello(String title, String text, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
        }
        builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text);
        return builder;
    }
}
