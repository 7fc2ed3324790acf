// Stand-in for the Umeng analytics SDK's MobclickAgent: keeps its debug switch; no Umeng server, so no online config.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    private static volatile boolean sDebug;

    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    public static void updateOnlineConfig(Context context) {
        if (sDebug) {
            Log.d("MobclickAgent", "online config: no Umeng server, keeping the local config");
        }
    }
}
