/*
 * Static helpers for a device identifier, a character count in which ASCII counts half, and
 * clearing WebView cookies.
 */
package com.sina.vdun.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.sina.merp.utils.CommonUtils;

public class Utils {

	public static String getDeviceId(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Falls back first to ANDROID_ID and then to a fixed string, so the result is never empty.
		String phone_imei = telephonyManager.getDeviceId();
		if (TextUtils.isEmpty(phone_imei)) {
			phone_imei = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (!TextUtils.isEmpty(phone_imei)) {
				return phone_imei;
			}
			return "6383hgdh56na4ff56786pkss";
		} else {
			return phone_imei;
		}
	}

	/**
	 * 微博字数统计，中文为1个计数，英文为0.5个计数
	 */
	public static long getWeiboTextLength(String c) {
		double len = 0;
		// c must not be null. Codes 1 to 126 count 0.5 and every other char counts 1. "ab中" gives
		// 0.5 + 0.5 + 1 = 2, while "abc" gives 1.5, which Math.round turns into 2.
		for (int i = 0; i < c.length(); i++) {
			int temp = (int) c.charAt(i);
			if (temp > 0 && temp < 127) {
				len += 0.5;
			} else {
				len++;
			}
		}
		return Math.round(len);
	}

	public static void clearCookieCache(Activity activity) {
		Logger.d("Utils", "clear cookie");
		if (activity != null) {
			// Cookies are removed only when CommonUtils.isPkgInstalled() returns false; a null
			// activity does nothing.
			if (!CommonUtils.isPkgInstalled()) {
				Logger.d("Utils", "no weibo app");
				CookieSyncManager.createInstance(activity
						.getApplicationContext());
				CookieManager.getInstance().removeAllCookie();
			}
		}
	}
}
