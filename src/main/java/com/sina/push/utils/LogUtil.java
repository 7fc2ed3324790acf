/*
 * Writes SDK log lines to the Android log under one shared tag, with debug and verbose output
 * gated on a settings flag read at each call. A nested helper appends to a log file and rotates it
 * to a single .bak copy once it grows past 1 MiB.
 */
package com.sina.push.utils;

import android.util.Log;

import com.sina.push.datacenter.PushSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 推送SDK日志。tag为"SinaPush_"加appid；debug与verbose只在PushSettings.debugEnabled时输出。
 */
public class LogUtil {

    /**
     * Volatile so a tag set by initTag on one thread is used by logging on other threads.
     */
    private static volatile String tag = "SinaPush";

    public static void initTag(String appid) {
        tag = "SinaPush_" + appid;
    }

    public static void verbose(String msg) {
        if (PushSettings.debugEnabled) {
            Log.v(tag, msg);
        }
    }

    public static void debug(String msg) {
        if (PushSettings.debugEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void info(String msg) {
        Log.i(tag, msg);
    }

    public static void info(String msg, Throwable t) {
        Log.i(tag, msg, t);
    }

    public static void warning(String msg) {
        Log.w(tag, msg);
    }

    public static void error(String msg) {
        Log.e(tag, msg);
    }

    public static void error(String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static String parseException(Throwable t) {
        // Returns the full printed stack trace as text, including any causes.
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * 写日志文件，超过1M时把当前文件改名为.bak并重新开始
     */
    static class LogFileWriter {

        private static final long MAX_SIZE = 1024 * 1024;

        OutputStream stream;
        File logFile;

        LogFileWriter(File logFile) {
            this.logFile = logFile;
        }

        boolean open(File file) {
            try {
                File dir = file.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                // Opens in append mode, so earlier log text is kept; on failure stream is set to
                // null and false is returned.
                stream = new FileOutputStream(file, true);
                return true;
            } catch (IOException e) {
                stream = null;
                return false;
            }
        }

        String formatDate(String pattern) {
            // Builds a new formatter on each call, because SimpleDateFormat instances are not safe
            // to share between threads.
            return new SimpleDateFormat(pattern).format(new Date());
        }

        void rotate() throws IOException {
            // Checks the file's length on disk against 1024*1024 bytes; a file of exactly that
            // size is not rotated.
            if (logFile.length() > MAX_SIZE) {
                if (stream != null) {
                    // The stream is closed first so that none stays open on the file being
                    // renamed.
                    stream.close();
                    stream = null;
                }
                File bak = new File(logFile.getPath() + ".bak");
                // Only one backup is kept; the previous .bak is removed before the rename.
                bak.delete();
                logFile.renameTo(bak);
            }
        }
    }
}
