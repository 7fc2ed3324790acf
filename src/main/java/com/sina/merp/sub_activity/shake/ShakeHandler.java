/*
 * Relays SENSOR_SHAKE messages to ShakeActivity.instance.callResult; init replaces the single
 * static instance, bound to the calling thread's looper.
 */
package com.sina.merp.sub_activity.shake;

import android.os.Handler;
import android.os.Message;

public class ShakeHandler extends Handler {
	
	public static ShakeHandler instance;
	
	public static final int SENSOR_SHAKE = 10;
	
	public static void init() {
		instance = new ShakeHandler();
	}
	
	
	private ShakeHandler() {
		
	}
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		switch (msg.what) {
		case SENSOR_SHAKE: {
			ShakeActivity.instance.callResult();
			break;
		}

		default:	
			break;
		}
	}
}
