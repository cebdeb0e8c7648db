// Stand-in for com.google.firebase.database.DatabaseException (Firebase Realtime Database): thrown
// when a value cannot be converted, and made by DatabaseError.toException().
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    DatabaseException(String message) {
        super(message);
    }

    DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
