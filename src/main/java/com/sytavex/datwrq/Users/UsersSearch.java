/*
 * Holds one username that the Firebase database reads and writes through the getter and setter,
 * both under the same annotated property name.
 */
package com.sytavex.datwrq.Users;

import com.google.firebase.database.PropertyName;

public class UsersSearch {
    private String username;

    public UsersSearch() {
    }

    @PropertyName("us\u0435rn\u0430m\u0435")
    public String getUsername() {
        return username;
    }

    @PropertyName("us\u0435rn\u0430m\u0435")
    public void setUsername(String username) {
        this.username = username;
    }
}
