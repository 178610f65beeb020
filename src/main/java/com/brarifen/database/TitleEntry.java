/*
 * Holds one conversation title and its date string, as read from a title table.
 */
package com.brarifen.database;

public class TitleEntry {
    String title;
    String date;

    public TitleEntry(String title, String date) {
        this.title = title;
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }
}
