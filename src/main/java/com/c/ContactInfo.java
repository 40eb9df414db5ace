/*
 * Mutable holder for a contact's name, id and picture string, with one getter and setter per
 * field. Nothing is checked, and unset fields are null.
 */
package com.c;

public class ContactInfo
{
    private String name;

    private String id;

    private String picture;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPicture() {
        return this.picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }
}
