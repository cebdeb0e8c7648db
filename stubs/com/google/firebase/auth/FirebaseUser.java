// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Auth): an email and password account
// of the in-memory sign-in service.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String uid;
    private final String email;
    String password;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** Succeeds when the credential is this account's email and password. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        // Checked against the in-memory password; the real client asks the server.
        if (!email.equals(credential.email) || !password.equals(credential.password)) {
            return Tasks.forException(new Exception("The password is wrong for " + credential.email));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> updatePassword(String password) {
        // Real Firebase fails here with FirebaseAuthWeakPasswordException, not plain Exception.
        if (password.length() < FirebaseAuth.MIN_PASSWORD_LENGTH) {
            return Tasks.forException(new Exception("The password must have at least "
                    + FirebaseAuth.MIN_PASSWORD_LENGTH + " characters"));
        }
        this.password = password;
        return Tasks.forResult(null);
    }
}
