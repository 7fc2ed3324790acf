// Stand-in for the iFlytek MSC SDK's SpeechUtility: keeps the app id the app registers; the face detector needs it.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    private static SpeechUtility sUtility;

    private final Context mContext;
    private final String mParams;

    private SpeechUtility(Context context, String params) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mParams = params;
    }

    /** params is "key=value" pairs joined by ',' (e.g. "appid=123"). */
    public static synchronized SpeechUtility createUtility(Context context, String params) {
        if (context == null) {
            return null;
        }
        sUtility = new SpeechUtility(context, params);
        return sUtility;
    }

    static synchronized SpeechUtility getUtility() {
        return sUtility;
    }

    String getParameter(String key) {
        if (mParams == null) {
            return null;
        }
        for (String pair : mParams.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equals(key)) {
                return pair.substring(eq + 1).trim();
            }
        }
        return null;
    }
}
