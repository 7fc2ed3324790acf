/*
 * Creates loggers per tag that share one static level. Each call formats with String.format in an
 * English locale and prepends the logger's optional "[prefix] ". v and d are filtered by level; i
 * always logs.
 */
package com.garvira.comm;

import android.util.Log;

import java.util.Locale;

/**
 * 带级别的日志：level 为 0 时输出 v/d/i，1 时输出 d/i，2 及以上只输出 i
 * （SPLibBridge 在底层库为调试版时设为 0，否则为 3）。
 */
public class SPLog {
    /**
     * Static and read on every call, so changing it also affects loggers created earlier.
     */
    public static int level = 3;

    private final String mTag;
    private String mPrefix = "";

    private SPLog(String tag) {
        // A null or empty tag falls back to "SPortal".
        mTag = (tag == null || tag.length() == 0) ? "SPortal" : tag;
    }

    public static SPLog getLog(String tag) {
        return new SPLog(tag);
    }

    /**
     * Changes this logger and returns it, so getLog(tag).prefix(p) chains. A null or empty prefix
     * removes it.
     */
    public SPLog prefix(String prefix) {
        mPrefix = (prefix == null || prefix.length() == 0) ? "" : "[" + prefix + "] ";
        return this;
    }

    private String format(String fmt, Object... args) {
        String msg = fmt;
        if (fmt != null && args != null && args.length > 0) {
            try {
                msg = String.format(Locale.ENGLISH, fmt, args);
            } catch (Exception ex) {
                // On a pattern that String.format rejects, the raw pattern is logged, still with
                // the prefix.
                msg = fmt;
            }
        }
        return mPrefix + msg;
    }

    public void v(String fmt, Object... args) {
        if (level <= 0) Log.v(mTag, format(fmt, args));
    }

    public void d(String fmt, Object... args) {
        if (level <= 1) Log.d(mTag, format(fmt, args));
    }

    public void i(String fmt, Object... args) {
        Log.i(mTag, format(fmt, args));
    }

    public void v(Throwable tr) {
        // The message is only the prefix, possibly empty, followed by the throwable's stack trace.
        if (level <= 0) Log.v(mTag, mPrefix, tr);
    }

    public void d(Throwable tr) {
        if (level <= 1) Log.d(mTag, mPrefix, tr);
    }
}
