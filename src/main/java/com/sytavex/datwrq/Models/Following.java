package com.sytavex.datwrq.Models;

/**
 * The row type of the following list. The screen reads each row's children from its own
 * reference, so the bean maps none of them.
 */
public class Following {

    public Following() {
    }
}
