/*
 * Stores the gesture code and the gesture retry state in "vdun_prefs", encrypting each value with
 * a LocalSeedEncrypt built from the device id and reading it back the same way. keepTokenInfo and
 * getTokenInfo handle the code. keepRetryState and getRetryState turn a RetryState into three
 * strings (count, retryTime, tikFlag) and parse them back. clearTokenInfo removes the code and
 * then calls clearRetryState, so removing a gesture also resets its retry data.
 */
package com.sina.vdun.internal.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.sina.vdun.internal.utils.Utils;
import com.sina.vdun.utils.encry.LocalSeedEncrypt;

/**
 * 手势
 */
public class GestureInfo {
    public String code;// 手势code

    public GestureInfo(String code) {
        this.code = code;
    }

    /**
     * 存储手势数据
     * 
     * @param code 手势
     * @param context 上下文
     */
    public static void keepTokenInfo(String code, Context context) {
        // A null code is ignored and any stored gesture is kept.
        if (code != null) {
            SharedPreferences sp = context.getSharedPreferences(
                    "vdun_prefs", Context.MODE_PRIVATE);
            LocalSeedEncrypt des = new LocalSeedEncrypt(
                    Utils.getDeviceId(context));
            Editor editor = sp.edit();
            editor.putString("gesture_code", des.getEncString(code));
            editor.commit();
        }
    }

    public static GestureInfo getTokenInfo(Context context) {
        GestureInfo gestureInfo = null;
        SharedPreferences sp = context.getSharedPreferences(
                "vdun_prefs", Context.MODE_PRIVATE);
        String gestureCode = sp.getString("gesture_code", null);

        // Returns null when no gesture has been stored.
        if (gestureCode != null) {
            LocalSeedEncrypt des = new LocalSeedEncrypt(
                    Utils.getDeviceId(context));
            gestureInfo = new GestureInfo(des.getDesString(gestureCode));
        }
        return gestureInfo;
    }

    /**
     * 存储Retry
     * 
     * @param retryState Retry
     * @param context 上下文
     */
    public static void keepRetryState(RetryState retryState, Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                "vdun_prefs", Context.MODE_PRIVATE);
        LocalSeedEncrypt des = new LocalSeedEncrypt(
                Utils.getDeviceId(context));
        Editor editor = sp.edit();
        // Numbers and the flag are stored as encrypted text rather than with putInt or putLong, so
        // the reader must decrypt before parsing; a count of 3 is written as the encryption of
        // "3".
        editor.putString("gesture_count",
                des.getEncString(String.valueOf(retryState.count)));
        editor.putString("gesture_retry_time",
                des.getEncString(String.valueOf(retryState.retryTime)));
        editor.putString("tikFlag",
                des.getEncString(String.valueOf(retryState.tikFlag)));
        editor.commit();
    }

    /**
     * 拿到Retry数据
     * 
     * @param context 上下文
     * @return 返回Retry数据
     */
    public static RetryState getRetryState(Context context) {
        RetryState retryState = null;
        SharedPreferences sp = context.getSharedPreferences(
                "vdun_prefs", Context.MODE_PRIVATE);
        String gestureCount = sp.getString("gesture_count", null);
        // "gesture_count" decides presence: without it the result is null even if the time or flag
        // keys are still stored.
        if (gestureCount != null) {
            LocalSeedEncrypt des = new LocalSeedEncrypt(
                    Utils.getDeviceId(context));
            String retryTime = sp.getString("gesture_retry_time", null);
            retryState = new RetryState();
            // Integer.parseInt throws NumberFormatException when the decrypted text is not a
            // number, and nothing here catches it.
            retryState.count = Integer.parseInt(des.getDesString(gestureCount));

            // A missing time leaves retryTime at 0.
            if (retryTime != null) {
                retryState.retryTime = Long.parseLong(des
                        .getDesString(retryTime));
            }
            String gestureTikFlag = sp.getString("tikFlag", null);
            if (gestureTikFlag != null) {
                retryState.tikFlag = Boolean.parseBoolean(des
                        .getDesString(gestureTikFlag));
            } else {
                // A missing flag reads as false, the same as the field default.
                retryState.tikFlag = false;
            }
        }
        return retryState;
    }

    /** 清除手势数据 */
    public static void clearTokenInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                "vdun_prefs", Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.remove("gesture_code");
        editor.commit();
        clearRetryState(context);
    }

    /**
     * 清除Retry数据
     * 
     * @param context 上下文
     */
    public static void clearRetryState(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                "vdun_prefs", Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.remove("gesture_retry_count");
        editor.remove("gesture_retry_time");
        editor.remove("gesture_count");
        editor.remove("tikFlag");
        editor.commit();
    }

    /**
     * Plain holder passed between keepRetryState and getRetryState; callers decide what its values
     * mean.
     */
    public static class RetryState {
        public int count;
        public long retryTime;
        public boolean tikFlag;
    }
}
