/*
 * Reads and writes go through the shared DbOpenHelper, and both methods are synchronized on the
 * instance. saveContact upserts one row per user name, and getContactList reads the whole table
 * into a new map keyed by user name, so the map holds one User per stored row.
 */
package com.easemob.chatuidemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.easemob.chatuidemo.domain.User;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores the chat contacts (nick and avatar per user name), for the chat list and chat screens.
 */
public class UserDao {
    public static final String TABLE_NAME = "contacts";
    public static final String COLUMN_NAME_ID = "username";
    public static final String COLUMN_NAME_NICK = "nick";
    public static final String COLUMN_NAME_AVATAR = "avatar";

    private final DbOpenHelper dbHelper;

    public UserDao(Context context) {
        dbHelper = DbOpenHelper.getInstance(context);
    }

    public synchronized void saveContact(User user) {
        // Users without a name are skipped, since the name is the primary key.
        if (user == null || user.getUsername() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_ID, user.getUsername());
        values.put(COLUMN_NAME_NICK, user.getNick());
        values.put(COLUMN_NAME_AVATAR, user.getAvatar());
        // CONFLICT_REPLACE replaces an existing row with the same user name, so saving a contact
        // twice keeps only the newest nick and avatar.
        dbHelper.getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized Map<String, User> getContactList() {
        Map<String, User> users = new HashMap<String, User>();
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "SELECT " + COLUMN_NAME_ID + ", " + COLUMN_NAME_NICK + ", " + COLUMN_NAME_AVATAR + " FROM " + TABLE_NAME, null);
        try {
            while (cursor.moveToNext()) {
                // Columns are read by index, matching the order in the SELECT: name, nick, avatar.
                User user = new User(cursor.getString(0));
                user.setNick(cursor.getString(1));
                user.setAvatar(cursor.getString(2));
                users.put(user.getUsername(), user);
            }
        } finally {
            // The cursor is closed even if reading a row throws.
            cursor.close();
        }
        return users;
    }
}
