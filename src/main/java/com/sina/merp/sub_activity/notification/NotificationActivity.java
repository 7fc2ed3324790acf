/*
 * Acts as the landing screen for tapped notifications. onCreate stores the launching intent in a
 * static field, opens Entrance when AppManager already has a top activity and AppStart otherwise,
 * and then finishes itself. handle() reads the stored intent later, passes type-1 payloads to
 * IntentHandler and clears that group's notifications. It then empties the field so each intent is
 * handled once.
 */
package com.sina.merp.sub_activity.notification;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sina.merp.AppManager;
import com.sina.merp.AppStart;
import com.sina.merp.Entrance;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.basicactivity.MerpActivity;
import com.sina.merp.intent.IntentHandler;

/**
 * 激活栈里的Activity并处理Intent
 */
public class NotificationActivity extends MerpActivity {

	/**
	 * Shared between onCreate, which sets it, and handle, which reads it and sets it back to null.
	 */
	public static Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		intent = getIntent();
		Intent tarIntent;
		Log.e("NotificationActivity", "准备启动");
		// A live app context and a top activity mean the app is already running, so it goes
		// straight to Entrance. Otherwise AppStart boots the app.
		if (MerpApplication.getContext() != null
				&& AppManager.create() != null
				&& AppManager.create().topActivity() != null) {
			tarIntent = new Intent(this, Entrance.class);
			startActivity(tarIntent);
			finish();
			overridePendingTransition(R.anim.in_from_left_normal,
					R.anim.out_to_right_normal);
			Log.e("appstart", "Entrance启动");
		} else {
			tarIntent = new Intent(this, AppStart.class);
			startActivity(tarIntent);
			finish();
			overridePendingTransition(R.anim.in_from_left_normal,
					R.anim.out_to_right_normal);
			Log.e("appstart", "appStart启动");
		}
		super.onCreate(savedInstanceState);
	}

	/**
	 * Left empty, so an intent delivered to an existing instance never replaces the stored one.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
	}

	/**
	 * 处理Intent数据
	 */
	public static boolean handle() {
		// Returns true whenever an intent was pending, even if it had no extras or a type other
		// than 1.
		if (intent == null) {
			return false;
		} else {
			Bundle data = intent.getExtras();
			if (data != null) {
				// A missing "type" gives -1, which falls to the default branch and is ignored.
				int type = intent.getIntExtra("type", -1);
				int action = intent.getIntExtra("action", -1);
				switch (type) {
				case 1:
					IntentHandler.handleNotification(action, data);
					// remove=true drops the group's entries from NotifyHandler's map, so the next
					// message in that group starts a fresh count.
					String groupid = data.getString("groupid");
					NotifyHandler.clearNotication(MerpApplication.getContext(),
							groupid, true);
					break;
				default:
					break;
				}
			}
			intent = null;
			return true;
		}
	}

}
