// Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database): the value at
// a location (or what a query shows of it) at one moment.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;
    // Gives the order of getChildren: the query the snapshot came from, or the reference itself.
    private final Query order;

    DataSnapshot(DatabaseReference ref, Object value, Query order) {
        this.ref = ref;
        this.value = value;
        this.order = order;
    }

    public Object getValue() {
        return Values.plain(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return Values.convert(value, valueType);
    }

    public DataSnapshot child(String path) {
        DatabaseReference child = ref.child(path);
        return new DataSnapshot(child, Values.at(value, Values.split(path)), child);
    }

    public boolean hasChild(String path) {
        return Values.at(value, Values.split(path)) != null;
    }

    public boolean exists() {
        return value != null;
    }

    public Iterable<DataSnapshot> getChildren() {
        Map<String, Object> children = Values.children(value);
        List<DataSnapshot> snapshots = new ArrayList<>();
        for (String key : order.orderedKeys(children)) {
            DatabaseReference child = ref.child(key);
            snapshots.add(new DataSnapshot(child, children.get(key), child));
        }
        return snapshots;
    }

    public long getChildrenCount() {
        return Values.children(value).size();
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }
}
