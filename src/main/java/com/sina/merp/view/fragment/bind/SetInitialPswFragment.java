/*
 * Screen where the user types a new static password twice. On OK it checks length, equality and
 * allowed characters, writes any error into error_tv, and otherwise hands the password to one of
 * three VDunController calls. Which call is used depends on whether a "new" argument was passed
 * and on whether a BindActivity is open. Back navigation shows ForgetPinMainFragment through
 * whichever host activity is on top.
 */
package com.sina.merp.view.fragment.bind;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sina.merp.AppManager;
import com.sina.merp.R;
import com.sina.merp.sub_activity.BindActivity;
import com.sina.merp.sub_activity.SimpleBackActivity;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.view.fragment.TitleBarFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.kymjs.kjframe.ui.BindView;

public class SetInitialPswFragment extends TitleBarFragment {

	@BindView(id = R.id.initial_static_edit, click = true)
	private EditText mEdit;
	@BindView(id = R.id.initial_static_confirm, click = true)
	private EditText mConfirmEdit;
	@BindView(id = R.id.initial_static_btn_ok, click = true)
	private Button mBtn;
	@BindView(id = R.id.error_text)
	private TextView error_tv;
	
	private String newStaff;
	/**
	 * True by default and false when the fragment was opened with a "new" argument. It decides the
	 * routing in widgetClick.
	 */
	private boolean flag = true;

	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

		View view = View.inflate(getActivity(), R.layout.bind_set_initial_psw,
				null);
		
		return view;
	}
	// 标题处理
	@Override
	protected void setActionBarRes(ActionBarRes actionBarRes) {
		actionBarRes.title = "设置静态密码";
		actionBarRes.backImageId = R.mipmap.lt_button_back;
	}
	
	@Override
    public void onBackClick() {
		super.onBackClick();
		// super.onBackClick runs first, then the forget-PIN main screen replaces this one.
		changeFragment(new ForgetPinMainFragment());
    }

	@Override
	protected void initData() {
		VDunController.showTextSoftInput(mEdit);
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			// Only the presence of the argument matters: any non-null "new" string clears flag.
			String newStaff = bundle.getString("new");
			if (newStaff != null) {
				flag = false;
			}
		}
	}

	@Override
	protected void initWidget(View parentView) {
		super.initWidget(parentView);

	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		case R.id.initial_static_btn_ok:
			String newCode = mEdit.getText().toString();
			String confirmCode = mConfirmEdit.getText().toString();
			// The length must be 6 to 22 characters inclusive. For example, 5 or 23 characters
			// fall through to the generic error message at the end.
			if (newCode != null && newCode.length() >= 6
					&& newCode.length() <= 22
					&& confirmCode != null) {
				if (!newCode.equals(confirmCode))
					error_tv.setText("两次设置密码不匹配");
				else {
					// Accepts one or more ASCII letters, digits or CJK ideographs in the range
					// U+4E00 to U+9FA5. For example, "abc123" passes and "abc_123" fails.
					String regex = "^[a-zA-Z0-9\u4E00-\u9FA5]+$";
					Pattern pattern = Pattern.compile(regex);
					Matcher match = pattern.matcher(confirmCode);
					boolean b = match.matches();

					if (b) {
						Activity aty = null;
						error_tv.setText("");
						// With flag true, an open BindActivity means resetStatic is used, and
						// otherwise resetMeStatic. With flag false, confirmStatic is used.
						if (flag) {
							aty = AppManager.create().findActivity(BindActivity.class);
							if (aty != null)
								VDunController.resetStatic(newCode);
									
							else
								VDunController.resetMeStatic(newCode);
						} else {
							VDunController.confirmStatic(newCode);
						}
					} else {
						error_tv.setText("密码不能包含特殊字符，请使用字母数字混合形式");
					}
				}
			} else
				error_tv.setText("设置密码输入不合法");
			break;

		default:
			break;
		}
	}

	/**
	 * Passes the new fragment to the top activity. If that activity is neither a BindActivity nor
	 * a SimpleBackActivity, nothing happens.
	 */
	private static void changeFragment(TitleBarFragment chgFragment) {
		Activity aty = null;
		aty = AppManager.create().topActivity();
		if (aty instanceof BindActivity) {
			((BindActivity) aty).changeFragment(chgFragment);
		} else if (aty instanceof SimpleBackActivity) {
			((SimpleBackActivity) aty).changeFragment(chgFragment);
		}
	}

}
