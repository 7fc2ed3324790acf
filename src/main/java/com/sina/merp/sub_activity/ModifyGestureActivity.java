/*
 * Settings screen for the startup password. Its row opens the gesture-change page in
 * SimpleBackActivity, and its switch stores the fingerprint preference as "1" or an empty string,
 * which LockActivity later reads. The switch is disabled below API level 23. When the switch
 * starts off, a touch listener checks the sensor and enrolled fingerprints before letting it
 * toggle. onStop saves timing data for LockController, and onResume asks it to show the lock if
 * needed.
 */
package com.sina.merp.sub_activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.basicactivity.TitleBarActivity;
import com.sina.merp.data.DataController;
import com.sina.merp.data.SimpleBackPage;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.merp.view.widget.lock.LockWidget;
import com.sina.vdun.internal.utils.ToastUtils;
import com.suke.widget.SwitchButton;

import org.kymjs.kjframe.ui.BindView;

public class ModifyGestureActivity extends TitleBarActivity
{
	/**
	 * click = true routes taps on this view to widgetClick.
	 */
	@BindView(id = R.id.titlebar_img_back, click = true)
	private ImageView img_back;
	@BindView(id = R.id.titlebar_text_title)
	private TextView txt_title;
	@BindView(id = R.id.titlebar_img_menu)
	private ImageView img_menu;
	@BindView(id = R.id.gesture_mod_layout, click = true)
	private LinearLayout layout_gesture;
	private SwitchButton switchButton;
	private FingerprintManagerCompat fingerprintManager = null;
	@Override
	public void setRootView()
	{
		super.setRootView();
		setContentView(R.layout.layout_gesture);
	}
	
	@Override
	public void initWidget()
	{
		super.initWidget();
		txt_title.setText("启动密码设置");
		img_menu.setVisibility(View.GONE);
		switchButton = (SwitchButton)findViewById(R.id.switch_button);
		fingerprintManager = FingerprintManagerCompat.from(ModifyGestureActivity.this);
		// Only the exact string "1" counts as on; any other stored value shows the switch off.
		if (CommonUtils.getShareFingerTouch(MerpApplication.getContext()).equals("1")) {
			switchButton.setChecked(true);
		} else {
			switchButton.setChecked(false);
		}
		if(CommonUtils.getSDK() < 23){
			switchButton.setEnabled(false);
		}
		switchButton.setOnCheckedChangeListener(checkedChangeListener);
		// The pre-check is installed only when the switch starts off; turning fingerprint off
		// needs no hardware check.
		if (!switchButton.isChecked()){
			switchButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Without a sensor, the switch is disabled for the rest of this screen. The
					// toast is not filtered by action, so it can show on each touch event.
					if (!fingerprintManager.isHardwareDetected()) {
						switchButton.setEnabled(false);
						ToastUtils.show(MerpApplication.getContext(), "未检测到指纹传感器");
					} else {
						// Returning true consumes the touch so the switch cannot turn on. The
						// toast is limited to ACTION_DOWN so a drag does not repeat it.
						if (!fingerprintManager.hasEnrolledFingerprints()) {
							if (event.getAction() == MotionEvent.ACTION_DOWN)
								ToastUtils.show(MerpApplication.getContext(), "没有录入指纹");
							return true;
						}else {
							// Hardware and fingerprints are present, so the switch is re-enabled
							// and returning false lets it handle the touch normally.
							switchButton.setEnabled(true);
							switchButton.setOnCheckedChangeListener(checkedChangeListener);
						}
					}
					return false;
				}
			});
		}
	}
	
	@Override
	public void widgetClick(View v)
	{
		super.widgetClick(v);
		switch (v.getId())
		{
		case R.id.titlebar_img_back:
			finish();
			overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
			break;
		case R.id.gesture_mod_layout:
			// The enum value selects which page SimpleBackActivity shows; the data extra is empty.
			int sba_content_key_value=SimpleBackPage.MODGESTURE.getValue();
			Intent intent = new Intent(this,SimpleBackActivity.class);
			intent.putExtra("sba_content_key", sba_content_key_value);
			intent.putExtra("sba_datat_key", "");
			startActivity(intent);
		    overridePendingTransition(R.anim.in_from_right_normal, R.anim.out_to_left_normal);
			break;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Marks the resume first, then shows the lock only if one is not already up.
		LockController.markResume();
		if (!LockController.isLocking())
		{
			LockController.showLock();
		}
	}
	
	@Override
	protected void onStop()
	{
		SharedPreferences sp = DataController.getSharedPreferences(MerpApplication.getContext());
		SharedPreferences.Editor edit = sp.edit();
		// RUN_TIME is the wall-clock stop time and REMAIN_TIME is the widget's remaining
		// millisecond count. They are committed synchronously before the controller is told of the
		// stop.
		edit.putLong("RUN_TIME", System.currentTimeMillis());
		edit.putLong("REMAIN_TIME", LockWidget.getInstance().getMillsecond());
		edit.commit();
		LockController.markActivityStop();
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the widget's counting thread only when a widget instance exists.
		if (null != LockWidget.getInstance())
		{
			LockWidget.getInstance().StopCountThread();
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back leaves with the same reverse slide animation as the title-bar back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
			result=true;
		} else {
			result=super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private SwitchButton.OnCheckedChangeListener checkedChangeListener = new SwitchButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(SwitchButton view, boolean isChecked) {
			if (isChecked) {
				CommonUtils.setShareFingerTouch(MerpApplication.getContext(),"1");
			} else {
				// Switching off stores an empty string rather than removing the preference;
				// LockActivity treats it as off because it is not "1".
				CommonUtils.setShareFingerTouch(MerpApplication.getContext(),"");
			}
		}
	};
	
	
}
