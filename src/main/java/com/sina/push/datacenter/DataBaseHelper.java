/*
 * Creates and upgrades the push SQLite database at version 7. onCreate makes a preference table
 * with gdid, gx_gdid and appid text columns plus a pushdata table of message ids. onUpgrade
 * rebuilds both tables inside one transaction: the old preference table is renamed to a temporary
 * name, new tables are created, transferData copies old key/value rows into the new single-row
 * layout and into a PrefStore, and the temporary table is dropped. getValueByKey is the only
 * reader of the old table.
 */
package com.sina.push.datacenter;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PrefStore;

public class DataBaseHelper extends SQLiteOpenHelper {

    private static final int VERSION = 7;
    private static final String DATABASE_NAME = "sinapush.db";

    /**
     * Values live as columns of a single row, one text column per key, rather than as key/value
     * rows.
     */
    private static final String create_table_sql_preference = "create table if not exists " + Const.TABLENAME_PREFERENCE + "(" + Const.KEY_GDID + " text," + Const.KEY_GX_GDID
            + " text," + Const.KEY_APPID + " text);";

    private static final String create_table_push_data = "create table if not exists " + Const.TABLENAME_PUSHDATA + "(" + Const.KEY_MSGID + " text);";

    private static final String initData = "insert into " + Const.TABLENAME_PREFERENCE + "(" + Const.KEY_GDID + "," + Const.KEY_GX_GDID + "," + Const.KEY_APPID + ") ";

    private Context context;

    public DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(create_table_sql_preference);
        // Seeds exactly one row of empty strings, so the preference table is never empty once
        // created.
        String init = initData + "values('','','');";
        db.execSQL(init);
        db.execSQL(create_table_push_data);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {

            // All steps share one transaction: if any throws, the error is only logged,
            // setTransactionSuccessful is skipped, and endTransaction rolls back the drop, rename
            // and copy together.
            try {
                db.beginTransaction();
                db.execSQL("DROP TABLE IF EXISTS " + Const.TABLENAME_PUSHDATA);
                String tempTableName = "_temp";
                // Renaming instead of dropping keeps the old rows readable while transferData
                // runs.
                db.execSQL("ALTER TABLE " + Const.TABLENAME_PREFERENCE + " RENAME TO " + tempTableName);
                db.execSQL(create_table_sql_preference);
                db.execSQL(create_table_push_data);
                transferData(db, oldVersion, tempTableName);
                db.execSQL("DROP TABLE IF EXISTS " + tempTableName);
                db.setTransactionSuccessful();
            } catch (SQLException se) {
                LogUtil.error("DB.onUpdate " + se.getMessage());
            } catch (Exception e) {
                LogUtil.error(e.getMessage());
            } finally {
                db.endTransaction();
                LogUtil.debug("DB update finish!");
            }
        }
    }

    private void transferData(SQLiteDatabase db, int oldVersion, String tempTableName) {
        LogUtil.info("DataBase update, transfer data from version: " + oldVersion);
        PrefStore spm = PrefStore.getInstance(context, "sina_push_pref", Context.MODE_PRIVATE);

        String insert;
        switch (oldVersion) {
            // From version 2 only the aid comes from the old table; appid, gdid and uid come from
            // PrefStore, with gdid copied to key.gwid and uid to key.uid.new, which becomes 0 when
            // no uid is stored.
            case 2:
                String oldAid = getValueByKey(db, tempTableName, "key.aid");
                if (!TextUtils.isEmpty(oldAid)) {
                    spm.put("key.aid", oldAid);
                }
                String appid = spm.get("key.appid", "");
                String gdid = spm.get("key.gdid", "");
                long uid = spm.get("key.uid", 0l);
                spm.put("key.uid.new", uid);
                spm.put("key.gwid", gdid);
                // gx_gdid is written as an empty string, and the other values are bound as
                // arguments rather than spliced into the SQL.
                insert = initData + "values(?,'',?);";
                db.execSQL(insert, new Object[] { gdid, appid });
                break;

            // Versions 3 to 5 fall through to 6, so all of them read every value from the old
            // key/value rows.
            case 3:

            case 4:

            case 5:

            case 6:
                String appid3 = getValueByKey(db, tempTableName, "key.appid");
                String gdid3 = getValueByKey(db, tempTableName, "key.gdid");
                String gx_gdid = getValueByKey(db, tempTableName, "key.gx.gdid");
                String aid = getValueByKey(db, tempTableName, "key.aid");
                String gsid = getValueByKey(db, tempTableName, "key.gsid");
                String uid3 = getValueByKey(db, tempTableName, "key.uid");

                // The row is inserted even when the values are empty, while the PrefStore entries
                // below are written only for non-empty values, so existing entries are kept.
                insert = initData + "values(?,?,?);";
                db.execSQL(insert, new Object[] { gdid3, gx_gdid, appid3 });

                if (!TextUtils.isEmpty(aid)) {
                    spm.put("key.aid", aid);
                }
                if (!TextUtils.isEmpty(gsid)) {
                    spm.put("key.gsid", gsid);
                }
                if (!TextUtils.isEmpty(uid3)) {
                    // A non-numeric uid is logged and skipped.
                    try {
                        spm.put("key.uid.new", Long.parseLong(uid3));
                    } catch (NumberFormatException e) {
                        LogUtil.error("transferData uid: " + e.getMessage());
                    }
                }
                if (!TextUtils.isEmpty(gdid3)) {
                    spm.put("key.gwid", gdid3);
                }
                break;
        }
    }

    /**
     * Reads the value column of the first row whose key column matches; returns "" when nothing
     * matches or the query throws, and the cursor is closed either way.
     */
    private String getValueByKey(SQLiteDatabase db, String tableName, String key) {
        String value = "";
        Cursor cursor = null;
        try {
            cursor = db.query(tableName, null, "key=?", new String[] { key }, null, null, null);
            if (cursor.getCount() == 0) {
                return value;
            }
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("value");
                value = cursor.getString(index);
            }
        } catch (Exception e) {
            LogUtil.error("getValueByKey: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        LogUtil.verbose("SinaPushDB->getValueByKey:[" + key + ", " + value + "]");
        return value;
    }
}
