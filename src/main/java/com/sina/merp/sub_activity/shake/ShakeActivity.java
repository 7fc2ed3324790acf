/*
 * Screen, started for a result, that waits for a shake. It wires up ShakeHandler and
 * ShakeController on creation, listens to the accelerometer only while resumed, and reports
 * RESULT_OK when a shake arrives.
 */
package com.sina.merp.sub_activity.shake;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.merp.intent.ActivitySwitcher;
import com.sina.merp.R;

public class ShakeActivity extends Activity {

	public static ShakeActivity instance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The static instance lets ShakeHandler call callResult; the handler is created here,
		// before the listener that feeds it.
		instance = this;
		ShakeHandler.init();
		ShakeController.init(this);
		
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		ShakeController.startCatch();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		ShakeController.stopCatch();
		super.onPause();
	}

	public static void startShake(Activity activity) {
		Intent intent = new Intent(activity, ShakeActivity.class);
		activity.startActivityForResult(intent, ActivitySwitcher.RequestCode.SHAKE_WEB);
	}
	
	public void callResult() {
		Intent resultIntent = new Intent();
		setResult(RESULT_OK,resultIntent);
		finish();
		overridePendingTransition(R.anim.in_from_left_normal,R.anim.out_to_right_normal); //设置activity界面左右切换的动画效果
	}
}
