package com.sytavex.datwrq.Models;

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

    public Followers() {
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
