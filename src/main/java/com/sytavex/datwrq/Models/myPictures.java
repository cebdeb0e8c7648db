package com.sytavex.datwrq.Models;

public class myPictures {

    private String thumb_picture;
    public myPictures() {
    }

    public String getPicture() {
        return thumb_picture;
    }

    public void setPicture(String thumb_picture) {
        this.thumb_picture = thumb_picture;
    }

    public myPictures(String thumb_picture) {
        this.thumb_picture = thumb_picture;
    }
}
