/*
 * Posts a delayed finish() of the activity on the main looper. Every onActivity() call pushes the
 * deadline back, and shutdown() cancels the pending finish.
 */
package com.alletro.decode;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * 扫码界面长时间没有扫到东西时关闭界面；每次扫码调用 onActivity() 重新计时。
 */
public final class InactivityTimer {

    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mFinishTask = new Runnable() {
        @Override
        public void run() {
            mActivity.finish();
        }
    };

    public InactivityTimer(Activity activity) {
        mActivity = activity;
        onActivity();
    }

    public void onActivity() {
        // Removing first leaves at most one pending finish, so repeated calls only move the
        // deadline.
        mHandler.removeCallbacks(mFinishTask);
        mHandler.postDelayed(mFinishTask, INACTIVITY_DELAY_MS);
    }

    public void shutdown() {
        mHandler.removeCallbacks(mFinishTask);
    }
}
