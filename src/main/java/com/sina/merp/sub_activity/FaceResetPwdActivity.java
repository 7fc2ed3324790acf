/*
 * Offers alternatives on a reset screen. The back button, the back key and the face row all start
 * RecordVideoActivity, finish this activity and slide out. The phone row dials a fixed number
 * through Jabberhelper, and falls back to a system VIEW intent when dialNumberType reports
 * JABBER_NONE.
 */
package com.sina.merp.sub_activity;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sina.merp.AppManager;
import com.sina.merp.R;
import com.sina.merp.basicactivity.TitleBarActivity;
import com.sina.merp.face.RecordVideoActivity;
import com.sina.merp.helper.Jabberhelper;
import com.sina.merp.view.widget.lock.LockController;

import org.kymjs.kjframe.ui.BindView;

public class FaceResetPwdActivity extends TitleBarActivity {

	@BindView(id = R.id.titlebar_img_back, click = true)
	private ImageView titlebar_img_back;
	@BindView(id = R.id.titlebar_img_menu)
	private ImageView titlebar_img_menu;
	@BindView(id = R.id.titlebar_text_title)
	private TextView titlebar_text_title;
	@BindView(id = R.id.face_layout, click = true)
	private LinearLayout face_layout;
	@BindView(id = R.id.cell_phone_layout, click = true)
	private LinearLayout cell_phone_layout;
	@BindView(id = R.id.input_pwd_layout, click = true)
	private LinearLayout input_pwd_layout;

	@Override
	public void setRootView() {
		// The menu icon is hidden right after the layout is inflated.
		setContentView(R.layout.activity_other_reset);
		titlebar_img_menu = (ImageView) findViewById(R.id.titlebar_img_menu);
		titlebar_img_menu.setVisibility(View.GONE);
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		case R.id.titlebar_img_back: {
			Intent intent = new Intent();
			intent.setClass(this, RecordVideoActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.in_from_left_normal,
					R.anim.out_to_right_normal);
			break;
		}
		case R.id.face_layout: {
			Intent intent = new Intent();
			intent.setClass(this, RecordVideoActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.in_from_left_normal,
					R.anim.out_to_right_normal);
			break;
		}

		case R.id.cell_phone_layout: {
			// The number is handed to Jabberhelper first; when it reports JABBER_NONE,
			// forceForeground is called and the tel: URI is opened from the top activity in
			// AppManager.
			String strPhone = "tel:010-55501234";
			int nType = Jabberhelper.getInstance().dialNumberType(strPhone);
			if (nType == Jabberhelper.JABBER_NONE) {
				LockController.forceForeground();
				Intent intent = new Intent("android.intent.action.VIEW",
						Uri.parse(strPhone));
				AppManager.create().topActivity().startActivity(intent);
			}
			break;
		}
		}
	}

	/**
	 * The back key is consumed by returning true after switching to RecordVideoActivity; other
	 * keys go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setClass(this, RecordVideoActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.in_from_left_normal,
					R.anim.out_to_right_normal);
		} else
			result = super.onKeyDown(keyCode, event);

		return result;
	}
}
