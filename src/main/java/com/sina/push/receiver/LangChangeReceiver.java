/*
 * On each broadcast, reads the current language and stores it in preferences, overwriting the
 * earlier value without comparing the two.
 */
package com.sina.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushUtils;

/**
 * 系统配置变化时更新保存的语言
 */
public class LangChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The value is read at receive time, so the stored value follows what the system reports
        // now.
        String lang = PushUtils.getLanguage(context);
        LogUtil.info("LangChangeReceiver lang=" + lang);
        PreferenceUtil.getInstance(context).setLang(lang);
    }
}
