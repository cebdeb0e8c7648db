// Stand-in for com.google.firebase.database.ServerValue (Firebase Realtime Database): a placeholder
// that the in-memory server replaces with its clock time in milliseconds when it is written.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    private ServerValue() {
    }
}
