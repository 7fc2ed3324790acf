/*
 * Keeps one process-wide session built from the access token stored on the device, and fetches a
 * fresh token from the VDun API on request. getInstance must run first: it stores the application
 * context in the shared static mContext and builds the singleton, which getSession then returns.
 * getAuthAccessToken parses the server reply and rejects tokens that expire within five minutes of
 * the local clock. It stores accepted tokens in memory and through TokenInfo, then reports the
 * outcome to the caller's RefreshTokenHandler. Failures show a toast whose text showErrmsg
 * chooses.
 */
package com.sina.vdun.internal.session;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.sina.merp.MerpApplication;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.utils.NetworkUtil;
import com.sina.merp.view.widget.web.logical.NetworkChecker;
import com.sina.vdun.internal.bean.AccessToken;
import com.sina.vdun.internal.bean.NetInfo;
import com.sina.vdun.internal.bean.TokenInfo;
import com.sina.vdun.internal.net.ResponseHandler;
import com.sina.vdun.internal.net.VDunAPI;
import com.sina.vdun.internal.utils.Logger;
import com.sina.vdun.internal.utils.ToastUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class VDunAuthSession extends AbstractSession {
	private static final String TAG = VDunAuthSession.class.getSimpleName();
	/**
	 * Created lazily by getInstance and null until then; getSession returns this field as it is.
	 */
	private static VDunAuthSession session;
	private RefreshTokenHandler handler;

	public interface RefreshTokenHandler {
		void onSuccess();

		void onFailure();
	}

	public VDunAuthSession() {
		super();
	}

	public VDunAuthSession(AccessToken accessToken) {
		super(accessToken);
	}

	/**
	 * 获取VDunAuthSession实例
	 */
	public static VDunAuthSession getInstance(Context ctx) {
		// Runs on every call, even when the singleton already exists, so the latest context is the
		// one later toasts and token storage use.
		mContext = ctx.getApplicationContext();

		if (session == null) {
			session = buildSession(ctx);
		}
		return session;
	}

	/**
	 * 获取VDunAuthSession实例，必须在getInstance(Context ctx)之后使用
	 */
	public static VDunAuthSession getSession() {
		return session;
	}

	/**
	 * 本地有有效的accessToken时用它创建session，否则创建一个空的session
	 */
	private static VDunAuthSession buildSession(Context ctx) {
		VDunAuthSession session;
		AccessToken accessToken = TokenInfo.readAccessToken(ctx);
		// All three checks must pass. A stored token that is empty or no longer valid is ignored
		// here, not deleted.
		if (accessToken != null
				&& !TextUtils.isEmpty(accessToken.getAccessToken())
				&& accessToken.isSessionValid()) {
			session = new VDunAuthSession(accessToken);
		} else {
			session = new VDunAuthSession();
		}
		return session;
	}

	/**
	 * 获取VDun token
	 */
	public void getAuthAccessToken(Context context,
			final RefreshTokenHandler handler) {
		// The callbacks notify the handler passed to this call; the field keeps the latest one.
		this.handler = handler;
		VDunAPI.getInstance(context).getToken(
				new ResponseHandler(context) {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Decoded with the platform default charset.
						final String res = new String(responseBody);						
						Log.i("info", "VDunAPIres length=" + res.length());
						try {
							JSONObject jo = new JSONObject(res);
							NetInfo info = NetInfo
									.create(jo);
							// Only status 0 with non-empty data counts as success. Any other
							// status or empty data goes to the else branch, which shows the
							// server's msg when it has one.
							if (info.status == 0 && !TextUtils.isEmpty(info.data)) {
								if (!TextUtils.isEmpty(info.data)) {
									JSONObject data = new JSONObject(info.data);
									String mAccesstoken = data
											.getString("token");
									// The expiry arrives as a string of seconds; a non-numeric
									// value throws and lands in the catch below.
									long expired = Long.parseLong(data
											.getString("expired"));
										/**
										 * 300秒是token时间误差，防止本地时间数过去
										 * expired 为秒
										 */								
										long t = (System.currentTimeMillis() + 300000) / 1000;
										// With a local time of 1,000,000,000 ms, t is 1,000,300 s,
										// so a token expiring at 1,000,299 s is refused and the
										// user is asked to correct the phone clock.
										if (expired < t) {
											Toast.makeText(AbstractSession.mContext,
													"请调整手机时间为网络上的时间！",
													Toast.LENGTH_LONG).show();
											handler.onFailure();
										} else {
											Logger.d(TAG, "token received, expired-->" + expired);
											AccessToken token = new AccessToken(
													mAccesstoken, expired);
											// The token returned by getAccessToken is replaced
											// before the handler hears of success, so onSuccess
											// can read the new token at once.
											accessToken = token;
											TokenInfo.writeAccessToken(AbstractSession.mContext,
													token);
											handler.onSuccess();
										}
									}
								} else {
									showErrmsg(info.msg);
									handler.onFailure();
								}
						} catch (Exception e) {
							e.printStackTrace();
							showErrmsg(null);
							handler.onFailure();
						}

					}

					@Override
					public void onFailure(int responseCode, Header[] header,
							byte[] response, Throwable throwable) {
						Log.i("info", "fail=" + responseCode + ":" + response);
						showErrmsg(null);
						handler.onFailure();
					}
				});
	}

	/**
	 * 获取这次请求使用的accessToken、expired等
	 */
	@Override
	public AccessToken getAccessToken() {
		return accessToken;
	}

	/**
	 * The message starts from the network state: no connection, connected but not on Wi-Fi, or on
	 * Wi-Fi (suggesting a switch to mobile data). A non-empty msg from the server overrides it.
	 * The no-connection text must match the string ToastUtils.show compares against.
	 */
	protected void showErrmsg(String msg) {
		CommonUtils.saveIp("getAccessToken");
		String message = null;
		if (!NetworkChecker.isNetworkAvaliable()) {
			message = "操作失败,请检查网络连接";	
		} else {
			Log.i("info", "getAccessToken" + msg);
			if (!NetworkUtil.isWifi(MerpApplication.getContext())) {
				message = "网络异常,请稍后再试";				
			} else {
				message = "网络异常,请尝试切换4g/3g网络重试";				
			}
		}
		if(!TextUtils.isEmpty(msg)){
			message = msg;
		}
		ToastUtils.show(mContext, message);
	}

	@Override
	public void unlink() {
		super.unlink();
	}

	@Override
	public String getAPIServer() {
		return null;
	}
}
