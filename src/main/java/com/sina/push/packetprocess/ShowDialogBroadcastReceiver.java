/*
 * Opens the lock-screen scheme saved in preferences when the broadcast arrives, then blanks the
 * saved value so a later broadcast does not open it again.
 */
package com.sina.push.packetprocess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.SchemeHelper;

/**
 * 收到"com.sina.showdialog.action.<appid>"时，打开保存的锁屏scheme（只在宿主为微博时有效），
 * 然后清除它
 */
public class ShowDialogBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PreferenceUtil preferences = PreferenceUtil.getInstance(context);
        String scheme = preferences.getLockSchemeData();
        LogUtil.info("ShowDialogBroadcastReceiver scheme=" + scheme);
        // A null or empty value means nothing is pending, so nothing is opened or cleared.
        if (!TextUtils.isEmpty(scheme)) {
            SchemeHelper.openScheme(context, scheme);
            // This runs only after opening; without it, every later broadcast would reopen the
            // same scheme.
            preferences.setLockSchemeData("");
        }
    }
}
