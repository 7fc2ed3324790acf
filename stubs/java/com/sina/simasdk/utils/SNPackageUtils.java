// Stand-in for the Sina SIMA analytics SDK's utils.SNPackageUtils: the running app's version name ("" if unknown).
package com.sina.simasdk.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

public class SNPackageUtils {

    public static String getVersionName() {
        Context context = currentApplication();
        if (context == null) {
            return "";
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** Called before the SDK has a context, so the process's Application is asked for. */
    private static Context currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
