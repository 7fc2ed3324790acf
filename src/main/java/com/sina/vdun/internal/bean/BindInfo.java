/*
 * Holds a user's binding details and keeps them in the "vdun_prefs" SharedPreferences file, each
 * stored string passed through a LocalSeedEncrypt built from Utils.getDeviceId. sCreate and create
 * fill an instance from server JSON. keepBindInfo and keepPin write the values; getBindInfo and
 * getPin read them back with a fresh LocalSeedEncrypt built from the same device id. The stored
 * phone number decides whether a binding exists: getBindInfo returns null without it, and
 * isUserBinded relies on that. The "vsn" key is shared with SeedInfo, so writing or clearing it
 * here also changes what SeedInfo.getSeedInfo finds.
 */
package com.sina.vdun.internal.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.sina.vdun.internal.utils.Utils;
import com.sina.vdun.utils.encry.LocalSeedEncrypt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户绑定后的信息
 */
public class BindInfo {
    public String phone;// 绑定的手机号
    public String mail;// 绑定的邮箱
    public String staticCode;
    public String vsn;// 数据id
    /**
     * -1 is the value left when create finds no "security_level", and it stays -1 on instances
     * built any other way.
     */
    public int securityLevel = -1;
    // 上一次登录时间
    public long lastLoginTime = -1;
    private static final long serialVersionUID = -21570679713595920L;

    public BindInfo() {
    }

    public BindInfo(String phone) {
        this.phone = phone;
    }

    /**
     * 根据json解析数据
     * 
     * @param jo json数据
     * @return 数据
     * @throws JSONException
     */
    public static BindInfo sCreate(JSONObject jo) throws JSONException {
        // getString throws JSONException when phone, vsn or mail is missing, so no partial object
        // is returned; securityLevel and lastLoginTime stay -1 until create is called.
        BindInfo bindInfo = new BindInfo();
        bindInfo.phone = jo.getString("phone");
        bindInfo.vsn = jo.getString("vsn");
        bindInfo.mail = jo.getString("mail");
        return bindInfo;
    }

    /**
     * 根据json填充数据
     * 
     * @param jo json
     */
    public void create(JSONObject jo) {
        // optInt and optLong fall back to -1 for a missing field instead of throwing, matching the
        // field defaults.
        securityLevel = jo.optInt("security_level", -1);
        lastLoginTime = jo.optLong("lastlogintime", -1);
    }

    /**
     * 存储新的数据
     * 
     * @param bindInfo 数据信息（手机号、邮箱、信令vsn）
     * @param context 上下文
     */
    public static void keepBindInfo(BindInfo bindInfo, Context context) {
        // A null context makes the call do nothing.
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(
                    "vdun_prefs", Context.MODE_PRIVATE);
            LocalSeedEncrypt des = new LocalSeedEncrypt(
                    Utils.getDeviceId(context));
            Editor editor = sp.edit();
            // Empty fields are skipped rather than written, so an earlier stored value under that
            // key survives; saving a BindInfo with only phone set keeps the previously stored
            // mail.
            if (!TextUtils.isEmpty(bindInfo.phone)) {
                editor.putString("phone", des.getEncString(bindInfo.phone));
            }
            if (!TextUtils.isEmpty(bindInfo.vsn)) {
                editor.putString("vsn", des.getEncString(bindInfo.vsn));
            }
            if (!TextUtils.isEmpty(bindInfo.mail)) {
                editor.putString("mail", des.getEncString(bindInfo.mail));
            }
            // commit writes synchronously, so a getBindInfo call made right after this sees the
            // new values.
            editor.commit();
        }
    }

    // 判断是否已经绑定
    public static boolean isUserBinded(Context context) {
        BindInfo info = getBindInfo(context);
        return info != null;
    }

    /**
     * 获取id前缀
     */
    public String getPrefix() {
        if (mail.indexOf("@") > 0) {
            return mail.substring(0, mail.indexOf("@"));
        } else {
            return null;
        }
    }
    /**
     * 存储pin
     * 
     */
    public static void keepPin(Context context,String key) {
        SharedPreferences sp = context.getSharedPreferences(
                "vdun_prefs", Context.MODE_PRIVATE);
        LocalSeedEncrypt des = new LocalSeedEncrypt(Utils.getDeviceId(context));
        Editor editor = sp.edit();
        // An empty key leaves any stored pin untouched, although commit still runs.
        if (!TextUtils.isEmpty(key)) {
            editor.putString("pin", des.getEncString(key));
        }
        editor.commit();

    }
    /**
     * 获取pin
     * 
     * @param context
     */
    public static String getPin(Context context) {
        String pinkey=null;
        SharedPreferences sp = context.getSharedPreferences(
                "vdun_prefs", Context.MODE_PRIVATE);
        String pin = sp.getString("pin", null);
        // With no stored pin the result stays null and no decryption is attempted.
        if (!TextUtils.isEmpty(pin)) {
            LocalSeedEncrypt des = new LocalSeedEncrypt(Utils.getDeviceId(context));
            pinkey=des.getDesString(pin);
           
        }
        return pinkey;
    }

    
    /**
     * 获取bind数据
     * 
     * @param context
     * @return
     */
    public static BindInfo getBindInfo(Context context) {
        BindInfo bindInfo = null;
        SharedPreferences sp = context.getSharedPreferences(
                "vdun_prefs", Context.MODE_PRIVATE);
        String phone = sp.getString("phone", null);
        // Phone alone decides whether an object is returned; vsn and mail are decoded only when
        // present and otherwise stay null.
        if (!TextUtils.isEmpty(phone)) {
            bindInfo = new BindInfo();
            LocalSeedEncrypt des = new LocalSeedEncrypt(
                    Utils.getDeviceId(context));
            bindInfo.phone = des.getDesString(phone);
            String vsn = sp.getString("vsn", null);
            if (vsn != null) {
                bindInfo.vsn = des.getDesString(vsn);
            }
            String mail = sp.getString("mail", null);
            if (mail != null) {
                bindInfo.mail = des.getDesString(mail);
            }
        }
        return bindInfo;
    }

    public static void clearBindInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                "vdun_prefs", Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.remove("phone");
        editor.remove("vsn");
        editor.remove("mail");
        editor.remove("pin");
        // The two account_lock keys are not written in this class, but they are removed here so
        // that unbinding resets them along with the binding.
        editor.remove("account_lock_time");
        editor.remove("account_lock_count");
        editor.commit();
        // The CookieSyncManager is created from the application context before the wipe, and
        // removeAllCookie then drops every WebView cookie, not only those tied to this binding.
        CookieSyncManager.createInstance(context.getApplicationContext());
        CookieManager.getInstance().removeAllCookie();

    }
}
