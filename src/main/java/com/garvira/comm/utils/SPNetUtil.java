/*
 * Small network helpers: relaxing StrictMode on the main thread, building an address without DNS,
 * and checking for an active connection.
 */
package com.garvira.comm.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;

import java.net.InetAddress;

public class SPNetUtil {

    /**
     * 网关请求是同步的，可能在主线程上调用：在主线程上时放开 StrictMode 的网络检查。
     */
    public static void networkOnMainThread() {
        if (SPSystemUtil.isRunInMainThread()) {
            // Thread policy is per thread, so this loosens only the main thread, and the change
            // stays in force afterwards.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        }
    }

    /**
     * 不经 DNS，用给定的 IP 构造带主机名的地址；IP 无效时返回 null。
     */
    public static InetAddress buildInet4Address(String host, String ip) {
        try {
            // getByAddress does no lookup; any exception from the conversion or from a wrong byte
            // count ends in null.
            return InetAddress.getByAddress(host, SPIPUtil.ipToBytes(ip));
        } catch (Exception ex) {
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Both a missing ConnectivityManager and a missing active network count as
            // unavailable.
            NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception ex) {
            return false;
        }
    }
}
