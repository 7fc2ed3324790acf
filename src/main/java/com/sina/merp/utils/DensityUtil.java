package com.sina.merp.utils;

import android.content.Context;

/**
 * Converts between dp and pixels for the device's screen density.
 */
public class DensityUtil {

	public static float dip2px(Context context, float dpValue) {
		return dpValue * context.getResources().getDisplayMetrics().density;
	}
}
