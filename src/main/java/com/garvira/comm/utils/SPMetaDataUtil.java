/*
 * Looks up a manifest meta-data entry of the calling Activity through PackageManager.
 */
package com.garvira.comm.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class SPMetaDataUtil {

    /**
     * 读取 Activity 在清单里的 meta-data 字符串值，没有时返回 def。
     */
    public static String readActivityValue(Activity activity, String key, String def) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            // Non-string values go through String.valueOf, so an integer entry 5 comes back as
            // "5". Any exception, such as the component not being found, falls through to def.
            if (meta != null && meta.get(key) != null) {
                return String.valueOf(meta.get(key));
            }
        } catch (Exception ex) {
        }
        return def;
    }
}
