/*
 * True only when the calling thread runs the main Looper.
 */
package com.garvira.comm.utils;

import android.os.Looper;

public class SPSystemUtil {
    public static boolean isRunInMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
