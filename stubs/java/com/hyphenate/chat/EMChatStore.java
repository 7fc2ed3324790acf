// Stand-in for the Hyphenate (Easemob) chat SDK: its local database of messages, conversations and
// groups, one SQLite file per signed-in user under the app's files.
package com.hyphenate.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class EMChatStore extends SQLiteOpenHelper {

    EMChatStore(Context context, String user) {
        super(context, "hyphenate_" + user.replaceAll("[^A-Za-z0-9_.@-]", "_") + ".db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE message (msgid TEXT PRIMARY KEY, conversation TEXT NOT NULL, "
                + "msgtime INTEGER, isunread INTEGER, json TEXT NOT NULL)");
        db.execSQL("CREATE INDEX message_conversation ON message (conversation, msgtime)");
        db.execSQL("CREATE TABLE conversation (id TEXT PRIMARY KEY, type TEXT NOT NULL, ext TEXT)");
        db.execSQL("CREATE TABLE grp (id TEXT PRIMARY KEY, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    synchronized void saveMessage(EMMessage message) {
        ContentValues values = new ContentValues();
        values.put("msgid", message.getMsgId());
        values.put("conversation", message.conversationId());
        values.put("msgtime", message.getMsgTime());
        values.put("isunread", message.isUnread() ? 1 : 0);
        try {
            values.put("json", message.toJson().toString());
        } catch (JSONException e) {
            return;
        }
        getWritableDatabase().insertWithOnConflict("message", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    synchronized void deleteMessage(String msgId) {
        getWritableDatabase().delete("message", "msgid = ?", new String[]{msgId});
    }

    synchronized void deleteMessages(String conversationId) {
        getWritableDatabase().delete("message", "conversation = ?", new String[]{conversationId});
    }

    synchronized EMMessage loadMessage(String msgId) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT json FROM message WHERE msgid = ?", new String[]{msgId});
        try {
            return cursor.moveToFirst() ? parse(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Up to count messages of a conversation, older than the one with beforeMsgId (all when it is
     * null or unknown), oldest first.
     */
    synchronized List<EMMessage> loadMessages(String conversationId, String beforeMsgId, int count) {
        long before = Long.MAX_VALUE;
        if (beforeMsgId != null) {
            Cursor c = getReadableDatabase().rawQuery("SELECT msgtime FROM message WHERE msgid = ?", new String[]{beforeMsgId});
            try {
                if (c.moveToFirst()) {
                    before = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        List<EMMessage> list = new ArrayList<EMMessage>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT json FROM message WHERE conversation = ? AND msgtime < ? ORDER BY msgtime DESC, rowid DESC LIMIT ?",
                new String[]{conversationId, String.valueOf(before), String.valueOf(count)});
        try {
            while (cursor.moveToNext()) {
                EMMessage message = parse(cursor.getString(0));
                if (message != null) {
                    list.add(message);
                }
            }
        } finally {
            cursor.close();
        }
        Collections.reverse(list);
        return list;
    }

    synchronized int countMessages(String conversationId, boolean unreadOnly) {
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM message WHERE conversation = ?" + (unreadOnly ? " AND isunread = 1" : ""),
                new String[]{conversationId});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    synchronized void markAllRead(String conversationId) {
        List<EMMessage> unread = new ArrayList<EMMessage>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT json FROM message WHERE conversation = ? AND isunread = 1", new String[]{conversationId});
        try {
            while (cursor.moveToNext()) {
                EMMessage message = parse(cursor.getString(0));
                if (message != null) {
                    unread.add(message);
                }
            }
        } finally {
            cursor.close();
        }
        for (EMMessage message : unread) {
            message.setUnread(false);
            saveMessage(message);
        }
    }

    synchronized void saveConversation(String id, EMConversation.EMConversationType type, String ext) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("type", type.name());
        values.put("ext", ext);
        getWritableDatabase().insertWithOnConflict("conversation", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    synchronized void deleteConversation(String id) {
        getWritableDatabase().delete("conversation", "id = ?", new String[]{id});
    }

    /**
     * Every conversation row as {id, type, ext}.
     */
    synchronized List<String[]> loadConversations() {
        List<String[]> list = new ArrayList<String[]>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id, type, ext FROM conversation", null);
        try {
            while (cursor.moveToNext()) {
                list.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    synchronized void saveGroup(EMGroup group) {
        ContentValues values = new ContentValues();
        values.put("id", group.getGroupId());
        try {
            values.put("json", group.toJson().toString());
        } catch (JSONException e) {
            return;
        }
        getWritableDatabase().insertWithOnConflict("grp", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    synchronized void deleteGroup(String id) {
        getWritableDatabase().delete("grp", "id = ?", new String[]{id});
    }

    synchronized List<EMGroup> loadGroups() {
        List<EMGroup> list = new ArrayList<EMGroup>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT json FROM grp", null);
        try {
            while (cursor.moveToNext()) {
                try {
                    list.add(EMGroup.fromJson(new JSONObject(cursor.getString(0))));
                } catch (JSONException ignored) {
                }
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static EMMessage parse(String json) {
        try {
            return EMMessage.fromJson(new JSONObject(json));
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }
}
