// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Auth): a sign-in service with email
// and password accounts kept in memory for the life of the process, and the signed-in user.
// reset() is the service's wipe: no accounts, nobody signed in. Tests call it before each test.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {

    static final int MIN_PASSWORD_LENGTH = 6;
    private static final String UID_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final SecureRandom random = new SecureRandom();
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    public interface AuthStateListener {

        void onAuthStateChanged(FirebaseAuth auth);
    }

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Wipes the service: no accounts, nobody signed in. */
    public static synchronized void reset() {
        INSTANCE.accounts.clear();
        INSTANCE.currentUser = null;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** Makes the account and signs it in. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email)) {
            return Tasks.forException(new Exception("The email address " + email + " already has an account"));
        }
        if (password.length() < MIN_PASSWORD_LENGTH) {
            return Tasks.forException(new Exception("The password must have at least "
                    + MIN_PASSWORD_LENGTH + " characters"));
        }
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
        }
        FirebaseUser user = new FirebaseUser(uid.toString(), email, password);
        accounts.put(email, user);
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email);
        if (user == null) {
            return Tasks.forException(new Exception("There is no account for " + email));
        }
        if (!user.password.equals(password)) {
            return Tasks.forException(new Exception("The password is wrong for " + email));
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }
}
