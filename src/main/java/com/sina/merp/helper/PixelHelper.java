package com.sina.merp.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.sina.merp.MerpApplication;

/**
 * Screen sizes in pixels. init reads them from an activity's display; before that they come from
 * the application's display metrics.
 */
public class PixelHelper {

	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private static int statusBarHeight = 0;

	public static void init(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		statusBarHeight = getDimension(activity, "status_bar_height");
	}

	private static DisplayMetrics appMetrics() {
		return MerpApplication.getContext().getResources().getDisplayMetrics();
	}

	public static int getScreenWidth() {
		return screenWidth > 0 ? screenWidth : appMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return screenHeight > 0 ? screenHeight : appMetrics().heightPixels;
	}

	/**
	 * The height below the status bar, where the app's content ends.
	 */
	public static int getBottomHeight() {
		int statusBar = statusBarHeight > 0 ? statusBarHeight
				: getDimension(MerpApplication.getContext(), "status_bar_height");
		return getScreenHeight() - statusBar;
	}

	/**
	 * The system navigation bar's height, or 0 when the system names none.
	 */
	public static int getNavigationBarHeight(Context context) {
		return getDimension(context, "navigation_bar_height");
	}

	private static int getDimension(Context context, String name) {
		if (context == null) {
			return 0;
		}
		Resources resources = context.getResources();
		int id = resources.getIdentifier(name, "dimen", "android");
		return id > 0 ? resources.getDimensionPixelSize(id) : 0;
	}
}
