/*
 * Gives Robolectric tests a contacts provider whose storage is one in-memory SQLite database.
 * There are real tables for raw contacts and data rows, and read-only views for contacts, phones
 * and emails built over them. Each URI is mapped by its path prefix to one table or view, and the
 * four ContentProvider operations pass straight through to SQLite on it. value reads one contact's
 * data back through the application's content resolver, so it needs install to have registered the
 * provider first.
 */
package com.sina.merp.helper;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * Test fixture: the phone's contacts (the platform's contacts provider, which Robolectric lacks), kept in SQLite
 * with the tables and columns of ContactsContract that the app reads and writes: raw contacts, their data rows, and
 * the contacts, phones and emails views over them. {@link #install} registers it under com.android.contacts.
 */
public class DeviceContacts extends ContentProvider {

    private SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(DeviceContacts.class, "com.android.contacts");
    }

    @Override
    public boolean onCreate() {
        // A null path makes an in-memory database, so each provider instance starts with no
        // contacts.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, aggregation_mode INTEGER)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT, contact_id INTEGER)");
        // contacts has one row per raw contact, with the same _id. display_name comes from that
        // raw contact's name data row, and is null if it has none.
        db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, (SELECT data1 FROM data d WHERE d.raw_contact_id = r._id"
                + " AND d.mimetype = 'vnd.android.cursor.item/name') AS display_name FROM raw_contacts r");
        // phones and emails are filtered views over data. SQLite views take no writes, so inserts
        // and updates must use data or raw_contacts URIs.
        db.execSQL("CREATE VIEW phones AS SELECT * FROM data WHERE mimetype = 'vnd.android.cursor.item/phone_v2'");
        db.execSQL("CREATE VIEW emails AS SELECT * FROM data WHERE mimetype = 'vnd.android.cursor.item/email_v2'");
        return true;
    }

    private static String table(Uri uri) {
        String path = uri.getPath();
        if (path.startsWith("/raw_contacts")) return "raw_contacts";
        if (path.startsWith("/contacts")) return "contacts";
        if (path.startsWith("/data/phones")) return "phones";
        if (path.startsWith("/data/emails")) return "emails";
        return "data";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Selection, args and sort pass through unchanged, so callers' column names must be those
        // of these tables. Group and having are never used.
        return db.query(table(uri), projection, selection, args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // The copy leaves the caller's values untouched. Copying raw_contact_id into contact_id
        // makes each raw contact its own contact: a data row with raw_contact_id 3 gets contact_id
        // 3, matching the contacts view's _id.
        if (row.containsKey("raw_contact_id")) row.put("contact_id", row.getAsLong("raw_contact_id"));
        // Appends the row id from db.insert to the given URI. SQLite's -1 for a rejected row is
        // appended as is.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The data of one kind (data1) that the contact named name holds, or null. */
    static String value(String name, String mimetype) {
        // The inner select turns the display name into raw contact ids through the contacts view.
        // The data query then keeps that contact's rows of the given mimetype.
        try (Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.android.contacts/data"), new String[] {"data1"},
                "mimetype = ? AND raw_contact_id IN (SELECT _id FROM contacts WHERE display_name = ?)",
                new String[] {mimetype, name}, null)) {
            // Returns only the first matching row's data1. If there are several rows of that
            // mimetype, SQLite's order decides which one is returned.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
