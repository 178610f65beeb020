/*
 * Holds one message's text and date string, as read from a message table.
 */
package com.brarifen.database;

public class MessageEntry {
    String text;
    String date;

    public MessageEntry(String text, String date) {
        this.text = text;
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public String getText() {
        return text;
    }


}
