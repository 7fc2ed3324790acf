/*
 * Reads and writes single values through the app's ContentResolver, using URIs like those Const
 * builds. getProviderValue returns column 0 of the first row, or "" when the cursor is null or
 * empty or the query throws, and the cursor is always closed.
 */
package com.sina.push.datacenter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.sina.push.utils.LogUtil;

public class ProviderValueAccessor {

    private ContentResolver resolver;

    public ProviderValueAccessor(Context context) {
        resolver = context.getContentResolver();
    }

    public String getProviderValue(Uri uri) {

        Cursor cursor = null;
        String value = "";
        try {

            cursor = resolver.query(uri, null, null, null, null);

            if (null != cursor && cursor.moveToNext()) {

                value = cursor.getString(0);

            }
        } catch (Throwable e) {
            LogUtil.error("getProviderValue: " + uri + ", excep:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        LogUtil.verbose("getProviderValue:[" + uri + "," + value + "]");
        return value;
    }

    public void setProviderValue(Uri uri, String value) {
        LogUtil.verbose("setProviderValue:[" + uri + "," + value + "]");
        // Empty values and null URIs return before any update is attempted.
        if (TextUtils.isEmpty(value) || null == uri) {
            return;
        }
        try {
            // the last path segment of /push/<key> is the column name
            String key = uri.getPath().split("/")[2];
            ContentValues values = new ContentValues();
            values.put(key, value);
            resolver.update(uri, values, null, null);
        } catch (Exception e) {
            LogUtil.error("setProviderValue: " + uri + ", excep:" + e.getMessage());
        }
    }
}
