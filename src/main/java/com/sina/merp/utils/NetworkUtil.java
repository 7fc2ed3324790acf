/*
 * Answers network-state questions. Whether any network is up is NetworkChecker's answer, and Wi-Fi
 * detection reads the active network from ConnectivityManager, with the no-argument form using the
 * application context.
 */
package com.sina.merp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sina.merp.MerpApplication;
import com.sina.merp.view.widget.web.logical.NetworkChecker;

/**
 * Network state checks. Whether any network is available is NetworkChecker's answer.
 */
public class NetworkUtil {

	public static boolean isNetworkAvailable() {
		return NetworkChecker.isNetworkAvaliable();
	}

	public static boolean isNetWorking(Context context) {
		// The context is unused, so the result matches isNetworkAvailable.
		return isNetworkAvailable();
	}

	public static boolean isWifi() {
		return isWifi(MerpApplication.getContext());
	}

	/**
	 * Whether the active network is Wi-Fi.
	 */
	public static boolean isWifi(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network the info is null and counts as not Wi-Fi, and a Wi-Fi network
		// that is still connecting also gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
