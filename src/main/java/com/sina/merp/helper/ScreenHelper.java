/*
 * hideSystemUI only compares the SDK level with ICE_CREAM_SANDWICH, and neither outcome runs any
 * code.
 */
package com.sina.merp.helper;

import android.annotation.SuppressLint;
import android.os.Build;

public class ScreenHelper {
	@SuppressLint("NewApi")
	public static void hideSystemUI(){
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		}
	}
}
