package com.valnorix.androsiri;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The stored pages: id is the page's number within a search, name1 its text, name2 its address,
 * name3 the searched words, name4 1 for the newest search, name5 the page's language.
 */
public class CreateDatabase extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "androsiri.db";
    public static final String CONTACTS_TABLE_NAME = "contacts";

    public CreateDatabase(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + CONTACTS_TABLE_NAME
                + " (id INTEGER, name1 TEXT, name2 TEXT, name3 TEXT, name4 INTEGER, name5 TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertContact(int id, String name1, String name2, String name3, int name4, String name5) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", id);
        contentValues.put("name1", name1);
        contentValues.put("name2", name2);
        contentValues.put("name3", name3);
        contentValues.put("name4", name4);
        contentValues.put("name5", name5);
        getWritableDatabase().insert(CONTACTS_TABLE_NAME, null, contentValues);
    }

    /**
     * Returns the cursor on the row of that page of that search; it has no row when none is stored.
     */
    public Cursor getData(int id, String name3) {
        Cursor res = getReadableDatabase().query(CONTACTS_TABLE_NAME, null, "id = ? AND name3 = ?",
                new String[]{String.valueOf(id), name3}, null, null, null);
        res.moveToFirst();
        return res;
    }

    public void deleteContact(int id) {
        getWritableDatabase().delete(CONTACTS_TABLE_NAME, "id = ?", new String[]{String.valueOf(id)});
    }

    public void deleteContactExisting(String name3) {
        getWritableDatabase().delete(CONTACTS_TABLE_NAME, "name3 = ?", new String[]{name3});
    }

    public void updateLastSearch() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name4", 0);
        getWritableDatabase().update(CONTACTS_TABLE_NAME, contentValues, null, null);
    }
}
