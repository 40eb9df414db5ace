/*
 * Mutable string key/value pair with plain getters and setters. Both fields start as null.
 */
package com.c;

public class KeyValue {
    private String key;

    private String value;

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
