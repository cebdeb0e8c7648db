/*
 * Holds a blocked user's username, photo, first and last name and block date, all as strings.
 * Firebase Realtime Database can read it into this shape and write it back through its getters,
 * setters and no-argument constructor.
 */
package com.sytavex.datwrq.Models;

import com.google.firebase.database.PropertyName;

public class Blocked_users {
    String username, photoProfile, firstName, lastName, date_blocked;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @PropertyName("d\u0430t\u0435_bl\u043e\u0441k\u0435d")
    public String getDate_blocked() {
        return date_blocked;
    }

    @PropertyName("d\u0430t\u0435_bl\u043e\u0441k\u0435d")
    public void setDate_blocked(String date_blocked) {
        this.date_blocked = date_blocked;
    }

    public String getPhotoProfile() {
        return photoProfile;
    }

    public void setPhotoProfile(String photoProfile) {
        this.photoProfile = photoProfile;
    }

    public Blocked_users(String username, String photoProfile, String firstName, String lastName, String date_blocked) {
        this.username = username;
        this.photoProfile = photoProfile;
        this.firstName = firstName;
        this.lastName = lastName;
        this.date_blocked = date_blocked;
    }

    /**
     * Firebase needs this empty constructor to create the object before it fills the fields
     * through the setters.
     */
    public Blocked_users() {
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
