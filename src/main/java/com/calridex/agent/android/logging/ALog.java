/*
 * Offers static webview, debug, info and error calls whose bodies are empty, so each call returns
 * at once.
 */
package com.calridex.agent.android.logging;

/**
 * Logging facade; its output is disabled.
 */
public class ALog {
    private static String TAG = "ALog";
    public static void webview(String msg) {
    }

    public static void webview(String msg, Throwable tr) {
    }

    public static void d(String msg) {
    }
    
    public static void i(String msg) {
    }

    public static void e(String msg) {
    }

}
