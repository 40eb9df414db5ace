/*
 * Mutable holder for one order's details as strings, plus a growing list of item JSON objects.
 * Callers set the fields one at a time in any order. Each getter returns whatever was last set, or
 * null if nothing was set. No value is parsed or checked, so totals, tax, dates and times stay in
 * whatever text form the caller supplied.
 */
package com.c;

import java.util.ArrayList;

import org.json.JSONObject;

public class OrderInfo
{
    /**
     * Starts empty and is never null. addItem appends in call order and keeps duplicates.
     */
    private ArrayList<JSONObject> items = new ArrayList<>();

    private String currency;

    private String type;

    private String title;

    private String code;

    private String status;

    private String total;

    private String id;

    private String note;

    private String date;

    private String tax;

    private String time;

    private String expiry;

    private String link;

    private String extra;

    /**
     * Appends the given object itself, so later changes to it by the caller show in getItems.
     */
    public void addItem(JSONObject jo) {
        items.add(jo);
    }

    public void setId(String id) {

        this.id = id;
    }

    public String getId() {

        return id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getTotal() {
        return total;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }
    /**
     * Returns the live list, not a copy, so any change the caller makes to it changes this order's
     * items.
     */
    public ArrayList<JSONObject> getItems() {
        return items;
    }
    public void setDate(String date){this.date = date;}
    public String getDate(){return date;}

    public void setTax(String tax){this.tax = tax;}
    public String getTax(){return tax;}

    public void setTime(String time){this.time = time;}
    public String getTime(){return time;}

    public void setExpiry(String expiry){this.expiry = expiry;}
    public String getExpiry(){return expiry;}

    public void setLink(String link){this.link = link;}
    public String getLink(){return link;}

    public void setExtra(String extra){this.extra =extra;}
    public String getExtra(){return extra;}
}
