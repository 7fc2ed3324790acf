/*
 * Drives a one-shot automatic login to a VPN portal. autoLogin inspects a URL and, the first time
 * the portal's welcome page appears, posts a login form through the open BrowserActivity. It shows
 * a failure toast once if that page returns, and re-arms after five other pages. getLoginParam
 * builds the form body from stored bind and seed data.
 */
package com.sina.merp.vdun.controller;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.helper.AccessLogHelper;
import com.sina.merp.sub_activity.BrowserActivity;
import com.sina.vdun.internal.bean.BindInfo;
import com.sina.vdun.internal.bean.SeedInfo;
import com.sina.vdun.internal.utils.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * @category 此类用于自动登录的判断逻辑处理
 * 
 */
public class AutoLoginController {

	/**
	 * 已自动登录的次数
	 */
	private static int autoLoginCount = 0;
	
	/**
	 * 停留在其他页面的次数
	 */
	private static int autoLoginOtherPageCount = 0;
	
	/**
	 * 用于选取动态密码偏移量的轮换计数(0~2)
	 */
	static int count = 0;
	
	public static boolean autoLogin(String url) {
		boolean autoLoging = false;
		if (url != null) {
			if (url.indexOf("https://vpn.example/dana-na/auth/url_") != -1
					&& url.indexOf("welcome.cgi") != -1) {
				AccessLogHelper.doRecord("do sslvpn login:"+url, "/log.txt");
				// Count 1 means the page returned after one posted attempt; the toast shows only
				// then, and counting on keeps it from repeating.
				if (autoLoginCount >= 1) {
					
					if (autoLoginCount == 1) {
						ToastUtils.show(MerpApplication.getContext(),
								"自动登录失败");
					}
					++autoLoginCount;
					
				} else {
					String postData = getLoginParam(MerpApplication.getContext());
					// No form data (no binding, or an empty name or PIN) leaves the count at zero,
					// yet the method still reports true.
					if (postData != null) {
						Activity aty =  AppManager.create().findActivity(BrowserActivity.class);
						if (aty != null) {
							((BrowserActivity)aty).postUrl(
									"https://vpn.example/dana-na/auth/url_18/login.cgi", postData.getBytes());
						}
						++autoLoginCount;
						
						
					}
					autoLoging = true;
				}
			} else {
				++autoLoginOtherPageCount;
				// After five non-welcome URLs in total since the last reset, both counters clear
				// and another attempt is allowed.
				if (autoLoginOtherPageCount >= 5) {
					AccessLogHelper.doRecord("clear sslvpn login limit", "/log.txt");
					autoLoginCount = 0;
					autoLoginOtherPageCount = 0;
				}
			}
				
		}
		return autoLoging;
	}

	private static String getLoginParam(Context ctx) {
		BindInfo bindInfo = BindInfo.getBindInfo(ctx);
		if (bindInfo == null) {
			return null;
		}
		String username = bindInfo.getPrefix();
		String password = BindInfo.getPin(ctx);
		SeedInfo seedInfo = SeedInfo.getSeedInfo(ctx);
		
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			try {
				username = URLEncoder.encode(username, "utf-8");
				password = URLEncoder.encode(password, "utf-8");
				String realm = URLEncoder.encode("staffvdun", "utf-8");
				String login_type_wd = URLEncoder.encode("login_type_wd", "utf-8");
				String login_type = URLEncoder.encode("login_type", "utf-8");
				// The password field is the URL-encoded PIN followed directly by an OTP whose
				// argument cycles 10, 50, 90 as count goes 0, 1, 2.
				String ret = "username=" + username + "&password=" + password + seedInfo.getOtp(40*count+10) + "&realm=" + realm + "&"
						+ login_type + "=" + login_type_wd;
				count = (count + 1);
				count = count%3;
				return ret;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			
		}
		return null;
	}
}
