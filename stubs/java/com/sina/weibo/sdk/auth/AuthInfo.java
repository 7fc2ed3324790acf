// Stand-in for the Weibo SDK's AuthInfo: the app key, redirect URL and scope the app registers with.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

    private final String mAppKey;
    private final String mRedirectUrl;
    private final String mScope;
    private final String mPackageName;

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        mAppKey = appKey;
        mRedirectUrl = redirectUrl;
        mScope = scope;
        mPackageName = context.getPackageName();
    }
}
