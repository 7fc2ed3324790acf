/*
 * Confirms the mail verification code during binding. sendMailConfirm stores the code and
 * callback, then calls checkMailCode with the phone and token from the constructor. Status 0 with
 * data type 1 leads to callCheckStatic, any other type (absent counts as 0) to callSetStatic, and
 * status 10701 leads to callRestart. After status 10801, 10901 or 10802, the next sendMailConfirm
 * first fetches a fresh access token, stores it, and then repeats the check.
 */
package com.sina.vdun.utils.ctrl.bind;

import android.content.Context;
import android.text.TextUtils;

import com.sina.vdun.internal.bean.NetInfo;
import com.sina.vdun.internal.net.ResponseHandler;
import com.sina.vdun.internal.net.VDunAPI;
import com.sina.vdun.internal.session.VDunAuthSession;
import com.sina.vdun.internal.utils.ToastUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class BindConfirmMailCode {
	private Context context;
	private String token;
	private String phone;
	private String code;
	/**
	 * This is an instance field, so an expiry only changes later calls on this same object.
	 */
	private boolean isExpired;
	private Callback callback;

	public BindConfirmMailCode(Context context, String token, String phone) {
		this.context = context;
		this.token = token;
		this.phone = phone;
	}

	public abstract static class Callback {
		public abstract void callCheckStatic(String token);

		public abstract void callSetStatic(String token);

		public abstract void callRestart();
	}

	public void sendMailConfirm(String code, Callback callback) {
		this.callback = callback;
		this.code = code;
		if (isExpired) {
			requestGetTokenAndSend();
		} else {
			requestCheckMailCode();
		}
	}

	private void requestCheckMailCode() {
		VDunAPI.getInstance(context).checkMailCode(phone, code,
				token, new ResponseHandler(context) {
					@Override
					public void onStart() {
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String res = new String(responseBody);
						try {
							NetInfo info = NetInfo.create(new JSONObject(res));
							if (info.status == 0) {
								isExpired = false;
								if (!TextUtils.isEmpty(info.data)) {
									JSONObject jo = new JSONObject(info.data);
									int type = jo.optInt("type", 0);
									if (type == 1) {
										callback.callCheckStatic(token);
									} else {
										callback.callSetStatic(token);
									}
								} else {
									// Status 0 without data only shows info.msg. No callback runs
									// here, nor for the expiry and other error statuses, nor when
									// parsing throws.
									ToastUtils.show(context, info.msg);
								}
							} else if (info.status == 10801
									|| info.status == 10901
									|| info.status == 10802) {
								isExpired = true;
								ToastUtils.show(context, "token过期，请杀掉进程重启再试");
							} else if (info.status == 10701) {
								ToastUtils.show(context, "绑定超时，请重新开始");
								callback.callRestart();
							} else {
								ToastUtils.show(context, info.msg);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFinish() {
					}
				});
	}

	private void requestGetTokenAndSend() {
		VDunAuthSession.getInstance(context).getAuthAccessToken(context,
				new VDunAuthSession.RefreshTokenHandler() {
					@Override
					public void onSuccess() {
						// A failed refresh leaves token and isExpired unchanged and runs no
						// callback, so the next sendMailConfirm tries the refresh again.
						BindConfirmMailCode.this.token = VDunAuthSession
								.getInstance(context).getAccessToken()
								.getAccessToken();
						requestCheckMailCode();
					}

					@Override
					public void onFailure() {

					}
				});
	}

}
