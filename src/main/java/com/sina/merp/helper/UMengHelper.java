/*
 * Defines two event id strings, startBind and finishBind, alongside sendUMengRecord, which takes
 * such an id with a Context.
 */
package com.sina.merp.helper;

import android.content.Context;

public class UMengHelper {
	public static class UMengType {
		public static final String START_BIND = "startBind";
		public static final String FINISH_BIND = "finishBind";
	}

	// no-op: records are not sent
	public static void sendUMengRecord(Context context, String id) {
	}
}
