// Stand-in for the Weibo SDK's WbShareHandler: no Weibo app is here, so every share is answered as failed.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

/**
 * A share hands a failure result (errcode 2) to the activity's WbShareCallback on the main thread, through
 * doResultIntent as a result from the Weibo app would come.
 */
public class WbShareHandler {

    /** Result extra of a share: 0 success, 1 cancel, 2 fail. */
    public static final String EXTRA_ERRCODE = "_weibo_resp_errcode";
    private static final int ERR_OK = 0;
    private static final int ERR_CANCEL = 1;
    private static final int ERR_FAIL = 2;

    private final Activity mActivity;

    public WbShareHandler(Activity activity) {
        mActivity = activity;
    }

    /** Needs the AuthInfo given to WbSdk.install. */
    public boolean registerApp() {
        return WbSdk.getAuthInfo() != null;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        if (!(mActivity instanceof WbShareCallback)) {
            return;
        }
        final Intent result = new Intent();
        result.putExtra(EXTRA_ERRCODE, ERR_FAIL);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                doResultIntent(result, (WbShareCallback) mActivity);
            }
        });
    }

    /** Hands a share result on to callback; intents without a result are ignored. */
    public void doResultIntent(Intent intent, WbShareCallback callback) {
        if (intent == null || callback == null || !intent.hasExtra(EXTRA_ERRCODE)) {
            return;
        }
        switch (intent.getIntExtra(EXTRA_ERRCODE, ERR_FAIL)) {
            case ERR_OK:
                callback.onWbShareSuccess();
                break;
            case ERR_CANCEL:
                callback.onWbShareCancel();
                break;
            default:
                callback.onWbShareFail();
                break;
        }
    }
}
