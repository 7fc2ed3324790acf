/*
 * Reads the installed app's versionCode and versionName through PackageManager, parses a server
 * version-check JSON into public fields, and builds a User-Agent string from the device model,
 * version name and OS release. The package lookups swallow every exception and return "", so
 * callers always receive a string rather than an error.
 */
package com.sina.vdun.internal.bean;

import android.content.Context;
import android.os.Build;

import com.sina.vdun.internal.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本信息类
 */
public final class VersionInfo {
    public String versionCode = "";// 版本Code
    public String versionName = "";// 版本名称
    public String downloadUrl = "";
    public String description = "";
    public int status;// 状态码

    /**
     * 获取版本Code
     * 
     * @param context 上下文
     * @return 版本Code
     */
    public static String getVerCode(Context context) {
        // Any lookup failure, such as the package not being found, leaves the result as ""; on
        // success the int versionCode is turned into text.
        String verCode = "";
        try {
            verCode = String.valueOf(context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode);
        } catch (Exception e) {
        }
        return verCode;
    }

    /**
     * 获取版本名称
     * 
     * @param context 上下文
     * @return 版本名称
     */
    public static String getVerName(Context context) {
        String verName = "";
        try {
            verName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return verName;
    }

    /**
     * 加上a-的版本名称
     * 
     * @param context 上下文
     * @return 版本名称
     */
    public static String getFormatVerName(Context context) {
        // A version name "1.2" becomes "a-1.2", and a failed lookup gives "a-".
        return "a-" + getVerName(context);
    }

    /**
     * json解析
     * 
     * @param jo json数据
     * @return 版本数据
     * @throws JSONException
     */
    public static VersionInfo create(JSONObject jo) throws JSONException {
        // All five lookups use getString or getInt, so a missing key makes the whole call throw
        // JSONException.
        VersionInfo versionInfo = new VersionInfo();
        versionInfo.versionName = jo.getString("ver");
        versionInfo.versionCode = jo.getString("status");
        versionInfo.description = jo.getString("tip");
        versionInfo.downloadUrl = jo.getString("url");
        versionInfo.status = jo.getInt("status");
        return versionInfo;
    }

    /**
     * 获取UserAgent
     * 
     * @param context 上下文
     * @return UserAgent
     */
    public static String getUserAgent(Context context) {
        // The pieces are joined with fixed separators: model "M1", version "2.0" and release "10"
        // give "M1__vdun__2.0__android__android10".
        StringBuilder userAgent = new StringBuilder();
        userAgent.append(Build.MODEL);
        userAgent.append("__vdun__");
        userAgent.append(getVerName(context));
        userAgent.append("__android__android");
        userAgent.append(Build.VERSION.RELEASE);
        String user = userAgent.toString();
        Logger.d("Version", "user agent-->" + user);
        return user;
    }

}
