// Stand-in for com.google.firebase.database.MutableData (Firebase Realtime Database): the value a
// transaction handler reads and replaces.
package com.google.firebase.database;

public class MutableData {

    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return Values.plain(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return Values.convert(value, valueType);
    }

    public void setValue(Object value) {
        this.value = Values.toTree(value, System.currentTimeMillis());
    }
}
