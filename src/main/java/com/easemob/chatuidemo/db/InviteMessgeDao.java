/*
 * Both writes go through the shared DbOpenHelper and are synchronized on the DAO instance, so one
 * instance never runs two at once. saveMessage stamps each row with the current time and always
 * inserts a new row, while deleteMessage removes by one id that may match either the inviter or
 * the group.
 */
package com.easemob.chatuidemo.db;

import android.content.ContentValues;
import android.content.Context;

/**
 * Stores the group invitations received, with the inviter and the group.
 */
public class InviteMessgeDao {
    public static final String TABLE_NAME = "invite_messages";
    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_FROM = "username";
    public static final String COLUMN_NAME_GROUP_ID = "groupid";
    public static final String COLUMN_NAME_GROUP_NAME = "groupname";
    public static final String COLUMN_NAME_REASON = "reason";
    public static final String COLUMN_NAME_TIME = "time";

    private final DbOpenHelper dbHelper;

    public InviteMessgeDao(Context context) {
        dbHelper = DbOpenHelper.getInstance(context);
    }

    public synchronized void saveMessage(String from, String groupId, String groupName, String reason) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_FROM, from);
        values.put(COLUMN_NAME_GROUP_ID, groupId);
        values.put(COLUMN_NAME_GROUP_NAME, groupName);
        values.put(COLUMN_NAME_REASON, reason);
        // The time is set here, not by the caller, in epoch milliseconds.
        values.put(COLUMN_NAME_TIME, System.currentTimeMillis());
        dbHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
    }

    /**
     * Deletes the invitations from this user or into this group (the id is matched ignoring case).
     */
    public synchronized void deleteMessage(String id) {
        // The same id is bound to both placeholders, so e.g. id "abc" removes rows whose inviter
        // or group id is "ABC" or "abc".
        dbHelper.getWritableDatabase().delete(TABLE_NAME, COLUMN_NAME_FROM + " = ? COLLATE NOCASE OR "
                + COLUMN_NAME_GROUP_ID + " = ? COLLATE NOCASE", new String[]{id, id});
    }
}
