// Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database): the error
// given to a transaction's onComplete when its handler threw.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
