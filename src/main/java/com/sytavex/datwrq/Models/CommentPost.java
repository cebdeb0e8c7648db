package com.sytavex.datwrq.Models;

public class CommentPost {
    private long timeAgoComment;

    public long getTimeAgoComment() {
        return timeAgoComment;
    }

    public void setTimeAgoComment(long timeAgoComment) {
        this.timeAgoComment = timeAgoComment;
    }
}
