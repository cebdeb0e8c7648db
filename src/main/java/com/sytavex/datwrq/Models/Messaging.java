package com.sytavex.datwrq.Models;

/**
 * The row type of the conversation list and of the chat's messages. The screens read each
 * row's children from its own reference, so the bean maps none of them.
 */
public class Messaging {

    public Messaging() {
    }
}
