/*
 * Confirms the SMS code during binding, reporting through Callback and ViewHandler messages. Send
 * and resend differ only in the repeat flag given to checkSmsCode. Status 0 passes the token and
 * the mail from data to call when type is 1, otherwise to callSetStatic. Any other status posts a
 * PHONE_CHECK_MESSAGE_VIEW message, and 10701 also calls callRestart. After 10801, 10901 or 10802,
 * the next send refreshes the access token, replaces the stored one and then rechecks.
 */
package com.sina.vdun.utils.ctrl.bind;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.vdun.internal.bean.NetInfo;
import com.sina.vdun.internal.net.ResponseHandler;
import com.sina.vdun.internal.net.VDunAPI;
import com.sina.vdun.internal.session.VDunAuthSession;

import org.apache.http.Header;
import org.json.JSONObject;

public class BindConfirmMsgCode {
	private Context context;
	private String token;
	private String phone;
	private String code;
	/** Static: each tap of the code screen builds a new instance, and the next one must see the expiry. */
	private static boolean isExpired;
	private Callback callback;

	public BindConfirmMsgCode(Context context, String token, String phone) {
		this.context = context;
		this.token = token;
		this.phone = phone;
	}

	public abstract static class Callback {
		public abstract void call(String token, String mail);

		public abstract void callSetStatic(String token, String mail);

		public abstract void callRestart();
	}

	public void sendPhoneConfirm(String code, Callback callback) {
		doSend(code, callback, false);
	}

	public void resendPhoneConfirm(String code, Callback callback) {
		doSend(code, callback, true);
	}

	private void doSend(String code, Callback callback, boolean isRepeat) {
		this.callback = callback;
		this.code = code;
		if (isExpired) {
			requestGetTokenAndSend();
		} else {
			requestCheckSmsCode(isRepeat);
		}
	}

	private void requestCheckSmsCode(boolean repeat) {
		VDunAPI.getInstance(context).checkSmsCode(phone, code,
				token, repeat, new ResponseHandler(context) {
					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String res = new String(responseBody);
						try {
							// Sent before parsing, so the block view is hidden even when the reply
							// cannot be parsed.
							ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_GONE).sendToTarget();
							NetInfo info = NetInfo.create(new JSONObject(res));
							if (info.status == 0) {
								isExpired = false;
								if (!TextUtils.isEmpty(info.data)) {
									JSONObject jo = new JSONObject(info.data);
									// The null fallback means a reply without mail passes null to
									// either callback.
									String mail = jo.optString("mail", null);
									int type = jo.optInt("type", 0);
									if (type == 1) {
										callback.call(token, mail);
									} else {
										callback.callSetStatic(token, mail);
									}
								} else {
									Message message = new Message();
									Bundle data = new Bundle();
									data.putString("msg", info.msg);
									message.setData(data);
									message.what = ViewHandler.PHONE_CHECK_MESSAGE_VIEW;
									ViewHandler.getInstance().sendMessage(message);
								}
							} else {
								// Every nonzero status records the call name before a message is
								// chosen. For 10701, callRestart runs before the message is
								// posted.
								CommonUtils.saveIp("checkSmsCode");	
								String errorMsg = "";
								if (info.status == 10801
										|| info.status == 10901
										|| info.status == 10802) {
									isExpired = true;
									errorMsg = "会话过期，请重试";
								} else if (info.status == 10701) {
									errorMsg = "绑定超时，请重新开始";
									callback.callRestart();
								} else {
									errorMsg = info.msg;
								}
								Message message = new Message();
								Bundle data = new Bundle();
								data.putString("msg", errorMsg);
								message.setData(data);
								message.what = ViewHandler.PHONE_CHECK_MESSAGE_VIEW;
								ViewHandler.getInstance().sendMessage(message);
							}
						} catch (Exception e) {
							CommonUtils.saveIp("checkSmsCode");	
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
						BindConfirmMsgCode.this.token = VDunAuthSession
								.getInstance(context).getAccessToken()
								.getAccessToken();
						// The retry after a refresh always passes repeat as false, whether send or
						// resend started it.
						requestCheckSmsCode(false);
					}

					@Override
					public void onFailure() {
						//记录请求接口后台异常头信息
						CommonUtils.saveIp("getAuthAccessToken");	
					}
				});
	}

}
