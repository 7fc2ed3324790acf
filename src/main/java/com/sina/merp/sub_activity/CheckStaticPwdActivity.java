/*
 * Screen that makes the user re-enter either a mailbox password or a static password, chosen in
 * initWidget from a stored flag. Tapping OK checks the input length, shows a loading dialog and
 * passes the code to CheckController. Its callbacks only post a message to myHandler. The handler
 * then closes the dialog and either clears the stored changed flag and finishes, or shows an
 * error. initWidget has to run before any click or callback, because both read the mode it stores.
 */
package com.sina.merp.sub_activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.basicactivity.TitleBarActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.widget.dialog.NetLoadingDialog;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.vdun.internal.utils.ToastUtils;
import com.sina.vdun.utils.ctrl.CheckController;

import org.kymjs.kjframe.ui.BindView;

/**
 * 
 * 验证静态密码页面
 *
 */
public class CheckStaticPwdActivity extends TitleBarActivity {
	@BindView(id = R.id.static_edit)
	private EditText static_edit;
	
	@BindView(id = R.id.error_text)
	private TextView error_text;
	
	@BindView(id = R.id.titlebar_text_title, click = true)
	private TextView textTitle;
	
	@BindView(id = R.id.titlebar_img_back, click = true)
	private ImageView imgBack;
	
	@BindView(id = R.id.titlebar_img_menu, click = false)
	private ImageView imgMenu;
	
	@BindView(id = R.id.check_static_btn_ok, click = true)
	private Button static_btn;

	@BindView(id = R.id.forget_msg, click = true)
	private TextView forgetText;
	
	@BindView(id = R.id.error_text2, click = true)
	private TextView errorText2;	
	
	@BindView(id = R.id.error_text3, click = true)
	private TextView errorText3;
	
	@BindView(id = R.id.vprl, click = true)
	private RelativeLayout vprl;
	
