package com.sytavex.datwrq.Utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.auth.FirebaseAuth;
import com.sytavex.datwrq.Firebase.AppState;
import com.sytavex.datwrq.Firebase.OnlineUser;
import com.sytavex.datwrq.Firebase.dbClassFirebase;

/**
 * Started by HomeActivity. When the user swipes the app away, the signed-in user is marked
 * offline and the app killed, with the same writes as log-out. The manifest keeps the service
 * alive past the task (stopWithTask="false") so that onTaskRemoved is called.
 */
public class ServiceDestroyApp extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            dbClassFirebase classFirebase = new dbClassFirebase();
            AppState.setAppStateKilled(classFirebase);
            OnlineUser.setUserOnlineFalse(classFirebase);
            OnlineUser.setUserOnlineKilledAppTrue(classFirebase);
        }
        stopSelf();
    }
}
