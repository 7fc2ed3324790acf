/*
 * Shared constants: the name of a preferences store and two keys in it, broadcast action strings
 * under one package prefix, a refresh interval, a cache folder name, a set of portal and help
 * URLs, and an authorization scope string. Every member is a static final value; nothing here is
 * computed at run time.
 */
package com.sina.vdun.internal.global;

public class Constants {

	public static final String PREFS = "prefs";
	public static final String PREF_WIDGET = "pref_use_widget";
	public static final String PREF_CURRENT_VERSION_CODE="pref_current_version_code";

	public static final String ACTION_INIT_SUCCESS = "com.sina.vdun.internal.ACTION_INIT_SUCCESS";
	public static final String ACTION_BIND_SUCCESS = "com.sina.vdun.internal.ACTION_BIND_SUCCESS";
	public static final String ACTION_MESSAGE_READ_NOTIFICATION = "com.sina.vdun.internal.ACTION_MESSAGE_READ_NOTIFICATION";
	public static final String ACTION_SET_GESTURE_SUCCESS = "com.sina.vdun.internal.ACTION_SET_GESTURE_SUCCESS";
	public static final String STATUS_BAR_COPY_CLICK_ACTION = "com.sina.vdun.internal.STATUS_BAR_COPY_CLICK_ACTION";
	
	/**
	 * 客户端wxapp_id
	 */
	public static final String WXAPP_ID = "YOUR_WXAPP_ID";
	
	
	/**
	 * Given in seconds, so 60 means one refresh per minute.
	 */
	public static final int REFRESH_INTERVAL_SEC = 60;
	public static final int INIT_OTP_CODE = 100;
	public static final String THUMNAIL_CACHE_PATH = "vdun_thumnail";

	/**
	 * The login page. The failure and timed-out pages below share its auth path, while the
	 * forced-off page drops the url_18 segment.
	 */
	public static final String ERP_URL = "https://portal.example/dana-na/auth/url_18/login.cgi";
	public final static String FAILED_URL = "https://portal.example/dana-na/auth/url_18/welcome.cgi?p=failed";
	public final static String TO_URL2 = "https://portal.example/dana-na/auth/url_18/welcome.cgi?p=timed-out";
	public final static String TO_URL1 = "https://portal.example/dana-na/auth/welcome.cgi?p=forced-off";
	public static final String START_URL = "https://portal.example/my_m/index.php/,DanaInfo=intranet.example+welcome";
	
	public final static String HELP_URL = "https://vpn.example/staffvdun/index/help";

	/**
	 * The pieces join into one comma-separated list with no spaces, ending in invitation_write,
	 * because each piece already carries its commas.
	 */
	public static final String SCOPE = "email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog," + "invitation_write";
}
