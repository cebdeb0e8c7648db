package com.sytavex.datwrq.Firebase;

/**
 * The app's lifecycle state for the signed-in user, kept beside OnlineUser's presence child under
 * the user's own node. Each screen writes it together with the matching OnlineUser call.
 */
public class AppState {

    public static void setAppStateStart(dbClassFirebase classFirebase){
        classFirebase.getDbRefUSers().child(classFirebase.getUserID()).child("appState").setValue("start");
    }
    public static void setAppStatePause(dbClassFirebase classFirebase){
        classFirebase.getDbRefUSers().child(classFirebase.getUserID()).child("appState").setValue("pause");
    }
    /**
     * Called just before sign-out (log-out, password change) and when the app's task is removed.
     */
    public static void setAppStateKilled(dbClassFirebase classFirebase){
        classFirebase.getDbRefUSers().child(classFirebase.getUserID()).child("appState").setValue("killed");
    }
}
