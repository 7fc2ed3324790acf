/*
 * Collects the phone number to bind and starts binding through VDunController.bindPhone. Two
 * inputs share the form: mEdit for the default prefix and countryEdit for a foreign area code.
 * Only one input is visible at a time, and the tapped text toggles which one that is. Errors are
 * written inline into errorText instead of a dialog.
 */
package com.sina.merp.view.fragment.bind;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sina.merp.R;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.view.fragment.TitleBarFragment;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.dialog.CustomAlertDialog;

import org.kymjs.kjframe.ui.BindView;

public class BindPhoneFragment extends TitleBarFragment {

	private CustomAlertDialog dialog;

	/**
	 * This static field outlives the fragment's view, which is why onDestroyView sets it back to
	 * null.
	 */
	@BindView(id = R.id.phone_btn_ok, click = true)
	public static Button mBtn;
	@BindView(id = R.id.phone_edit, click = true)
	private EditText mEdit;
	@BindView(id = R.id.country_phone_edit, click = true)
	private EditText countryEdit;
	@BindView(id = R.id.country_text, click = true)
	private TextView countryText;
	@BindView(id = R.id.china_text, click = true)
	private TextView chinaText;
	@BindView(id = R.id.error_text, click = false)
	private TextView errorText;
	private String phone;
	private String alertText;
	private String token;

	@Override
	protected View inflaterView(LayoutInflater arg0, ViewGroup arg1,
			Bundle arg2) {
		return View.inflate(getActivity(), R.layout.bind_phone, null);
	}

	@Override
	protected void setActionBarRes(ActionBarRes actionBarRes) {
		actionBarRes.title = getString(R.string.bind_title_text);
	}

	@Override
	protected void initData() {
		// The soft keyboard opens for the default-prefix input as soon as data init runs.
		VDunController.showTextSoftInput(mEdit);
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);

		switch (v.getId()) {

		case R.id.phone_btn_ok:
			// The number is read from whichever input is visible. Switching inputs clears the
			// hidden one, so old text is not sent.
			if (mEdit.getVisibility() == View.VISIBLE) {
				phone = mEdit.getText().toString();
			} else {
				phone = countryEdit.getText().toString();
			}
			// Only an empty entry is rejected here; the number's format is not checked before
			// bindPhone.
			if (phone.length() == 0) {
				alertDialog("请输入手机号码");
				return;
			}
			// The "请求中..." overlay is shown before the request starts; this fragment never hides
			// it.
			ViewHandler.getInstance()
					.obtainMessage(ViewHandler.BLOCK_VISIBLE, "请求中...")
					.sendToTarget();
			
			VDunController.bindPhone(phone);
			break;
		case R.id.country_text: // 选择国外区号
			// Switching to the foreign-code input also clears any error text shown for the other
			// input.
			countryEdit.setVisibility(View.VISIBLE);
			mEdit.setVisibility(View.GONE);
			mEdit.setText("");
			chinaText.setVisibility(View.VISIBLE);
			countryText.setVisibility(View.GONE);
			countryEdit.setFocusable(true);
			errorText.setText("");
			break;

		case R.id.china_text: // 中国有前缀
			countryEdit.setVisibility(View.GONE);
			countryEdit.setText("");
			mEdit.setVisibility(View.VISIBLE);
			chinaText.setVisibility(View.GONE);
			countryText.setVisibility(View.VISIBLE);
			mEdit.setFocusable(true);
			errorText.setText("");
			break;

		}

	}

	/**
	 * Despite its name, this writes the message into the inline error text and opens no dialog.
	 */
	public void alertDialog(String msg) {
		errorText.setText(msg);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mBtn = null;
	}
}
