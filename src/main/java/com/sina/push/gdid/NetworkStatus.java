/*
 * Tracks the device's network state and classifies the carrier and the radio generation.
 * refreshNetStatus reads the active network from ConnectivityManager. It stores the result in the
 * shared static netStatus and also persists it through PreferenceUtil. getApnType maps the SIM
 * operator code to a carrier group. getNetworkClass maps the active network's type and subtype to
 * a generation number. activeNetwork is the single place that looks up ConnectivityManager, and it
 * returns null when either the manager or the active network is missing.
 */
package com.sina.push.gdid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.sina.push.utils.PreferenceUtil;

/**
 * 网络状态。序号会被持久化：MOBILE为0，WIFI为1。
 */
public enum NetworkStatus {
    MOBILE, WIFI, UNKNOW;

    /** 最近一次refreshNetStatus得到的状态 */
    public static volatile NetworkStatus netStatus = UNKNOW;

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * A missing or disconnected network gives UNKNOW. Any connected type other than WIFI is
     * recorded as MOBILE.
     */
    public static void refreshNetStatus(Context context) {
        NetworkInfo info = activeNetwork(context);
        NetworkStatus status = UNKNOW;
        if (info != null && info.isConnected()) {
            status = info.getType() == ConnectivityManager.TYPE_WIFI ? WIFI : MOBILE;
        }
        // The volatile field is updated before the preference write, so readers on other threads
        // see the new state even if persisting is slow.
        netStatus = status;
        PreferenceUtil.getInstance(context).setNetStatus(status);
    }

    /**
     * @return 1中国移动，2中国联通，3中国电信，0其他
     */
    public static int getApnType(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // No TelephonyManager and a null operator string both return 0.
        String op = tm == null ? null : tm.getSimOperator();
        if (op == null) {
            return 0;
        }
        // Matching is by exact string, so an operator code not listed here, or an empty one, falls
        // through to 0.
        if (op.equals("46000") || op.equals("46002") || op.equals("46004") || op.equals("46007")) {
            return 1;
        } else if (op.equals("46001") || op.equals("46006") || op.equals("46009")) {
            return 2;
        } else if (op.equals("46003") || op.equals("46005") || op.equals("46011")) {
            return 3;
        }
        return 0;
    }

    /**
     * @return 0无网络或未知，1 WIFI，2 2G，3 3G，4 4G，5 5G
     */
    @SuppressWarnings("deprecation")
    public static int getNetworkClass(Context context) {
        NetworkInfo info = activeNetwork(context);
        // The connection check comes before the type check, so a WIFI network that is still
        // connecting reports 0, not 1.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        // Only mobile networks reach this switch. Subtypes not listed, including unknown ones,
        // return 0, the same as no network.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 3;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 4;
            case TelephonyManager.NETWORK_TYPE_NR:
                return 5;
            default:
                return 0;
        }
    }
}
