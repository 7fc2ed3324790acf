/*
 * Static helpers that keep no state except the database config, which is built on first use. Every
 * accessor on the main preferences goes through prefs, so all of those keys live in the file
 * DataController supplies. A missing string reads as "" (SHARE_EMAIL reads as null), a missing
 * long reads as 0, and each write is committed before returning. clearUserInfo removes a fixed set
 * of those keys, clears the binding, seed and token data, and restarts from AppStart. The time
 * helpers share one pattern and parseDate, which turns empty or unreadable text into null so that
 * each caller falls back to its own default.
 */
package com.sina.merp.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.sina.merp.AppManager;
import com.sina.merp.AppStart;
import com.sina.merp.MerpApplication;
import com.sina.merp.data.DataController;
import com.sina.simasdk.event.SIMACommonEvent;
import com.sina.vdun.internal.bean.BindInfo;
import com.sina.vdun.internal.bean.SeedInfo;
import com.sina.vdun.internal.bean.TokenInfo;

import org.xutils.DbManager;
import org.xutils.x;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shared helpers: the values kept in the "MERP" preferences file (each setter and its getter use
 * one key), the xUtils database config, SIMA events, and small checks on the network, installed
 * packages, dates and file names.
 */
public class CommonUtils {

	private static final String TAG = "CommonUtils";

	/**
	 * Shared by parseDate, getCurrentTime and getDateTime. Each call builds a new
	 * SimpleDateFormat, because one instance must not be used from several threads at once.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final String DB_NAME = "merp.db";
	/**
	 * Read only in initDbUtils, when the config is first built.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * Built once under the class lock in initDbUtils, then handed to every caller.
	 */
	private static DbManager.DaoConfig daoConfig = null;

	// ---------------------------------------------------------------- preferences

	private static SharedPreferences prefs(Context context) {
		// The one source of the preferences file for every accessor below except the two new-app
		// files.
		return DataController.getSharedPreferences(context);
	}

	private static String getString(Context context, String key) {
		// A missing key reads as "", so absent text and stored empty text look the same to
		// callers.
		return prefs(context).getString(key, "");
	}

	private static void putString(Context context, String key, String value) {
		// commit writes to disk before returning, so it blocks the calling thread until the write
		// is done.
		prefs(context).edit().putString(key, value).commit();
	}

	private static long getLong(Context context, String key) {
		// A missing key reads as 0.
		return prefs(context).getLong(key, 0L);
	}

