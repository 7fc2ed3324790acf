// Stand-in for the Weibo SDK's SsoHandler: sign-on through the Weibo app, which is not here, so nothing is started.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

public class SsoHandler {

    private final Activity mActivity;

    public SsoHandler(Activity activity) {
        mActivity = activity;
    }

    /** Results of an authorization this handler started; it starts none, so there is nothing to hand on. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
