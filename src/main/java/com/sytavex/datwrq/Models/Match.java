/*
 * Wraps the single username of a match, with the empty constructor Firebase needs to deserialize
 * it.
 */
package com.sytavex.datwrq.Models;

public class Match {
    private String username;

    public Match() {
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Match(String username) {
        this.username = username;
    }
}
