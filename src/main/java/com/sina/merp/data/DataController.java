/*
 * Static helpers that open the app's private preference file named "MERP" and read the app's own
 * version name and version code from PackageManager. Five preference-style key strings are kept as
 * public constants.
 */
package com.sina.merp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.sina.merp.MerpApplication;

public class DataController {
	public final static String sHomeVersion = "passed_tip_version";
	public final static String sSearchUsualVersion = "passed_tip_version_usual";
	public final static String sSearchRecentVersion = "passed_tip_version_recent";
	public final static String sMessageVersion = "passed_tip_version_message";
	public final static String HAVE_WALLET_URL = "have_wallet_url";

	/**
	 * MODE_PRIVATE limits the file to this app's own user id.
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences("MERP", Context.MODE_PRIVATE);
	}

	/**
	 * Looks up this app's package with flags 0, which is enough to get versionName and
	 * versionCode.
	 */
	public static String getCurrentVersion() {
		PackageManager packageManager = MerpApplication.getContext().getPackageManager();

		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(MerpApplication.getContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return packageInfo.versionName;
	}

	public static String getCurrentVersionCode() {
		PackageManager packageManager = MerpApplication.getContext().getPackageManager();

		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(MerpApplication.getContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Joining with an empty string turns the int into its decimal text; for example, 42
		// becomes "42".
		return packageInfo.versionCode + "";
	}
}
