/*
 * Stores the gesture password as an MD5 digest in private preferences. The last background time is
 * kept in memory only, so it resets to 0 when the process restarts.
 */
package com.garvira.sportal.sdk.gesture;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garvira.comm.utils.SPStringUtil;

/**
 * 手势密码（只保存其 MD5，在 SharedPreferences "sportal" 中）与最近一次进入后台的时间。
 */
public class SPGestureData {

    private static final String PREFS = "sportal";
    private static final String KEY_GESTURE = "gesture_password";

    /**
     * Volatile so that a value set on one thread is seen by others.
     */
    private static volatile long sLastTime = 0;

    public static void setLastTime(long time) {
        sLastTime = time;
    }

    public static long getLastTime() {
        return sLastTime;
    }

    /** password 为 null 或空时清除手势密码 */
    public static void setPassword(Context context, String password) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (TextUtils.isEmpty(password)) {
            editor.remove(KEY_GESTURE);
        } else {
            editor.putString(KEY_GESTURE, SPStringUtil.md5(password));
        }
        // apply() writes to disk asynchronously, while the in-memory preferences update at once.
        editor.apply();
    }

    public static boolean hasPassword(Context context) {
        return !TextUtils.isEmpty(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_GESTURE, ""));
    }

    public static boolean validatePassword(Context context, String password) {
        String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_GESTURE, "");
        // An empty input never validates, even when nothing is saved.
        return !TextUtils.isEmpty(saved) && !TextUtils.isEmpty(password) && saved.equals(SPStringUtil.md5(password));
    }
}
