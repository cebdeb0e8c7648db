// Stand-in for com.github.arturogutierrez.BadgesNotSupportedException (Badges library): thrown when
// the home launcher cannot show a count on the app icon.
package com.github.arturogutierrez;

public class BadgesNotSupportedException extends Exception {

    public BadgesNotSupportedException(String message) {
        super(message);
    }
}
