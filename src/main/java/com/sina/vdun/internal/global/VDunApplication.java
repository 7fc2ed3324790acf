/*
 * Application subclass whose onCreate only calls the base class.
 */
package com.sina.vdun.internal.global;

import android.app.Application;

public class VDunApplication extends Application{

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
