/*
 * Holds a seed (VSN plus its secret data) and a stored time value, computes one-time codes from
 * it, and keeps it in "vdun_prefs". create fills it from JSON. keepSeedInfo encrypts VSN and data
 * with the device-id LocalSeedEncrypt, stores tokenTime as a plain "delta_time" long and then
 * broadcasts ACTION_INIT_SUCCESS; getSeedInfo reverses those steps. Each getOtp variant keys an
 * HMAC-SHA1 Mac with the data bytes and hands it, along with tokenTime, to PasscodeGenerator. The
 * "vsn" key is also written and removed by BindInfo.
 */
package com.sina.vdun.internal.bean;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;

import com.sina.vdun.internal.utils.Utils;
import com.sina.vdun.utils.encry.LocalSeedEncrypt;
import com.sina.vdun.utils.encry.PasscodeGenerator;

import java.io.Serializable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信令（VSN）
 */
public class SeedInfo implements Serializable {
    public String VSN;
    public String data = null;

    /**
     * Persisted under "delta_time" and passed to PasscodeGenerator as the time input; it is 0 when
     * nothing is stored.
     */
    public long tokenTime = 0;
    private static final long serialVersionUID = -6593241413369868202L;

    /**
     * 解析json数据
     * 
     * @param jo json数据
     * @return 信令数据
     * @throws JSONException
     */
    public static SeedInfo create(JSONObject jo) throws JSONException {
        SeedInfo seedInfo = new SeedInfo();
        // Both keys are required; getString throws JSONException if either is missing.
        seedInfo.VSN = jo.getString("vsn");
        seedInfo.data = jo.getString("data");
        return seedInfo;
    }

    // 获取OTP
    public String getOtp() {
        String otp = null;
        try {
            // Any failure, such as a null data field or an init error, is caught and printed, so
            // the caller gets null instead of an exception.
            Mac mac = Mac.getInstance("HMACSHA1");
            // The key bytes come from data encoded in the platform default charset, so the same
            // string always yields the same key on one device.
            SecretKeySpec keySpec = new SecretKeySpec(this.data.getBytes(), "");
            mac.init(keySpec);
            PasscodeGenerator pcg3 = new PasscodeGenerator(mac, 6, 60);
            otp = pcg3.generateTimeoutCode(this.tokenTime);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return otp;
    }
    
    public String getOtp(long delta) {
        String otp = null;
        try {
            Mac mac = Mac.getInstance("HMACSHA1");
            SecretKeySpec keySpec = new SecretKeySpec(this.data.getBytes(), "");
            mac.init(keySpec);
            PasscodeGenerator pcg3 = new PasscodeGenerator(mac, 6, 60);
            // delta is in seconds and is scaled to milliseconds before it is added: delta 30 with
            // tokenTime 5000 passes 35000.
            otp = pcg3.generateTimeoutCode(this.tokenTime + delta * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return otp;
    }

    // 获取OTP
    public String getOtp(boolean isBroadcast, Handler handler) {
        String otp = null;
        try {
            Mac mac = Mac.getInstance("HMACSHA1");
            SecretKeySpec keySpec = new SecretKeySpec(this.data.getBytes(), "");
            mac.init(keySpec);
            // Same key setup as getOtp(), except that the Handler goes to the generator's
            // constructor and isBroadcast goes to generateTimeoutCode.
            PasscodeGenerator pcg3 = new PasscodeGenerator(mac, 6, 60, handler);
            otp = pcg3.generateTimeoutCode(isBroadcast, this.tokenTime);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return otp;
    }

    /**
     * 存储seedinfo
     * 
     * @param seedInfo seedinfo数据
     * @param context 上下文
     */
    public static void keepSeedInfo(SeedInfo seedInfo, Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                "vdun_prefs", Context.MODE_PRIVATE);
        LocalSeedEncrypt des = new LocalSeedEncrypt(
                Utils.getDeviceId(context));
        Editor editor = sp.edit();
        // Unlike BindInfo.keepBindInfo, there is no empty check here: both fields are written
        // every time, replacing any vsn that BindInfo stored.
        editor.putString("vsn", des.getEncString(seedInfo.VSN));
        editor.putString("data", des.getEncString(seedInfo.data));
        // The time is kept unencrypted as a long, which lets updateSeedTime change it on its own.
        editor.putLong("delta_time", seedInfo.tokenTime);
        editor.commit();

        // The broadcast is sent after commit, so a receiver that calls getSeedInfo sees the new
        // seed.
        context.sendBroadcast(new Intent("com.sina.vdun.internal.ACTION_INIT_SUCCESS"));
    }

    public static void updateSeedTime(long deltaTime, Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                "vdun_prefs", Context.MODE_PRIVATE);
        // Only delta_time changes; vsn and data are left as they are.
        sp.edit().putLong("delta_time", deltaTime).commit();
    }

    /**
     * 读取SeedInfo
     * 
     * @param context 上下文
     * @return seedinfo数据
     */
    public static SeedInfo getSeedInfo(Context context) {
        SeedInfo seedInfo = null;
        SharedPreferences sp = context.getSharedPreferences(
                "vdun_prefs", Context.MODE_PRIVATE);
        String vsn = sp.getString("vsn", null);
        String data = sp.getString("data", null);
        long deltaTime = sp.getLong("delta_time", 0);
        // Both vsn and data must be present; a missing delta_time reads as 0.
        if (vsn != null && data != null) {
            LocalSeedEncrypt des = new LocalSeedEncrypt(
                    Utils.getDeviceId(context));
            seedInfo = new SeedInfo();
            seedInfo.VSN = des.getDesString(vsn);
            seedInfo.data = des.getDesString(data);
            seedInfo.tokenTime = deltaTime;
        }
        return seedInfo;
    }

    /** 清除seedinfo数据 */
    public static void clearSeedInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                "vdun_prefs", Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // Removing "vsn" here also removes the vsn that BindInfo.getBindInfo would return.
        editor.remove("vsn");
        editor.remove("data");
        editor.remove("delta_time");
        editor.commit();
    }
}
