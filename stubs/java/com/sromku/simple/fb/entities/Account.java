/*
 * Stand-in for com.sromku.simple.fb.entities.Account of the Facebook sign-in library (not served by
 * Maven Central): a page/account as the friends list shows it. Only the members the app calls.
 */
package com.sromku.simple.fb.entities;

public class Account {

    private final String id, name, category;

    public Account(String id, String name, String category) {
        this.id = id;
        this.name = name;
        this.category = category;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }
}
