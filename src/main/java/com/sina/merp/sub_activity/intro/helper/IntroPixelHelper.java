package com.sina.merp.sub_activity.intro.helper;

import android.app.Activity;

import com.sina.merp.helper.PixelHelper;

/**
 * The intro screens' screen sizes; PixelHelper does the work.
 */
public class IntroPixelHelper {

	public static void init(Activity activity) {
		PixelHelper.init(activity);
	}

	public static int getScreenWidth() {
		return PixelHelper.getScreenWidth();
	}

	public static int getScreenHeight() {
		return PixelHelper.getScreenHeight();
	}
}
