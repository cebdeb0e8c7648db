/*
 * Describes one follower by username and photo for Firebase mapping. The username goes under the
 * key given by @PropertyName, and the photo under the key derived from getPhotoProfile.
 */
package com.sytavex.datwrq.Models;

import com.google.firebase.database.PropertyName;

public class Followers {
    String username;

    public String getPhotoProfile() {
        return photoProfile;
    }

    public void setPhotoProfile(String photoProfile) {
        this.photoProfile = photoProfile;
    }

    String photoProfile;
    public Followers(String username, String photoProfile) {
        this.username = username;
        this.photoProfile = photoProfile;
    }

    /**
     * Empty constructor used by Firebase when it deserializes a follower.
     */
    public Followers() {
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
