// Stand-in for the Weibo SDK's WbSdk: keeps the app's AuthInfo registered at start.
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {

    private static AuthInfo sAuthInfo;

    public static synchronized void install(Context context, AuthInfo authInfo) {
        sAuthInfo = authInfo;
    }

    public static synchronized AuthInfo getAuthInfo() {
        return sAuthInfo;
    }
}
