// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database): a
// location on the in-memory server, with its writes.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(Values.join(path, pathString));
    }

    /** A child with a new key; keys sort in the order they were made. */
    public DatabaseReference push() {
        return child(FirebaseDatabase.getInstance().pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        return FirebaseDatabase.getInstance().write(path, Collections.singletonMap("", value));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Sets each entry's value at its path (which may hold '/') under this location, in one write. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        return FirebaseDatabase.getInstance().write(path, update);
    }

    public void runTransaction(Transaction.Handler handler) {
        FirebaseDatabase.getInstance().transaction(this, handler);
    }
}
