package com.sytavex.datwrq.Models;

/**
 * The row type of the notification tabs (follow requests, likes, visitors, incoming calls).
 * The screens read each row's children from its own reference, so the bean maps none of them.
 */
public class NotifiLikes {

    public NotifiLikes() {
    }
}
