// Stand-in for com.google.firebase.auth.AuthCredential (Firebase Auth): an email and password to
// check again, made by EmailAuthProvider.getCredential.
package com.google.firebase.auth;

public class AuthCredential {

    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
