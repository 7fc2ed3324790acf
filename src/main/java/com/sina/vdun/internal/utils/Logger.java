package com.sina.vdun.internal.utils;

import android.util.Log;

/**
 * 日志输出
 */
public class Logger {

	public static void d(String tag, String msg) {
		Log.d(tag, msg == null ? "null" : msg);
	}
}
