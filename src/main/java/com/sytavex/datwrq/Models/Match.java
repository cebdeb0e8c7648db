package com.sytavex.datwrq.Models;

public class Match {
    private String userame;

    public Match() {
    }

    public String getUsername() {
        return userame;
    }

    public void setUsername(String userame) {
        this.userame = userame;
    }

    public Match(String userame) {
        this.userame = userame;
    }
}
