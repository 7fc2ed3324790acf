/*
 * Submits a new static code for a phone through VDunAPI.resetMePinCode and reports the outcome to
 * a Callback supplied by the caller. sendStaticConfirm stores the code and callback in fields, and
 * the asynchronous response handler reads them later, so a second call before the reply overwrites
 * them. When the server answers with one of three listed status codes, an isExpired flag is set.
 * The next sendStaticConfirm then first fetches a fresh access token from VDunAuthSession and only
 * then resends.
 */
package com.sina.merp.view.fragment.bind;

import android.content.Context;
import android.text.TextUtils;

import com.sina.vdun.internal.bean.BindInfo;
import com.sina.vdun.internal.bean.NetInfo;
import com.sina.vdun.internal.bean.SeedInfo;
import com.sina.vdun.internal.net.ResponseHandler;
import com.sina.vdun.internal.net.VDunAPI;
import com.sina.vdun.internal.session.VDunAuthSession;
import com.sina.vdun.internal.utils.ToastUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class MeResetStaticCode {

	private Context context; 
	
	private String token;
	
	private boolean isExpired;

	private String phone;
	
	private String code;
	
	private MeResetStaticCode.Callback callback;
	
	public MeResetStaticCode(Context context, String token, String phone) {
		super();
		this.context = context;
		this.token = token;
		this.phone = phone;
	}
	
	/**
	 * The code and callback are kept in fields because the response handler runs later and reads
	 * them from there. A flag set by an earlier reply decides whether a new token is fetched
	 * before sending.
	 */
	public void sendStaticConfirm(String code, Callback callback) {
		this.callback = callback;
		this.code = code;
		if(isExpired) {
			requestGetTokenAndSend();
		} else {
			resetMeCheckStaticCode(); 
		}
	}
	
	private void resetMeCheckStaticCode() {
		// Sends the phone, code and current token. The reply body is parsed as JSON into a
		// NetInfo, and its status picks one of the branches below.
		VDunAPI.getInstance(context).resetMePinCode(phone, code, token, new ResponseHandler(context) {

			@Override
			public void onStart() {

			}

			@Override
			public void onFinish() {

			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] bytes) {
				final String res = new String(bytes);
				try {
					NetInfo info= NetInfo.create(new JSONObject(res));
					// Status 0 clears the expired flag, saves the code through BindInfo.keepPin
					// and reports success. Any status without its own branch only shows the
					// server's message.
					if(info.status == 0) {
						isExpired = false;
						BindInfo.keepPin(context, code);
						callback.call();
					} else if(info.status==10801 || info.status==10901 || info.status==10802){
						// This only marks the flag and does not retry, so the user must submit
						// again before the token is refreshed.
						isExpired = true;
						ToastUtils.show(context, "token过期，请杀掉进程重启再试");
					}else if(info.status==10701){
						ToastUtils.show(context, "绑定超时，请重新开始");
						callback.callRestart();
					} else {
						ToastUtils.show(context, info.msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		});
	}
	
	private void requestGetTokenAndSend() {
    	VDunAuthSession.getInstance(context).getAuthAccessToken(context, new VDunAuthSession.RefreshTokenHandler() {
			
			@Override
			public void onSuccess() {
				// Replaces the stored token with the refreshed one before resending, so
				// resetMeCheckStaticCode sends the new value.
				token = VDunAuthSession.getInstance(context).getAccessToken().getAccessToken();
				resetMeCheckStaticCode();
			}
			
			@Override
			public void onFailure() {
				
			}
		});
	}
	
	private void requestCheckAlive() {
		VDunAPI.getInstance(context).checkAlive("", new ResponseHandler(context) {

			@Override
			public void onStart() {

			}

			@Override
			public void onFinish() {

			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] bytes) {
				final String res = new String(bytes);
				try {
					NetInfo info= NetInfo.create(new JSONObject(res));
					if(info.status == 0) {
						if(!TextUtils.isEmpty(info.data)) {
							JSONObject j = new JSONObject(info.data);
							long serverTime = j.getLong("time");
							
							long localToServerMilliISecond = System.currentTimeMillis() - (serverTime * 1000);
							SeedInfo.updateSeedTime(localToServerMilliISecond, context);
							
							callback.call();
						} else {
							ToastUtils.show(context, info.msg);
						}
					} else {
						ToastUtils.show(context, info.msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		});
	}

	/**
	 * Receives the outcome: call on status 0, callRestart on status 10701.
	 */
	public abstract static class Callback {
		
		public abstract void call();
		
		public abstract void callRestart();
	}
	
}
