package com.sina.merp.utils;

import android.app.Activity;

/**
 * Tints the status bar behind a translucent window; the work is systembartint's.
 */
public class SystemBarTintManager extends com.readystatesoftware.systembartint.SystemBarTintManager {

	public SystemBarTintManager(Activity activity) {
		super(activity);
	}
}
