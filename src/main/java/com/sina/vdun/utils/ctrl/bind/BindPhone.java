/*
 * Starts phone binding: sendPhone records the phone and callback, refreshes the access token, and
 * with that token asks the server to send a binding SMS code. The reply goes back through
 * Callback: call with token, phone and the is_vp flag on status 0, or errorCall with the status
 * and an alert text otherwise.
 */
package com.sina.vdun.utils.ctrl.bind;

import android.content.Context;
import android.util.Log;

import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.vdun.internal.bean.NetInfo;
import com.sina.vdun.internal.net.ResponseHandler;
import com.sina.vdun.internal.net.VDunAPI;
import com.sina.vdun.internal.session.VDunAuthSession;

import org.apache.http.Header;
import org.json.JSONObject;

public class BindPhone {

	private Context context;

	private Callback callback;

	private String phone;

	private String token;
	
	private String alertText;

	public BindPhone(Context context) {
		this.context = context;
	}

	public void sendPhone(String phone, Callback callback) {
		this.phone = phone;
		this.callback = callback;
		Log.i("info", "phone="+phone);
		// The token is refreshed on every call. If the refresh fails, neither callback method
		// runs; the waiting view is dismissed (message 6).
		VDunAuthSession.getInstance(context).getAuthAccessToken(context,
				new VDunAuthSession.RefreshTokenHandler() {
					@Override
					public void onSuccess() {
						// Kept in the field so both callback methods hand this token back for the
						// next binding step.
						token = VDunAuthSession.getInstance(context)
								.getAccessToken().getAccessToken();
						requestSendSmsCode();
					}

					@Override
					public void onFailure() {
						CommonUtils.saveIp("getAuthAccessToken");
						ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_GONE).sendToTarget();
						Log.i("info", "failure");
					}
				});
	}

	/**
	 * 发送短信码，根据token，手机号绑定
	 */
	private void requestSendSmsCode() {
		VDunAPI.getInstance(context).sendMsgForBind(phone, token,
				new ResponseHandler(context) {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String res = new String(responseBody);
						// Dismissed before parsing, so the blocking view is hidden even if the
						// reply cannot be read.
						ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_GONE)
								.sendToTarget();
						try {
							JSONObject jo = new JSONObject(res);
							NetInfo info = NetInfo.create(jo);
							if (info.status == 0) {
								// "data" is itself a JSON string; if it is missing, optString
								// yields "" and the JSONObject constructor throws, ending in the
								// catch with no callback.
								String data = jo.optString("data");
								String is_vp = new JSONObject(data).optString("is_vp");
								callback.call(token, phone,is_vp);
							} else {
								// Status 1 maps to a fixed SMS rate-limit text, 10801 to a request
								// to set the phone clock to network time, other codes to the
								// server message.
								if (info.status == 1) {
									alertText = "短信下发的频次超限！";
								} else if(info.status == 10801) {
									alertText ="请调整手机时间为网络上的时间！";
								} else {
									alertText = info.msg;
								}
								callback.errorCall(token, phone,info.status, alertText); 
							}
						} catch (Exception e) {
							// A parse error reaches neither callback method.
							e.printStackTrace();
						}
					}

					@Override
					public void onFinish() {

					}
				});
	}

	public static abstract class Callback {
		public abstract void call(String token, String phone,String is_vp);
		public abstract void errorCall(String token, String phone,int status,
				String alertText);
	}

}
