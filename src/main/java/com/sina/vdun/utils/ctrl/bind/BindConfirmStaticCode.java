/*
 * Checks a PIN entered during phone binding with the server and, on success, stores the returned
 * bind data and seed, then runs a liveness check before reporting completion. sendStaticConfirm
 * saves the PIN and callback, then either checks the PIN at once or, if an earlier reply marked
 * the token expired, first fetches a new access token. A successful check decrypts the payload
 * with a NetSeedEncrypt keyed by the current token, saves pin, bind info, seed and the clock
 * offset, then calls requestCheckAlive, which saves user details and invokes Callback.call.
 * Failures reach the view as PHONE_CHECK_STATIC_VIEW messages or toasts.
 */
package com.sina.vdun.utils.ctrl.bind;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.sina.merp.MerpApplication;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.vdun.internal.bean.BindInfo;
import com.sina.vdun.internal.bean.NetInfo;
import com.sina.vdun.internal.bean.SeedInfo;
import com.sina.vdun.internal.net.ResponseHandler;
import com.sina.vdun.internal.net.VDunAPI;
import com.sina.vdun.internal.session.VDunAuthSession;
import com.sina.vdun.internal.utils.ToastUtils;
import com.sina.vdun.utils.encry.NetSeedEncrypt;

import org.apache.http.Header;
import org.json.JSONObject;

public class BindConfirmStaticCode {

	private Context context;

	private Callback callback;

	private String token;
	
	private String phone;

	private String code;
	
	/**
	 * Set by statuses 10801, 10901 and 10802 and cleared by status 0; while true, the next
	 * sendStaticConfirm refreshes the token before checking.
	 */
	private boolean isExpired;

	public BindConfirmStaticCode(Context context, String token, String phone) {
		this.context = context;
		this.token = token;
		this.phone = phone;
	}

	/**
	 * The callback field is replaced on each call, so replies to an earlier request still in
	 * flight report to the newest callback.
	 */
	public void sendStaticConfirm(String pinCode, Callback callback) {
		this.callback = callback;
		code = pinCode;
		if (isExpired)
			requestGetTokenAndSend();
		else
			requestCheckStaticCode();
	}

	private void requestCheckStaticCode() {
		VDunAPI.getInstance(context).checkPinCode(phone, code, token,
				new ResponseHandler(context) {
					private String errorMsg;

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String res = new String(responseBody);
						try {
							// The blocking view is dismissed before parsing, so it is hidden even
							// when parsing later throws.
							ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_GONE)
									.sendToTarget();
							NetInfo info = NetInfo.create(new JSONObject(res));
							if (info.status == 0) {
								isExpired = false;
								if (!TextUtils.isEmpty(info.data)) {
									BindInfo.keepPin(context, code);
									NetSeedEncrypt dec = new NetSeedEncrypt(
											token);
									JSONObject jo = new JSONObject(info.data);
									String fdata = jo.getString("fdata");
									long serverTime = jo.getLong("t");
									// "t" is in seconds and the offset in milliseconds: a local
									// clock of 50,000 ms and t = 45 give an offset of 5,000 ms.
									long timeOffset = System.currentTimeMillis()
											- serverTime * 1000;
									SeedInfo.updateSeedTime(timeOffset, context);
									String fpin = jo.optString("pin", "");
									// A non-empty server pin overwrites the PIN saved above only
									// when getIsVp returns "1"; it is decrypted with the same
									// token-keyed decryptor.
									if (!fpin
											.equals("")
											&& CommonUtils
													.getIsVp(MerpApplication
															.getContext())
													.equals("1")) {
										fpin = dec.getDecString(fpin);
										BindInfo.keepPin(MerpApplication
												.getContext(), fpin);
									}
									// fdata passes through getDecString and then getDesString; the
									// result is the JSON for SeedInfo, with "vsn" copied in from
									// the outer object.
									fdata = dec.getDecString(fdata);
									String data = dec.getDesString(fdata);
									BindInfo bindinfo = BindInfo.sCreate(jo);
									BindInfo.keepBindInfo(bindinfo, context);
									String vsn = jo.getString("vsn");
									SeedInfo seed = SeedInfo
											.create(new JSONObject(data).put(
													"vsn", vsn));
									SeedInfo.keepSeedInfo(seed, context);
									// The liveness check starts only after all data is stored, so
									// Callback.call never runs before persistence.
									requestCheckAlive();
								} else {
									Message message = new Message();
									Bundle data = new Bundle();
									data.putString("msg", info.msg);
									message.setData(data);
									message.what = ViewHandler.PHONE_CHECK_STATIC_VIEW;
									ViewHandler.getInstance()
											.sendMessage(message);
								}
							} else {
								CommonUtils.saveIp("checkPinCode");
								// 10701 also calls callRestart before the message is posted; any
								// other status shows the server's own message.
								switch (info.status) {
								case 10801:
								case 10901:
								case 10802:
									isExpired = true;
									errorMsg = "token过期，请杀掉进程重启再试";
									break;
								case 10701:
									errorMsg = "绑定超时，请重新开始";
									callback.callRestart();
									break;
								default:
									errorMsg = info.msg;
									break;
								}

								Message message = new Message();
								Bundle data = new Bundle();
								data.putString("msg", errorMsg);
								message.setData(data);
								message.what = ViewHandler.PHONE_CHECK_STATIC_VIEW;
								ViewHandler.getInstance()
										.sendMessage(message);
							}
						} catch (Exception e) {
							// Any parse or decrypt failure only records the IP and prints the
							// trace; no view message or callback follows.
							CommonUtils.saveIp("checkPinCode");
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
						// The new token replaces the field, so both the check request and the
						// decryptor built from it use the refreshed value; isExpired stays set
						// until a check succeeds.
						token = VDunAuthSession.getInstance(context)
								.getAccessToken().getAccessToken();
						requestCheckStaticCode();
					}

					@Override
					public void onFailure() {
						// On failure only the IP is recorded; the view and callback are not
						// notified.
						CommonUtils.saveIp("getAuthAccessToken");
					}
				});
	}
	
	private void requestCheckAlive(){
		VDunAPI.getInstance(context).checkAlive("", new ResponseHandler(context) {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String res = new String(responseBody);
				try{
					NetInfo info = NetInfo.create(new JSONObject(res));
					if (info.status == 0) {
						if (!TextUtils.isEmpty(info.data)) {
							JSONObject jo = new JSONObject(info.data);
							String userId = jo.optString("eno");
							CommonUtils.setShareNumId(MerpApplication.getContext(), userId);
							String vuser = jo.optString("vuser");
							CommonUtils.setShareEmail(MerpApplication.getContext(),vuser);
							// "time" is in seconds, converted to the same millisecond offset as in
							// the PIN check; Callback.call runs only on status 0 with non-empty
							// data.
							long serverTime = jo.getLong("time");
							long timeOffset = System.currentTimeMillis() - serverTime * 1000;
							SeedInfo.updateSeedTime(timeOffset, context);
							callback.call();
						} else {
							ToastUtils.show(context, info.msg);
						}
					} else {
						ToastUtils.show(context, info.msg);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onFinish() {
				
			}
			
		});
	}

	/**
	 * call marks completion of both requests; callRestart is invoked when the PIN check returns
	 * status 10701.
	 */
	public static abstract class Callback {
		public abstract void call();
		
		public abstract void callRestart();
	}

}
