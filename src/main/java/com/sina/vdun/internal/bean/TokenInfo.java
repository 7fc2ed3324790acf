/*
 * Saves and loads an AccessToken in its own "token_prefs" file, with the token string encrypted by
 * a device-id LocalSeedEncrypt and the expiry stored as a plain long. writeAccessToken and
 * readAccessToken mirror each other's keys. readAccessToken returns null when no token string is
 * stored and otherwise rebuilds the AccessToken. clear empties the whole file.
 */
package com.sina.vdun.internal.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.sina.vdun.internal.utils.Utils;
import com.sina.vdun.utils.encry.LocalSeedEncrypt;

import java.io.Serializable;

/**
 * Token(令牌)
 */
public class TokenInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String PREFERENCES_NAME = "token_prefs";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EXPIRES_IN = "expires_in";
    private static final String KEY_ACCESS_TOKEN_ORIGIN = "YOUR_ORIGIN_ACCESS_TOKEN";


    /**
     * 保存 Token 对象到 SharedPreferences
     * 
     * @param context 应用程序上下文环境
     * @param token Token 对象
     */
    public static void writeAccessToken(Context context, AccessToken token) {

        // A null context or token means nothing is written.
        if (null == context || null == token) {
            return;
        }
        LocalSeedEncrypt des = new LocalSeedEncrypt(
                Utils.getDeviceId(context));
        SharedPreferences pref = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString(KEY_ACCESS_TOKEN, des.getEncString(token.getAccessToken()));
        // The expiry is stored exactly as held; AccessToken.isSessionValid treats 0 as never
        // expiring.
        editor.putLong(KEY_EXPIRES_IN, token.getExpiresIn());
        editor.commit();
    }

    /**
     * 从 SharedPreferences 读取 Token 信息
     * 
     * @param context 应用程序上下文环境
     * 
     * @return 返回 Token 对象
     */
    public static AccessToken readAccessToken(Context context) {
        if (null == context) {
            return null;
        }
        // The object is created before the stored string is checked, but it is discarded and null
        // is returned when the string is empty.
        AccessToken token = new AccessToken();
        SharedPreferences pref = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        String strtoken = pref.getString(KEY_ACCESS_TOKEN, "");
        if (TextUtils.isEmpty(strtoken)) {
            return null;
        }
        LocalSeedEncrypt des = new LocalSeedEncrypt(
                Utils.getDeviceId(context));
        token.setAccessToken(des.getDesString(strtoken));
        // A missing key reads as 0, which setExpiresIn ignores, so mExpiresIn stays 0 and
        // isSessionValid then depends only on the token being non-empty.
        token.setExpiresIn(pref.getLong(KEY_EXPIRES_IN, 0));
        return token;
    }
    
    /**
     * Returns the class constant directly, with no preferences lookup.
     */
    public static String getOriginAccessToken() {
        return KEY_ACCESS_TOKEN_ORIGIN;
    }

    /**
     * 清空 SharedPreferences 中 Token信息
     * 
     * @param context 应用程序上下文环境
     */
    public static void clear(Context context) {
        if (null == context) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        // clear removes every key in "token_prefs", not only the two written here; "vdun_prefs" is
        // not touched.
        editor.clear();
        editor.commit();
    }
}
