/*
 * Stores captured chat text in a local SQLite database with two parallel pairs of tables: one pair
 * for chats and one for other apps. In each pair, a title table lists each conversation with a
 * date, and a message table holds Title, Text and Date rows. Callers add a title row and message
 * rows keyed by the same Title string, then read them back as TitleEntry and MessageEntry lists,
 * count or fetch the last message per title, and delete by title, by text or wholesale. Each
 * method gets its own database handle from SQLiteOpenHelper, so no call order is needed beyond
 * constructing the helper. Title rows and message rows are linked only by equal Title text, so
 * deleting one side leaves the other in place.
 */
package com.brarifen.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MessageDatabase extends SQLiteOpenHelper {
    Context context;
    /**
     * Used only for other-app message dates: month/day/year and a 12-hour clock with an AM/PM
     * marker. Those Date strings therefore differ in form from the locale-dependent ones
     * insertChatMessage writes to AllChat_Pro.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");
    private Date createdAt = new Date();
    /**
     * Opens the database at once so that onCreate builds the five tables on first use. Version 2
     * is what SQLiteOpenHelper compares with the stored version, and raising it runs onUpgrade,
     * which drops everything.
     */
    public MessageDatabase(Context context) {
        super(context, "WhatsDelete.db", null, 2);
        getWritableDatabase();
        this.context=context;
    }


    /**
     * Returns the Text of the last row the query yields for this title, or an empty string when
     * the title has no messages. A null title is bound as the text "null" by String.valueOf, so it
     * matches only rows stored with that text.
     */
    public String getLatestChatText(String title){
        SQLiteDatabase sql = getWritableDatabase();
        String array = "";
        String sel = "SELECT Text FROM AllChat_Pro WHERE Title= ?";
        Cursor c = sql.rawQuery(sel, new String[]{String.valueOf(title)});
        if (c.moveToLast()) {
            array = c.getString(c.getColumnIndex("Text"));
        }
        c.close();

        return array;
    }

    /**
     * Reads every chat title row into a list in the order the cursor returns them; an empty table
     * gives an empty list, never null.
     */
    public List<TitleEntry> getChatTitles() {
        SQLiteDatabase db = this.getWritableDatabase();

        List<TitleEntry> titles = new ArrayList<>();
        String selectQuery = "SELECT * FROM ChatTitle_Pro";
        Cursor c = this.getReadableDatabase().rawQuery(selectQuery, null);
        if (c != null) {
            c.moveToFirst();
            if (c.moveToFirst()) {
                do {
                    String title = c.getString(c.getColumnIndex("Title"));
                    String date = c.getString(c.getColumnIndex("Date"));
                    titles.add(new TitleEntry(title, date));
                } while (c.moveToNext());
            }
            c.close();
        }
        return titles;
    }


    /**
     * Adds a title row and reports success, since SQLiteDatabase.insert returns -1 on failure. The
     * schema has no unique constraint on Title, so inserting the same title twice makes two rows;
     * hasChatTitle can be checked first to keep only one.
     */
    public boolean insertChatTitle(String title, String date) {
        SQLiteDatabase sql = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("Title", title);
        cv.put("Date", date);
        long result = sql.insert("ChatTitle_Pro", null, cv);
        if (result == -1) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Counts the title's messages by the cursor's row count, without reading any values; the
     * result is zero when nothing matches.
     */
    public int countChatMessages(String title) {
        int count = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String countQuery = "SELECT  Text FROM AllChat_Pro WHERE Title= ?";
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(title)});
        count = cursor.getCount();
        cursor.close();

        return count;
    }

    /**
     * Works like getChatTitles, but over Other_Apps_Title; it returns an empty list when that
     * table is empty.
     */
    public List<TitleEntry> getOtherAppsTitles() {
        SQLiteDatabase db = this.getWritableDatabase();

        List<TitleEntry> titles = new ArrayList<>();
        String selectQuery = "SELECT * FROM Other_Apps_Title";
        Cursor c = this.getReadableDatabase().rawQuery(selectQuery, null);
        if (c != null) {
            c.moveToFirst();
            if (c.moveToFirst()) {
                do {
                    String title = c.getString(c.getColumnIndex("Title"));
                    String date = c.getString(c.getColumnIndex("Date"));
                    titles.add(new TitleEntry(title, date));
                } while (c.moveToNext());
            }
            c.close();
        }
        return titles;
    }

    /**
     * Other-app counterpart of insertChatTitle, returning false only when insert reports -1;
     * duplicate titles are also allowed here.
     */
    public boolean insertOtherAppsTitle(String title, String date) {
        SQLiteDatabase sql = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("Title", title);
        cv.put("Date", date);
        long result = sql.insert("Other_Apps_Title", null, cv);
        if (result == -1) {
            return false;
        }
        else {
            return true;
        }
    }
    /**
     * Row count of Other_Apps_Messages for this exact title, zero when none.
     */
    public int countOtherAppsMessages(String title) {
        int count = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String countQuery = "SELECT  Text FROM Other_Apps_Messages WHERE Title= ?";
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(title)});

        count = cursor.getCount();
        cursor.close();
        return count;
    }
  /**
   * Removes every chat title row but no messages, then closes the handle; the next
   * getWritableDatabase call reopens it.
   */
  public void clearChatTitles() {
      SQLiteDatabase sql = this.getWritableDatabase();
      String sel = "DELETE FROM ChatTitle_Pro";

      sql.execSQL(sel);
      sql.close();
    }
    /**
     * Deletes all title rows with this exact title. Their messages in AllChat_Pro stay until
     * deleteChatMessagesByTitle runs.
     */
    public void deleteChatTitle(String title){
        SQLiteDatabase sql = this.getWritableDatabase();
        String sel = "DELETE FROM ChatTitle_Pro WHERE Title= ?";
        sql.execSQL(sel, new Object[]{String.valueOf(title)});
        sql.close();
    }



   /**
    * Stamps the row with the current time in the default locale's date-time format, so the stored
    * text varies with the device locale. Returns false when the insert fails.
    */
   public boolean insertChatMessage( String title, String text) {
       SQLiteDatabase sql = this.getWritableDatabase();
       String date = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
       ContentValues cv = new ContentValues();
       cv.put("Title", title);
       cv.put("Text", text);
       cv.put("Date", date);
       long result = sql.insert("AllChat_Pro", null, cv);

       return result != -1;

    }

    /**
     * Returns the title's messages as text/date pairs in cursor order, or an empty list when there
     * are none.
     */
    public List<MessageEntry> getChatMessages(String title) {
        SQLiteDatabase db = this.getWritableDatabase();
        List<MessageEntry> messagesList = new ArrayList<MessageEntry>();
        String selectQuery = "SELECT * FROM AllChat_Pro WHERE Title= ?";
        Cursor c = this.getReadableDatabase().rawQuery(selectQuery, new String[]{String.valueOf(title)});
        if (c != null) {
            c.moveToFirst();
            if (c.moveToFirst()) {
                do {
                    String text = c.getString(c.getColumnIndex("Text"));
                    String date = c.getString(c.getColumnIndex("Date"));
                    messagesList.add(new MessageEntry(text, date));
                } while (c.moveToNext());
            }
            c.close();

        }
        return messagesList;
    }

    /**
     * Empties AllChat_Pro for every title at once; the title rows in ChatTitle_Pro are kept.
     */
    public void clearChatMessages() {
        SQLiteDatabase sql = this.getWritableDatabase();
        String sel = "DELETE FROM AllChat_Pro";

        sql.execSQL(sel);
        sql.close();
    }

    /**
     * Other-app counterpart of insertChatMessage, except that its Date comes from the fixed
     * dateFormat pattern rather than the locale format.
     */
    public boolean insertOtherAppsMessage( String title, String text) {
        SQLiteDatabase sql = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("Title", title);
        cv.put("Text", text);
        String date = dateFormat.format(new Date());
        cv.put("Date", date);
        long result = sql.insert("Other_Apps_Messages", null, cv);
        if (result == -1) {
            return false;
        }
        else {
            return true;
        }
    }
    /**
     * Returns the other-app messages for the title as text/date pairs, or an empty list when none
     * match.
     */
    public List<MessageEntry> getOtherAppsMessages(String title) {
        SQLiteDatabase db = this.getWritableDatabase();
        List<MessageEntry> messages = new ArrayList<MessageEntry>();
        String selectQuery = "SELECT * FROM Other_Apps_Messages WHERE Title= ?";
        Cursor c = this.getReadableDatabase().rawQuery(selectQuery, new String[]{String.valueOf(title)});
        if (c != null) {
            c.moveToFirst();
            if (c.moveToFirst()) {
                do {
                    String text = c.getString(c.getColumnIndex("Text"));
                    String date = c.getString(c.getColumnIndex("Date"));
                    messages.add(new MessageEntry(text, date));
                } while (c.moveToNext());
            }
            c.close();
        }
        return messages;
    }

    /**
     * Empties DeleteMessage_Pro, a table that no other method in this class reads or writes.
     */
    public void clearDeletedMessages() {
        SQLiteDatabase sql = this.getWritableDatabase();
        String sel = "DELETE FROM DeleteMessage_Pro";

        sql.execSQL(sel);
        sql.close();
    }
    /**
     * Takes the date first and the title second, matching the order of the two placeholders; every
     * row with that title gets the new date.
     */
    public void updateChatTitleDate(String date, String title){
        SQLiteDatabase sql = this.getWritableDatabase();
        String sel = " UPDATE ChatTitle_Pro SET Date=? WHERE Title = ?";
        sql.execSQL(sel, new Object[]{String.valueOf(date), String.valueOf(title)});
        sql.close();
    }

    /**
     * Removes all other-app title rows and leaves Other_Apps_Messages as it is.
     */
    public void clearOtherAppsTitles() {
        SQLiteDatabase sql = this.getWritableDatabase();
        String sel = "DELETE FROM Other_Apps_Title";
        sql.execSQL(sel);
    }
    /**
     * Drops every chat message stored under this title; the title row itself is removed separately
     * by deleteChatTitle.
     */
    public void deleteChatMessagesByTitle(String title) {
        SQLiteDatabase sql = this.getWritableDatabase();
        String sel = "DELETE FROM AllChat_Pro WHERE Title= ?";
        sql.execSQL(sel, new Object[]{String.valueOf(title)});
        sql.close();
    }

    /**
     * Matches on exact text across all titles, so identical messages under different titles are
     * all removed.
     */
    public void deleteChatMessageByText(String text) {
        SQLiteDatabase sql = this.getWritableDatabase();
        String sel = "DELETE FROM AllChat_Pro WHERE Text= ?";
        sql.execSQL(sel, new Object[]{String.valueOf(text)});
        sql.close();
    }
    /**
     * Takes the date first and the title second, like updateChatTitleDate, and updates all
     * Other_Apps_Title rows with that title.
     */
    public void updateOtherAppsTitleDate(String date, String title){
        SQLiteDatabase sql = this.getWritableDatabase();
        String sel = " UPDATE Other_Apps_Title SET Date=? WHERE Title = ?";

        sql.execSQL(sel, new Object[]{String.valueOf(date), String.valueOf(title)});
        sql.close();
    }
    /**
     * Removes every other-app message for all titles; the title rows are kept.
     */
    public void clearOtherAppsMessages() {
        SQLiteDatabase sql = this.getWritableDatabase();
        String sel = "DELETE FROM Other_Apps_Messages";
        sql.execSQL(sel);
    }

    public void deleteOtherAppsMessagesByTitle(String title) {
        SQLiteDatabase sql = this.getWritableDatabase();
        String sel = "DELETE FROM Other_Apps_Messages WHERE Title= ?";
        sql.execSQL(sel, new Object[]{String.valueOf(title)});
        sql.close();
    }
    /**
     * Matches the exact text in any other-app conversation, so every duplicate of that message
     * goes.
     */
    public void deleteOtherAppsMessageByText(String text) {
        SQLiteDatabase sql = this.getWritableDatabase();
        String sel = "DELETE FROM Other_Apps_Messages WHERE Text= ?";
        sql.execSQL(sel, new Object[]{String.valueOf(text)});
        sql.close();
    }
    public void deleteOtherAppsTitle(String title) {
        SQLiteDatabase sql = this.getWritableDatabase();
        String sel = "DELETE FROM Other_Apps_Title WHERE Title= ?";
        sql.execSQL(sel, new Object[]{String.valueOf(title)});
        sql.close();
    }
    /**
     * Runs the same query as getLatestChatText with the same result: the last returned Text for
     * the title, or an empty string.
     */
    public String getLatestChatMessage(String title) {
        SQLiteDatabase sql = this.getWritableDatabase();
        String array = "";
        String sel = "SELECT Text FROM AllChat_Pro WHERE Title= ?";
        Cursor c = sql.rawQuery(sel, new String[]{String.valueOf(title)});
        if (c.moveToLast()) {
            array = c.getString(c.getColumnIndex("Text"));
        }
        c.close();
        return array;
    }

    /**
     * Last Text returned for the title from Other_Apps_Messages, or an empty string when the title
     * has none.
     */
    public String getLatestOtherAppsMessage(String title) {
        SQLiteDatabase sql = this.getWritableDatabase();
        String array = "";
        String sel = "SELECT Text FROM Other_Apps_Messages WHERE Title= ?";
        Cursor c = sql.rawQuery(sel, new String[]{String.valueOf(title)});
        if (c.moveToLast()) {
            array = c.getString(c.getColumnIndex("Text"));
        }
        c.close();
        return array;
    }

    /**
     * True when at least one title row matches, judged by the cursor's row count; duplicates still
     * give true.
     */
    public Boolean hasChatTitle(String title){
        SQLiteDatabase sql = this.getWritableDatabase();
        Cursor cursor = sql.rawQuery("SELECT Title FROM ChatTitle_Pro WHERE Title= ?", new String[]{String.valueOf(title)});
        if(cursor.getCount()>0){
            cursor.close();
            return true;
        }
        else{
            cursor.close();
            return false;
        }
    }

    public Boolean hasOtherAppsTitle(String title){
        SQLiteDatabase sql = this.getWritableDatabase();
        Cursor cursor = sql.rawQuery("SELECT Title FROM Other_Apps_Title WHERE Title= ?", new String[]{String.valueOf(title)});
        if(cursor.getCount() > 0){
            cursor.close();
            return true;
        }
        else{
            cursor.close();
            return false;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE AllChat_Pro (ID INTEGER PRIMARY KEY AUTOINCREMENT,Title TEXT,Text TEXT,Date TEXT) ");
        db.execSQL("CREATE TABLE DeleteMessage_Pro (ID INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT,Text TEXT,Date TEXT) ");
        db.execSQL("CREATE TABLE ChatTitle_Pro (ID INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT,Date TEXT) ");

        db.execSQL("CREATE TABLE Other_Apps_Title (ID INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT,Date TEXT) ");
        db.execSQL("CREATE TABLE Other_Apps_Messages (ID INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT,Text TEXT,Date TEXT) ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS AllChat_Pro");
        db.execSQL("DROP TABLE IF EXISTS DeleteMessage_Pro");
        db.execSQL("DROP TABLE IF EXISTS ChatTitle_Pro");
        db.execSQL("DROP TABLE IF EXISTS Other_Apps_Title");
        db.execSQL("DROP TABLE IF EXISTS Other_Apps_Messages");
        onCreate(db);
    }
}
