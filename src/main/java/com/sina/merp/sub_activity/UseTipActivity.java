/*
 * Shows a UseTipWidget chosen by the intent's "nType" extra and shows the lock screen on resume if
 * it is not already showing. On stop it saves the current time and the lock widget's remaining
 * milliseconds to shared preferences, then calls LockController.markActivityStop.
 */
package com.sina.merp.sub_activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.sina.merp.MerpApplication;
import com.sina.merp.basicactivity.MerpActivity;
import com.sina.merp.data.DataController;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.merp.view.widget.lock.LockWidget;
import com.sina.merp.view.widget.tip.UseTipWidget;

public class UseTipActivity extends MerpActivity {
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Bundle bData = getIntent().getExtras();
		// If the key is missing, Bundle.getInt returns 0.
		int nType = bData.getInt("nType");
		UseTipWidget view = new UseTipWidget(this, nType);
		setContentView(view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LockController.markResume();
		if (!LockController.isLocking())
			LockController.showLock();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// 保存prefer
		SharedPreferences sharedPreferences = DataController
				.getSharedPreferences(MerpApplication.getContext());
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong("RUN_TIME", System.currentTimeMillis());
		editor.putLong("REMAIN_TIME", LockWidget.getInstance().getMillsecond());
		// commit writes the values synchronously before markActivityStop runs.
		editor.commit();
		LockController.markActivityStop();
	}

}
