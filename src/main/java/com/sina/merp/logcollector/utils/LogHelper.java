/*
 * Wraps android.util.Log so that output happens only while enableDefaultLog is true. Each method
 * turns a null message into an empty string. It returns Log's result, or -1 when logging is off.
 */
package com.sina.merp.logcollector.utils;

import android.util.Log;

public class LogHelper {

    private static final int RETURN_NOLOG = -1;

    public static boolean enableDefaultLog = false;


    public static int i(String tag, String msg) {
        msg = msg == null ? "" : msg;
        return enableDefaultLog ? Log.i(tag, msg) : RETURN_NOLOG;
    }

    public static int d(String tag, String msg) {
        msg = msg == null ? "" : msg;
        return enableDefaultLog ? Log.d(tag, msg) : RETURN_NOLOG;
    }

    public static int e(String tag, String msg) {
        msg = msg == null ? "" : msg;
        return enableDefaultLog ? Log.e(tag, msg) : RETURN_NOLOG;
    }

    public static int w(String tag, String msg) {
        msg = msg == null ? "" : msg;
        return enableDefaultLog ? Log.w(tag, msg) : RETURN_NOLOG;
    }
}
