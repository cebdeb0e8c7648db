// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database): the
// server itself, kept in memory for the life of the process. It holds one tree of values and the
// listeners; after each write it works out what every listener under the written paths sees now and
// posts the callbacks to the main Looper, in order, as the real client delivers them (under
// Robolectric run them with shadowOf(getMainLooper()).idle()).
// It starts with the data that the project's server holds and the app only reads
// (server-data.json, beside this file). reset() is the server's wipe back to that data: it drops
// every other value and every listener. Tests call it before each test, since the process (and this
// state) outlives a test.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final String PUSH_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private long lastPushTime;
    private long pushCount;
    // Counts the wipes, so that callbacks posted before a wipe are dropped.
    private static int generation;

    /** A persistent listener, with what it was last given. */
    private static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        Object last;
        boolean removed;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }
    }

    private FirebaseDatabase() {
        root = serverData();
    }

    /** The tree of server-data.json. */
    private static Object serverData() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("server-data.json")) {
            return Values.toTree(fromJson(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))), 0);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object fromJson(Object json) throws JSONException {
        if (!(json instanceof JSONObject)) {
            return json;
        }
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, fromJson(((JSONObject) json).get(key)));
        }
        return map;
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    /** Wipes the server back to its own data, with no listeners. Callbacks already posted are dropped too. */
    public static void reset() {
        synchronized (INSTANCE) {
            INSTANCE.root = serverData();
            generation++;
            for (Registration registration : INSTANCE.registrations) {
                registration.removed = true;
            }
            INSTANCE.registrations.clear();
        }
    }

    /** 8 characters of time then 12 of a counter, so keys sort in the order they were made. */
    synchronized String pushKey() {
        long time = Math.max(System.currentTimeMillis(), lastPushTime);
        pushCount = time == lastPushTime ? pushCount + 1 : 0;
        lastPushTime = time;
        return encode(time, 8) + encode(pushCount, 12);
    }

    private static String encode(long number, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (number % PUSH_CHARS.length()));
            number /= PUSH_CHARS.length();
        }
        return new String(chars);
    }

    /** Sets each value at its path (relative to base), then tells the listeners. */
    synchronized Task<Void> write(List<String> base, Map<String, Object> values) {
        long now = System.currentTimeMillis();
        List<List<String>> written = new ArrayList<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            List<String> path = Values.join(base, entry.getKey());
            root = Values.put(root, path, 0, Values.toTree(entry.getValue(), now));
            written.add(path);
        }
        for (Registration registration : new ArrayList<>(registrations)) {
            if (touches(registration.query.path, written)) {
                Object before = registration.last;
                registration.last = registration.query.evaluate(Values.at(root, registration.query.path));
                if (!Objects.equals(before, registration.last)) {
                    deliver(registration, before);
                }
            }
        }
        return Tasks.forResult(null);
    }

    private static boolean touches(List<String> listened, List<List<String>> written) {
        for (List<String> path : written) {
            int common = Math.min(listened.size(), path.size());
            if (listened.subList(0, common).equals(path.subList(0, common))) {
                return true;
            }
        }
        return false;
    }

    /** Runs the handler on the current value and commits what it returns, all in one step. */
    void transaction(DatabaseReference ref, final Transaction.Handler handler) {
        DatabaseError error = null;
        boolean committed = false;
        Object value;
        synchronized (this) {
            try {
                Transaction.Result result = handler.doTransaction(new MutableData(Values.at(root, ref.path)));
                if (result.data != null) {
                    write(ref.path, Collections.singletonMap("", result.data.value));
                    committed = true;
                }
            } catch (RuntimeException e) {
                error = new DatabaseError(e.toString());
            }
            value = Values.at(root, ref.path);
        }
        final DatabaseError completeError = error;
        final boolean completeCommitted = committed;
        final DataSnapshot snapshot = new DataSnapshot(ref, value, ref);
        post(null, new Runnable() {
            @Override
            public void run() {
                handler.onComplete(completeError, completeCommitted, snapshot);
            }
        });
    }

    synchronized void listen(Query query, ValueEventListener valueListener, ChildEventListener childListener,
                             boolean once) {
        Registration registration = new Registration(query, valueListener, childListener);
        registration.last = query.evaluate(Values.at(root, query.path));
        deliver(registration, null);
        if (!once) {
            registrations.add(registration);
        }
    }

    synchronized void unlisten(List<String> path, Object listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.query.path.equals(path)
                    && (registration.valueListener == listener || registration.childListener == listener)) {
                registration.removed = true;
                registrations.remove(registration);
            }
        }
    }

    /** Posts what changed from before to registration.last: the whole value, or child events. */
    private void deliver(final Registration registration, Object before) {
        final Query query = registration.query;
        final DatabaseReference ref = query.getRef();
        if (registration.valueListener != null) {
            final DataSnapshot snapshot = new DataSnapshot(ref, registration.last, query);
            post(registration, new Runnable() {
                @Override
                public void run() {
                    registration.valueListener.onDataChange(snapshot);
                }
            });
            return;
        }
        final ChildEventListener listener = registration.childListener;
        Map<String, Object> old = Values.children(before);
        Map<String, Object> now = Values.children(registration.last);
        List<String> oldKeys = query.orderedKeys(old);
        List<String> newKeys = query.orderedKeys(now);
        for (String key : oldKeys) {
            if (!now.containsKey(key)) {
                final DataSnapshot snapshot = new DataSnapshot(ref.child(key), old.get(key), ref.child(key));
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildRemoved(snapshot);
                    }
                });
            }
        }
        List<String> oldKept = new ArrayList<>(oldKeys);
        oldKept.retainAll(now.keySet());
        List<String> newKept = new ArrayList<>(newKeys);
        newKept.retainAll(old.keySet());
        List<Runnable> moved = new ArrayList<>();
        List<Runnable> changed = new ArrayList<>();
        String previous = null;
        for (String key : newKeys) {
            final DataSnapshot snapshot = new DataSnapshot(ref.child(key), now.get(key), ref.child(key));
            final String previousKey = previous;
            previous = key;
            if (!old.containsKey(key)) {
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildAdded(snapshot, previousKey);
                    }
                });
            } else if (!old.get(key).equals(now.get(key))) {
                int oldIndex = oldKept.indexOf(key);
                int newIndex = newKept.indexOf(key);
                if (!Objects.equals(oldIndex > 0 ? oldKept.get(oldIndex - 1) : null,
                        newIndex > 0 ? newKept.get(newIndex - 1) : null)) {
                    moved.add(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChildMoved(snapshot, previousKey);
                        }
                    });
                }
                changed.add(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildChanged(snapshot, previousKey);
                    }
                });
            }
        }
        for (Runnable runnable : moved) {
            post(registration, runnable);
        }
        for (Runnable runnable : changed) {
            post(registration, runnable);
        }
    }

    /** Runs the callback on the main thread, unless its listener has been removed or the server
     *  wiped by then. */
    private static void post(final Registration registration, final Runnable callback) {
        final int postedIn = generation;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (postedIn == generation && (registration == null || !registration.removed)) {
                    callback.run();
                }
            }
        });
    }
}