	private static void putLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}

	public static String getShareNumId(Context context) {
		return getString(context, "SHARE_NUM_ID");
	}

	public static void setShareNumId(Context context, String numId) {
		putString(context, "SHARE_NUM_ID", numId);
	}

	/**
	 * No code stores an admin numid, so this is "" unless one was kept under its key.
	 */
	public static String getShareAdminNumid(Context context) {
		return getString(context, "SHARE_ADMIN_NUM_ID");
	}

	/**
	 * null until an email is kept.
	 */
	public static String getShareEmail(Context context) {
		// Unlike the other string getters, a missing email reads as null.
		return prefs(context).getString("SHARE_EMAIL", null);
	}

	public static void setShareEmail(Context context, String email) {
		putString(context, "SHARE_EMAIL", email);
	}

	public static String getSharePassword(Context context) {
		return getString(context, "SHARE_PASSWORD");
	}

	public static void setSharePassword(Context context, String password) {
		putString(context, "SHARE_PASSWORD", password);
	}

	public static String getEmpId(Context context) {
		return getString(context, "SHARE_EMP_ID");
	}

	public static void setEmpId(Context context, String empId) {
		putString(context, "SHARE_EMP_ID", empId);
	}

	public static String getShareRequestIdInfo(Context context) {
		return getString(context, "SHARE_REQUEST_ID");
	}

	public static void setShareRequestIdInfo(Context context, String requestId) {
		putString(context, "SHARE_REQUEST_ID", requestId);
	}

	public static String getShareIpInfo(Context context) {
		return getString(context, "SHARE_IP");
	}

	public static void setShareIpInfo(Context context, String ip) {
		putString(context, "SHARE_IP", ip);
	}

	public static String getShareSimaTakeOnInfo(Context context) {
		return getString(context, "SHARE_SIMA_TAKE_ON");
	}

	public static void setShareSimaTakeOnInfo(Context context, String store) {
		putString(context, "SHARE_SIMA_TAKE_ON", store);
	}

	public static long getShareHotStartTime(Context context) {
		return getLong(context, "SHARE_HOT_START_TIME");
	}

	/**
	 * Stored as given; getShareHotStartTime reads 0 until the first call.
	 */
	public static void setShareHotStartTime(Context context, long time) {
		putLong(context, "SHARE_HOT_START_TIME", time);
	}

	/**
	 * No code stores a start time, so this is 0 unless one was kept under its key.
	 */
	public static long getShareStartTime(Context context) {
		return getLong(context, "SHARE_START_TIME");
	}

	public static String getSharePopUpUrl(Context context) {
		return getString(context, "SHARE_POP_UP_URL");
	}

	public static void setSharePopUpUrl(Context context, String url) {
		putString(context, "SHARE_POP_UP_URL", url);
	}

	public static String getShareThemeBegin(Context context) {
		return getString(context, "SHARE_THEME_BEGIN");
	}

	public static void setShareThemeBeginTime(Context context, String begin) {
		putString(context, "SHARE_THEME_BEGIN", begin);
	}

	public static String getShareThemeEnd(Context context) {
		return getString(context, "SHARE_THEME_END");
	}

	public static void setShareThemeEndTime(Context context, String end) {
		putString(context, "SHARE_THEME_END", end);
	}

	public static String getShareThemeCode(Context context) {
		return getString(context, "SHARE_THEME_CODE");
	}

	public static void setShareThemeCode(Context context, String themeCode) {
		putString(context, "SHARE_THEME_CODE", themeCode);
	}

	public static String getThemeCode() {
		// Returns the stored code regardless of the begin and end times, unlike ThemeChange.
		return getShareThemeCode(MerpApplication.getContext());
	}

	/**
	 * The stored theme code while the current time lies between the stored theme begin and end
	 * (inclusive), otherwise "".
	 */
	public static String ThemeChange() {
		Context context = MerpApplication.getContext();
		// Empty or unreadable bounds become null, and ThemeChange then returns "".
		Date begin = parseDate(getShareThemeBegin(context));
		Date end = parseDate(getShareThemeEnd(context));
		Date now = new Date();
		// Both ends count: a current time equal to begin or end still returns the code.
		if (begin != null && end != null && !now.before(begin) && !now.after(end)) {
			return getShareThemeCode(context);
		}
		return "";
	}

	public static String getShareStaticPwdChanged(Context context) {
		return getString(context, "SHARE_STATIC_PWD_CHANGED");
	}

	public static void setShareStaticPwdChanged(Context context, String changed) {
		putString(context, "SHARE_STATIC_PWD_CHANGED", changed);
	}

	public static String getNetHomeFlag(Context context) {
		return getString(context, "SHARE_NET_HOME_FLAG");
	}

	public static void setNetHomeFlag(Context context, String flag) {
		putString(context, "SHARE_NET_HOME_FLAG", flag);
	}

	public static void setLocalHomeFlag(Context context, String flag) {
		putString(context, "SHARE_LOCAL_HOME_FLAG", flag);
	}

	public static String getMoreChangeFlag(Context context) {
		return getString(context, "SHARE_MORE_CHANGE_FLAG");
	}

	public static void setMoreChangeFlag(Context context, String flag) {
		putString(context, "SHARE_MORE_CHANGE_FLAG", flag);
	}

	public static void setAppMore(Context context, String value) {
		putString(context, "SHARE_APP_MORE", value);
	}

	public static void setLocalGroupId(Context context, String groupId) {
		putString(context, "SHARE_LOCAL_GROUP_ID", groupId);
	}

	public static String getPassCode(Context context) {
		return getString(context, "SHARE_PASS_CODE");
	}

	public static void setPassCode(Context context, String passCode) {
		putString(context, "SHARE_PASS_CODE", passCode);
	}

	public static String getNCPassCode(Context context) {
		return getString(context, "SHARE_NC_PASS_CODE");
	}

	public static void setNCPassCode(Context context, String passCode) {
		putString(context, "SHARE_NC_PASS_CODE", passCode);
	}

	public static String getNCState(Context context) {
		return getString(context, "SHARE_NC_STATE");
	}

	public static void setNCState(Context context, String state) {
		putString(context, "SHARE_NC_STATE", state);
	}

	public static String getIsVp(Context context) {
		return getString(context, "SHARE_IS_VP");
	}

	public static void setIsVp(Context context, String isVp) {
		putString(context, "SHARE_IS_VP", isVp);
	}

	public static String getShareSearchName(Context context) {
		return getString(context, "SHARE_SEARCH_NAME");
	}

	public static void setShareSearchName(Context context, String name) {
		putString(context, "SHARE_SEARCH_NAME", name);
	}

	public static String getShareSearchAllInfo(Context context) {
		return getString(context, "SHARE_SEARCH_ALL_INFO");
	}

	public static void setShareSearchAllInfo(Context context, String info) {
		putString(context, "SHARE_SEARCH_ALL_INFO", info);
	}

	public static String getShareSearchHide(Context context) {
		return getString(context, "SHARE_SEARCH_HIDE");
	}

	public static void setShareSearchHide(Context context, String msg) {
		putString(context, "SHARE_SEARCH_HIDE", msg);
	}

	public static String getShareApproveHide(Context context) {
		return getString(context, "SHARE_APPROVE_HIDE");
	}

	public static void setShareApproveHide(Context context, String msg) {
		putString(context, "SHARE_APPROVE_HIDE", msg);
	}

	public static String getShareApproveInfo(Context context) {
		return getString(context, "SHARE_APPROVE_INFO");
	}

	public static void setShareApproveInfo(Context context, String info) {
		putString(context, "SHARE_APPROVE_INFO", info);
	}

	public static String getSharePersonInfo(Context context) {
		return getString(context, "SHARE_PERSON_INFO");
	}

	public static void setSharePersonInfo(Context context, String info) {
		putString(context, "SHARE_PERSON_INFO", info);
	}

	/**
	 * The usual-contacts reply that SearchFragment keeps with setSharePersonInfo.
	 */
	public static String getShareRecentPersonInfo(Context context) {
		// Reads the same key as getSharePersonInfo.
		return getSharePersonInfo(context);
	}

	public static String getShareFingerTouch(Context context) {
		return getString(context, "SHARE_FINGER_TOUCH");
	}

	public static void setShareFingerTouch(Context context, String value) {
		putString(context, "SHARE_FINGER_TOUCH", value);
	}

	public static String getShareLockFingerFirst(Context context) {
		return getString(context, "SHARE_LOCK_FINGER_FIRST");
	}

	public static void setShareLockFingerFirst(Context context, String value) {
		putString(context, "SHARE_LOCK_FINGER_FIRST", value);
	}

	public static String getShareLockFinish(Context context) {
		return getString(context, "SHARE_LOCK_FINISH");
	}

	public static void setShareLockFinish(Context context, String value) {
		putString(context, "SHARE_LOCK_FINISH", value);
	}

	public static long getShareLockTime(Context context) {
		return getLong(context, "SHARE_LOCK_TIME");
	}

	public static void setShareLockTime(Context context, long time) {
		// Stored as given; getShareLockTime reads 0 until the first call.
		putLong(context, "SHARE_LOCK_TIME", time);
	}

	public static String getShareMessageNotice(Context context) {
		return getString(context, "SHARE_MESSAGE_NOTICE");
	}

	public static void setShareMessageNotice(Context context, String notice) {
		putString(context, "SHARE_MESSAGE_NOTICE", notice);
	}

	public static String getShareMessageInfo(Context context) {
		return getString(context, "SHARE_MESSAGE_INFO");
	}

	public static void setShareMessageInfo(Context context, String info) {
		putString(context, "SHARE_MESSAGE_INFO", info);
	}

	public static String getShareNotice(Context context) {
		return getString(context, "SHARE_NOTICE");
	}

	public static void setShareNotice(Context context, String info) {
		putString(context, "SHARE_NOTICE", info);
	}

	public static String getShareUploadInfo(Context context) {
		return getString(context, "SHARE_UPLOAD_INFO");
	}

	public static void setShareUploadInfo(Context context, String info) {
		putString(context, "SHARE_UPLOAD_INFO", info);
	}

	public static String getShareInvinceInfo(Context context) {
		return getString(context, "SHARE_INVINCE_INFO");
	}

	public static void setShareInvinceInfo(Context context, String info) {
		putString(context, "SHARE_INVINCE_INFO", info);
	}

	public static void setShareFaceRequestInfo(Context context, String info) {
		putString(context, "SHARE_FACE_REQUEST_INFO", info);
	}

	/**
	 * No code stores a file name here, so this is "" unless one was kept under its key.
	 */
	public static String getShareFileName(Context context) {
		return getString(context, "SHARE_FILE_NAME");
	}

	/**
	 * The address that VDunController kept with setStartAppWebUrl.
	 */
	public static String getLocalWeiboUrl(Context context) {
		// The key follows setStartAppWebUrl, not this method's name.
		return getString(context, "SHARE_START_APP_WEB_URL");
	}

	public static void setStartAppWebUrl(Context context, String url) {
		putString(context, "SHARE_START_APP_WEB_URL", url);
	}

	/**
	 * The preferences file "SHARE_NEW_APPNAME": the newest app's name under "SHARE_NEW_APPNAME"
	 * and whether to show it under "SHARE_IS_DISPLAY".
	 */
	public static SharedPreferences getShareNewAppname(Context context) {
		// This file is separate from prefs, so clearUserInfo leaves its values in place.
		return context.getSharedPreferences("SHARE_NEW_APPNAME", Context.MODE_PRIVATE);
	}

	public static void setShareNewAppname(Context context, String appName, boolean display) {
		// The name and the display flag are written in one commit.
		getShareNewAppname(context).edit().putString("SHARE_NEW_APPNAME", appName)
				.putBoolean("SHARE_IS_DISPLAY", display).commit();
	}

	/**
	 * The preferences file "SHARE_NEW_APPID", holding the newest app's id under "SHARE_NEW_APPID".
	 */
	public static SharedPreferences getShareNewAppId(Context context) {
		return context.getSharedPreferences("SHARE_NEW_APPID", Context.MODE_PRIVATE);
	}

	public static void setShareNewAppId(Context context, String appId) {
		getShareNewAppId(context).edit().putString("SHARE_NEW_APPID", appId).commit();
	}

	/**
	 * Logs the user out: drops the VDun binding, seed and token and the stored user values, closes
	 * every activity and starts the app again from AppStart, which leads to binding.
	 */
	public static void clearUserInfo() {
		// Uses the application context, so this works without an activity at hand.
		Context context = MerpApplication.getContext();
		// Binding, seed and token data are cleared before the preferences.
		BindInfo.clearBindInfo(context);
		SeedInfo.clearSeedInfo(context);
		TokenInfo.clear(context);
		// Only these keys are removed; theme, search, lock-time, message and other values stay in
		// the file.
		prefs(context).edit()
				.remove("SHARE_NUM_ID")
				.remove("SHARE_EMAIL")
				.remove("SHARE_PASSWORD")
				.remove("SHARE_EMP_ID")
				.remove("SHARE_PASS_CODE")
				.remove("SHARE_NC_PASS_CODE")
				.remove("SHARE_IS_VP")
				.remove("LOCK_CODE")
				.commit();
		// Activities are closed before AppStart starts. NEW_TASK is needed because the start comes
		// from the application context, and CLEAR_TASK makes AppStart the root of a fresh task.
		AppManager.create().finishAllActivity();
		Intent intent = new Intent(context, AppStart.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	// ---------------------------------------------------------------- keys

	public static String getAPPKEY() {
		return "YOUR_APP_KEY";
	}

	public static String getVerifyBindSecretKey() {
		return "YOUR_VERIFY_BIND_SECRET_KEY";
	}

	public static String getSecretKey4() {
		return "YOUR_SECRET_KEY4";
	}

	// ---------------------------------------------------------------- database

	/**
	 * The xUtils database config shared by the DB classes. The first call also initialises
	 * xUtils with the application.
	 */
	public static synchronized DbManager.DaoConfig initDbUtils() {
		if (daoConfig == null) {
			// Runs only on the first call, inside the same null check that builds the config.
			x.Ext.init((Application) MerpApplication.getContext().getApplicationContext());
			// Lets the database run transactions.
			daoConfig = new DbManager.DaoConfig()
					.setDbName(DB_NAME)
					.setDbVersion(DB_VERSION)
					.setAllowTransaction(true);
		}
		return daoConfig;
	}

	// ---------------------------------------------------------------- SIMA

	public static void simaEvent(String eventName) {
		// Sends the event with no custom attributes.
		simaEvent(eventName, null);
	}

	/**
	 * Sends a custom SIMA event with the given attributes.
	 */
	public static void simaEvent(String eventName, Map<String, Object> attributes) {
		try {
			// Every event is sent with the type "custom" and the method "click".
			SIMACommonEvent event = new SIMACommonEvent(eventName, "custom");
			event.setEventMethod("click");
			if (attributes != null) {
				for (Map.Entry<String, Object> entry : attributes.entrySet()) {
					// Attribute values are passed as they are, with no conversion to text.
					event.setCustomAttribute(entry.getKey(), entry.getValue());
				}
			}
			event.sendtoAll();
		} catch (Exception e) {
			Log.e(TAG, "simaEvent " + eventName, e);
		}
	}

	/**
	 * Records a failed request: the interface name with the stored IP and request id, as a SIMA
	 * event.
	 */
	public static void saveIp(String interfaceName) {
		Context context = MerpApplication.getContext();
		// Values stored earlier with setShareIpInfo and setShareRequestIdInfo; each is "" when
		// never stored.
		String ip = getShareIpInfo(context);
		String requestId = getShareRequestIdInfo(context);
		Log.e(TAG, "request failed: " + interfaceName + " ip=" + ip + " request_id=" + requestId);
		java.util.HashMap<String, Object> map = new java.util.HashMap<String, Object>();
		map.put("interface", interfaceName);
		map.put("ip", ip);
		map.put("request_id", requestId);
		// Sent as the event "requestError" with the keys "interface", "ip" and "request_id".
		simaEvent("requestError", map);
	}

	// ---------------------------------------------------------------- device

	public static boolean checkNetWork(Context context) {
		// Delegates to NetworkUtil.
		return NetworkUtil.isNetWorking(context);
	}

	public static int getSDK() {
		return Build.VERSION.SDK_INT;
	}

	public static String getDevice() {
		return Build.MODEL;
	}

	public static boolean isBasePkgInstalled(String packageName) {
		// A null or empty name counts as not installed, without asking the package manager.
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}
		try {
			// Throws NameNotFoundException when no installed package has that name, which leads to
			// the false result below.
			MerpApplication.getContext().getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Whether the Weibo client is installed.
	 */
	public static boolean isPkgInstalled() {
		// Checks only that the package is installed, not that it can be launched.
		return isBasePkgInstalled("com.sina.weibo");
	}

	public static boolean isNewsPkgInstalled() {
		return isBasePkgInstalled("com.sina.news");
	}

	public static boolean isWeChatPkgInstalled() {
		return isBasePkgInstalled("com.tencent.mm");
	}

	/**
	 * Opens the launcher activity of the package, when it has one.
	 */
	public static void startApp(String packageName) {
		Context context = MerpApplication.getContext();
		// Returns null when the package is not installed or has no launcher activity, and then
		// nothing is started.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			// Needed because the start comes from the application context rather than an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public static boolean isAppOnForeground() {
		Context context = MerpApplication.getContext();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		// The process list can be null, which is read as not in the foreground.
		if (processes == null) {
			return false;
		}
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// Only a process named exactly like the package counts, and only at foreground
			// importance.
			if (process.processName.equals(packageName)
					&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- time

	private static Date parseDate(String text) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		try {
			// parse reads from the start of the text and ignores anything after a match. The
			// default lenient mode rolls out-of-range fields over instead of failing.
			return new SimpleDateFormat(DATE_FORMAT, Locale.CHINA).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String getCurrentTime() {
		// The current time in the shared pattern, in the device's default time zone.
		return new SimpleDateFormat(DATE_FORMAT, Locale.CHINA).format(new Date());
	}

	/**
	 * A Unix time in seconds (or in milliseconds, when it has 13 or more digits) as
	 * "yyyy-MM-dd HH:mm:ss". Any other text is returned as it is.
	 */
	public static String getDateTime(String time) {
		// Only all-digit text is converted; null, or text with signs or separators, comes back
		// unchanged.
		if (time == null || !time.matches("\\d+")) {
			return time;
		}
		long value = Long.parseLong(time);
		// Fewer than 13 digits are taken as seconds: 1500000000 becomes 1500000000000 ms.
		if (time.length() < 13) {
			value = value * 1000;
		}
		// Formatted in the device's default time zone.
		return new SimpleDateFormat(DATE_FORMAT, Locale.CHINA).format(new Date(value));
	}

	/**
	 * The time from current to end as "d天h小时m分钟", when current lies between begin and end;
	 * "0" when it does not, or when a time cannot be read.
	 */
	public static String getTimeDifference(String begin, String end, String current) {
		Date beginDate = parseDate(begin);
		Date endDate = parseDate(end);
		Date currentDate = parseDate(current);
		// current must be at or after begin and strictly before end; anything else gives "0".
		if (beginDate == null || endDate == null || currentDate == null
				|| currentDate.before(beginDate) || !currentDate.before(endDate)) {
			return "0";
		}
		// Truncated to whole minutes. For example, 1 day, 2 hours, 5 minutes and 59 seconds is
		// 1565 minutes: 1565/1440 is 1, 1565/60%24 is 2, and 1565%60 is 5, giving "1天2小时5分钟".
		long minutes = (endDate.getTime() - currentDate.getTime()) / 60000;
		return (minutes / (24 * 60)) + "天" + (minutes / 60 % 24) + "小时" + (minutes % 60) + "分钟";
	}

	/**
	 * A duration as seconds, minutes, hours or days, e.g. 5000 gives "5秒".
	 */
	public static String convertMillisecondsToTime(long milliseconds) {
		// Negative durations give "0秒", and each unit truncates: 119999 ms is 119 seconds, so
		// "1分钟".
		long seconds = Math.max(0, milliseconds / 1000);
		if (seconds < 60) {
			return seconds + "秒";
		}
		if (seconds < 3600) {
			return seconds / 60 + "分钟";
		}
		if (seconds < 24 * 3600) {
			return seconds / 3600 + "小时";
		}
		// For example, 90000000 ms is 90000 seconds, which is at least a day, so the result is
		// "1天".
		return seconds / (24 * 3600) + "天";
	}

	/**
	 * Whether the text is a real date written yyyyMMdd, e.g. "20170229" is not.
	 */
	public static boolean isValidDate(String date) {
		// Exactly eight digits and nothing else; null gives false.
		if (date == null || !date.matches("\\d{8}")) {
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
		// Non-lenient, so an impossible month or day fails the parse instead of rolling over.
		format.setLenient(false);
		try {
			format.parse(date);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- text and files

	/**
	 * The text with every occurrence of target coloured.
	 */
	public static SpannableString highlight(String text, String target) {
		// null text gives an empty span.
		SpannableString span = new SpannableString(text == null ? "" : text);
		if (text == null || TextUtils.isEmpty(target)) {
			return span;
		}
		// Matches on lower-cased copies so that case is ignored, then colours the same positions
		// in the original text. Locale.ROOT keeps the lower-casing independent of the device
		// locale.
		String lowerText = text.toLowerCase(Locale.ROOT);
		String lowerTarget = target.toLowerCase(Locale.ROOT);
		int index = lowerText.indexOf(lowerTarget);
		while (index >= 0) {
			span.setSpan(new ForegroundColorSpan(Color.parseColor("#E0403F")), index,
					index + target.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The search resumes after each match, so overlapping matches are not coloured twice:
			// "aa" in "aaa" colours only the first two letters.
			index = lowerText.indexOf(lowerTarget, index + target.length());
		}
		return span;
	}

	/**
	 * A byte count for display, e.g. 2048 gives "2.00KB".
	 */
	public static String bytesTokb(long bytes) {
		// Each unit is used while the value stays below 1024 of the next unit: 1536 gives
		// "1.50KB", and 1048576 gives "1.00MB".
		if (bytes < 1024) {
			return bytes + "B";
		}
		if (bytes < 1024 * 1024) {
			// Locale.ROOT keeps a dot as the decimal separator.
			return String.format(Locale.ROOT, "%.2fKB", bytes / 1024f);
		}
		if (bytes < 1024L * 1024 * 1024) {
			return String.format(Locale.ROOT, "%.2fMB", bytes / (1024f * 1024));
		}
		return String.format(Locale.ROOT, "%.2fGB", bytes / (1024f * 1024 * 1024));
	}

	/**
	 * The bitmap as PNG bytes; with needRecycle the bitmap is recycled afterwards.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value does not shrink the output.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			// Recycling comes after compress, which still needs the pixels. The caller must not
			// use bmp afterwards.
			bmp.recycle();
		}
		return output.toByteArray();
	}

	/**
	 * Whether the text ends with one of the endings, ignoring case.
	 */
	public static boolean checkEndsWithInArray(String text, String[] endings) {
		// True exactly when checkEndsWithInStringArray returns the text.
		return checkEndsWithInStringArray(text, endings) != null;
	}

	/**
	 * The text itself when it ends with one of the endings (ignoring case), otherwise null.
	 */
	public static String checkEndsWithInStringArray(String text, String[] endings) {
		// null text or null endings give null, meaning no match.
		if (text == null || endings == null) {
			return null;
		}
		String lower = text.toLowerCase(Locale.ROOT);
		for (String ending : endings) {
			// null endings are skipped. For example, "Photo.JPG" with ".jpg" returns "Photo.JPG"
			// unchanged.
			if (ending != null && lower.endsWith(ending.toLowerCase(Locale.ROOT))) {
				return text;
			}
		}
		return null;
	}
}
