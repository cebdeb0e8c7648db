/*
 * Holds the full name and poster image of someone who liked a post. With no @PropertyName,
 * Firebase maps each field to the key derived from its getter's name.
 */
package com.sytavex.datwrq.Models;

public class LikersPost {
    private String fullname;
    private String poster_image;

    public LikersPost() {
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getPoster_image() {
        return poster_image;
    }

    public void setPoster_image(String poster_image) {
        this.poster_image = poster_image;
    }

    public LikersPost(String fullname, String poster_image) {
        this.fullname = fullname;
        this.poster_image = poster_image;
    }
}
