// Stand-in for the Sina SIMA analytics SDK's SNLogManager: keeps its setup and foreground state (events: see the tables).
package com.sina.simasdk;

import android.content.Context;
import android.text.TextUtils;

public class SNLogManager {

    private static Context sContext;
    private static SIMAConfig sConfig;
    private static String sLogHost;
    private static int sLogPort;
    private static boolean sForeground;

    /** Fails without a context or without a product and app key. */
    public static synchronized boolean initWithParams(Context context, SIMAConfig config) {
        if (context == null || config == null || TextUtils.isEmpty(config.pk) || TextUtils.isEmpty(config.appKey)) {
            return false;
        }
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sConfig = config;
        return true;
    }

    public static synchronized void updateDevLogServer(String host, int port) {
        sLogHost = host;
        sLogPort = port;
    }

    public static synchronized void updateConfig(SIMAConfig config) {
        if (config != null) {
            sConfig = config;
        }
    }

    public static synchronized void onApplicationEnterForeground() {
        sForeground = true;
    }

    public static synchronized void onApplicationEnterBackground() {
        sForeground = false;
    }
}
