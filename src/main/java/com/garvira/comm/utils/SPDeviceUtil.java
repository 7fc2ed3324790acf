package com.garvira.comm.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.garvira.comm.app.SPApplication;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SPDeviceUtil {

    /**
     * 设备信息：devid（ANDROID_ID）、os、os_version、model。context 为 null 时用 SPApplication 的上下文。
     * 返回的 Map 可修改。
     */
    public static Map<String, String> getDeviceInfo(Context context) {
        if (context == null) context = SPApplication.appContext();
        String devid = "";
        if (context != null) {
            try {
                devid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception ex) {
            }
        }
        Map<String, String> info = new HashMap<>();
        info.put("devid", TextUtils.isEmpty(devid) ? "" : devid);
        info.put("os", "Android");
        info.put("os_version", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
        info.put("model", Build.MODEL == null ? "" : Build.MODEL);
        return info;
    }

    /** 系统路径中存在 su 即视为已 root */
    public static boolean isRooted() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"};
        for (String p : paths) {
            if (new File(p).exists()) return true;
        }
        return false;
    }
}
