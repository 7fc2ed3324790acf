/*
 * Holds one static context for the SDK. It stores the given context's application context when
 * that is non-null, otherwise the context itself.
 */
package com.garvira.comm.app;

import android.content.Context;

/**
 * 保存SDK使用的应用上下文。
 */
public class SPApplication {
    private static Context sAppContext = null;

    public static String getPkgName(Context context) {
        return context.getPackageName();
    }

    public static void setAppContext(Context context) {
        // A null argument is ignored, keeping any context set before.
        if (context != null) {
            sAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static Context appContext() {
        return sAppContext;
    }
}