	/**
	 * Mode flag read once in initWidget: "1" selects the mailbox-password wording and check, and
	 * any other value selects the static-password ones. Both widgetClick and the handler branch on
	 * it.
	 */
	private String is_vp;
	/**
	 * Held per instance of this activity. The handler dismisses the dialog this screen created
	 * last.
	 */
	private NetLoadingDialog netLoadingDialog;
	/**
	 * Message codes that the CheckController callbacks post to myHandler: success here, failure on
	 * the next line.
	 */
	private final int CHECKSUCCESS = 1;
	private final int CHECKKFAIELD = 2;
	/**
	 * Set by the first back press and cleared only by the second, which exits the app. Nothing
	 * else resets it, so any later back press counts as the second one.
	 */
	private boolean isOnKeyBacking = false;
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity. Results
	 * posted from the check callbacks are therefore handled on that thread, where views may be
	 * touched.
	 */
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CHECKSUCCESS:
				if (netLoadingDialog != null) {
					netLoadingDialog.dismiss();
				}
				// Stores "0" as the static-password-changed setting once the check succeeds.
				CommonUtils.setShareStaticPwdChanged(MerpApplication.getContext(), "0");
				ToastUtils.show(MerpApplication.getContext(), "验证成功");
				// Waits 500 ms before finishing so the success toast shows before the screen
				// slides out.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						finish();
						overridePendingTransition(0,R.anim.out_to_bottom_normal);
					}
				}, 500);
				break;
			case CHECKKFAIELD:
				if (netLoadingDialog != null) {
					netLoadingDialog.dismiss();
				}
				if (is_vp.equals("1")) {
					error_text.setText("邮箱密码错误");
				}else {
					error_text.setText("静态密码错误");
				}
				break;

			default:
				break;
			}
		}
		
	};
	
	@Override
	public void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_check_static_pwd);
	};

	@Override
	public void initWidget() {
		super.initWidget();
		imgBack.setVisibility(View.GONE);
		imgMenu.setVisibility(View.GONE);
		forgetText= (TextView)findViewById(R.id.forget_msg);
		is_vp = CommonUtils.getIsVp(MerpApplication.getContext());
		// For "1", the forget link is hidden and the contact block vprl with two underlined
		// numbers is shown. Otherwise the forget link itself dials a number when tapped.
		if (is_vp.equals("1")) {
			textTitle.setText("重新验证邮箱密码");
			static_edit.setHint("请输入邮箱密码");
			forgetText.setVisibility(View.GONE);
			errorText2.setText(Html.fromHtml("张&nbsp;&nbsp;&nbsp;&nbsp;三&nbsp;&nbsp;<u>138-0000-0001</u>"));
			errorText3.setText(Html.fromHtml("李小明&nbsp;&nbsp;<u>139-0000-0002</u>"));
			vprl.setVisibility(View.VISIBLE);
		}else {
			textTitle.setText("重新验证静态密码");
			static_edit.setHint("请输入静态密码");
			forgetText.setText(Html.fromHtml("忘记静态密码，请拨打<u>1234</u>处理"));
			forgetText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String tel = "tel:" + "010-55551234";
					// Calls forceForeground before the dial intent, then starts the intent from
					// the top activity that AppManager reports.
					LockController.forceForeground();
					Intent intent = new Intent("android.intent.action.VIEW",
							Uri.parse(tel));
					AppManager.create().topActivity().startActivity(intent);
				}
			});
		}
		
	}
	
	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		case R.id.check_static_btn_ok:
			// Empty input shows "enter password", and fewer than six characters shows a length
			// error. For example, "12345" has length 5 and stops here, so no request is sent.
			String code = static_edit.getText().toString();
			
			if (code.length() == 0) {
				error_text.setText("请输入密码");
				break;
			}else if( code.length() < 6) {
				error_text.setText("密码不能少于6位");
				break;
			}
			// A new dialog is built on each valid submit, and the field keeps only the latest one
			// for the handler to dismiss.
			NetLoadingDialog.Builder customBuilder = new NetLoadingDialog.Builder(this);
			netLoadingDialog = customBuilder.create();
			netLoadingDialog.show();
			
			// The two branches differ only in which CheckController method checks the code.
			if (is_vp.equals("1")) {//邮箱密码验证
				CheckController control = new CheckController(
						MerpApplication.getContext());
				control.checkVpStaticPwd(code, new CheckController.CheckStaticCallback() {
					
					@Override
					public void call() {
						myHandler.obtainMessage(CHECKSUCCESS).sendToTarget();
						
					}

					@Override
					public void callFailed() {
						myHandler.obtainMessage(CHECKKFAIELD).sendToTarget();
						
					}
				});
			}else {
				CheckController control = new CheckController(
						MerpApplication.getContext());
				control.checkStaticPwd(code, new CheckController.CheckStaticCallback() {
					
					@Override
					public void call() {
						myHandler.obtainMessage(CHECKSUCCESS).sendToTarget();
						
					}

					@Override
					public void callFailed() {
						myHandler.obtainMessage(CHECKKFAIELD).sendToTarget();
						
					}
				});
			}
			break;
		// error_text2 and error_text3 each dial a fixed number, using the same
		// forceForeground-then-top-activity steps as the forget link.
		case R.id.error_text2://拔打电话
			String tel2 = "tel:" + "13800000001";
			LockController.forceForeground();
			Intent intent2 = new Intent("android.intent.action.VIEW",
					Uri.parse(tel2));
			AppManager.create().topActivity().startActivity(intent2);
			break;
		case R.id.error_text3://拔打电话
			String tel3 = "tel:" + "13900000002";
			LockController.forceForeground();
			Intent intent3 = new Intent("android.intent.action.VIEW",
					Uri.parse(tel3));
			AppManager.create().topActivity().startActivity(intent3);
			break;

		default:
			break;
		}
	}
	
	/**
	 * 返回键双击退出APP
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a back press with repeat count 0 takes part in the exit logic. Repeats from a held
		// key and all other keys go to super. The first press arms the flag, shows the toast and
		// returns true to consume the event. The second press calls AppExit.
		boolean isDo = true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (isOnKeyBacking) {
				isOnKeyBacking = false;
				AppManager.create().AppExit(aty);
			} else {
				isOnKeyBacking = true;
				InputMethodManager imm = (InputMethodManager)MerpApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				View view = getCurrentFocus();
				// When a view has focus, the first press also hides the keyboard; it always shows
				// the toast, because it arms the exit.
				if (view != null) { //有焦点时先收起输入法
					  imm.hideSoftInputFromWindow
					  (view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				      }
				ToastUtils.show(this,"再按一次退出口袋");
				return isDo;
			}
		} else {
			isDo = super.onKeyDown(keyCode, event);
		}
		return isDo;
	}
}
