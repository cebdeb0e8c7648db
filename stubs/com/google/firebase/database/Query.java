// Stand-in for com.google.firebase.database.Query (Firebase Realtime Database): an ordered,
// filtered view of a location's children on the in-memory server, and its listeners.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final List<String> path;
    // Children sort by the value at this path under each child, or by key when it is null.
    private List<String> orderChild;
    private String start;
    private String end;
    private int limit;
    private boolean limitLast;

    Query(List<String> path) {
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(path);
        query.orderChild = orderChild;
        query.start = start;
        query.end = end;
        query.limit = limit;
        query.limitLast = limitLast;
        return query;
    }

    /**
     * Calling an orderBy method twice just replaces the order here; the real client throws
     * IllegalArgumentException.
     */
    public Query orderByChild(String path) {
        Query query = copy();
        query.orderChild = Values.split(path);
        return query;
    }

    public Query orderByKey() {
        Query query = copy();
        query.orderChild = null;
        return query;
    }

    /**
     * A second startAt, or one after equalTo, replaces the bound here, where the real client
     * throws IllegalArgumentException.
     */
    public Query startAt(String value) {
        Query query = copy();
        query.start = value;
        return query;
    }

    public Query endAt(String value) {
        Query query = copy();
        query.end = value;
        return query;
    }

    public Query equalTo(String value) {
        return startAt(value).endAt(value);
    }

    /**
     * A limit of zero or below means no limit here, and a second limit replaces the first; the
     * real client throws IllegalArgumentException for both.
     */
    public Query limitToFirst(int limit) {
        Query query = copy();
        query.limit = limit;
        query.limitLast = false;
        return query;
    }

    public Query limitToLast(int limit) {
        Query query = copy();
        query.limit = limit;
        query.limitLast = true;
        return query;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    /** There is no local cache to keep: every read goes to the in-memory server. */
    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().listen(this, listener, null, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.getInstance().listen(this, listener, null, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().listen(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().unlisten(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().unlisten(path, listener);
    }

    private Object sortValue(String key, Object value) {
        return orderChild == null ? key : Values.at(value, orderChild);
    }

    private int compareToBound(String key, Object value, String bound) {
        return orderChild == null ? Values.compareKeys(key, bound) : Values.compareValues(sortValue(key, value), bound);
    }

    /** The keys of children in this query's order; ties break by key. */
    List<String> orderedKeys(final Map<String, Object> children) {
        List<String> keys = new ArrayList<>(children.keySet());
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                if (orderChild != null) {
                    int byValue = Values.compareValues(sortValue(a, children.get(a)), sortValue(b, children.get(b)));
                    if (byValue != 0) {
                        return byValue;
                    }
                }
                return Values.compareKeys(a, b);
            }
        });
        return keys;
    }

    /** What this query shows of the node at its location. */
    Object evaluate(Object node) {
        if (start == null && end == null && limit == 0) {
            return node;
        }
        Map<String, Object> children = Values.children(node);
        List<String> kept = new ArrayList<>();
        for (String key : orderedKeys(children)) {
            Object value = children.get(key);
            if ((start == null || compareToBound(key, value, start) >= 0)
                    && (end == null || compareToBound(key, value, end) <= 0)) {
                kept.add(key);
            }
        }
        if (limit > 0 && kept.size() > limit) {
            kept = limitLast ? kept.subList(kept.size() - limit, kept.size()) : kept.subList(0, limit);
        }
        Map<String, Object> result = new HashMap<>();
        for (String key : kept) {
            result.put(key, children.get(key));
        }
        return result.isEmpty() ? null : result;
    }
}
