/*
 * Logs under one fixed tag. When arguments are given, it formats with String.format in an English
 * locale. A bad pattern is logged as it stands instead of throwing.
 */
package com.garvira;

import android.util.Log;

import java.util.Locale;

/**
 * SDK的全局日志输出，tag 固定为 "SPortal"。带参数时按 String.format 格式化。
 */
public class PLog {
    private static final String TAG = "SPortal";

    private static String format(String fmt, Object... args) {
        // A null pattern is logged as the text "null".
        if (fmt == null) return "null";
        if (args == null || args.length == 0) return fmt;
        try {
            return String.format(Locale.ENGLISH, fmt, args);
        } catch (Exception ex) {
            return fmt;
        }
    }

    public static void i(String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String fmt, Object... args) {
        Log.i(TAG, format(fmt, args));
    }

    public static void d(String fmt, Object... args) {
        Log.d(TAG, format(fmt, args));
    }

    public static void v(String fmt, Object... args) {
        Log.v(TAG, format(fmt, args));
    }

    public static void v(Throwable tr) {
        // The message is empty, so only the throwable and its stack trace are logged.
        Log.v(TAG, "", tr);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
