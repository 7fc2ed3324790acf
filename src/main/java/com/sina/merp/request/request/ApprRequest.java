/*
 * Fetches the pending-approval count from the server and passes it to the view handler.
 * doSendRequest signs the username, version, mobile type and a timestamp five minutes ahead, then
 * encrypts them with a cipher keyed by the access token. It posts them with a device-derived k and
 * a request id. The reply's total is parsed on the top activity's UI thread and sent as a
 * CHANGE_APPR_NUM message. The service lifecycle methods do no work.
 */
package com.sina.merp.request.request;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.data.DataController;
import com.sina.merp.helper.ConfigHelper;
import com.sina.merp.okhttp.OkHttpUtils;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.vdun.internal.session.VDunAuthSession;
import com.sina.vdun.internal.utils.Utils;
import com.sina.vdun.utils.encry.MD5;
import com.sina.vdun.utils.encry.NetSeedEncrypt;

import java.io.IOException;
import java.util.TreeMap;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ApprRequest extends Service implements Runnable {
	
	/**
	 * Last total read from the server; shared across calls and updated only after a successful
	 * parse.
	 */
	private static int nums = 0;
	
	public static void startService(Context context) {
		Intent intent = new Intent(context, ApprRequest.class);
		context.startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		init();
		super.onCreate();
	}
	
	private void init() {
	}

	@Override
	public void run() {
	}

	public static void doSendRequest(final Context context) {

		final TreeMap<String, String> params = new TreeMap<String, String>();
		final TreeMap<String, String> postParams = new TreeMap<>();


		params.put("username", VDunController.getEmail(context));
		String token;
		try {
			// If the session has no token or throws, the token saved in preferences is used, or an
			// empty string if none was saved.
			token = VDunAuthSession.getInstance(context).getAccessToken().getAccessToken();
		} catch (Exception e) {
			token = getTokenFromFile();
			e.printStackTrace();
		}

		final String k = MD5.hexdigest(Utils.getDeviceId(context));
		// Seconds since the epoch, five minutes ahead: 1,700,000,000,000 ms plus 300,000 ms gives
		// 1,700,000,300.
		long time = (System.currentTimeMillis() + 5 * 60 * 1000) / 1000;
		String t = String.valueOf(time);
		params.put("version", DataController.getCurrentVersion()+"/"+DataController.getCurrentVersionCode());
		params.put("mobile_type", "android");
		//add time
		params.put("t", t);

		NetSeedEncrypt enc = new NetSeedEncrypt(token);
		String strPara = "";
		JSONObject jsonParams = null;
		try {
			jsonParams = new JSONObject();

			// TreeMap gives keys in sorted order, so the signed string lists mobile_type, t,
			// username and version, joined by &.
			for (String key : params.keySet()
					) {
				String value = params.get(key);
				jsonParams.put(key, value);
				strPara += (strPara.equals("") ? "" : "&") + key + "=" + value;

			}

			String sign = enc.getSign(strPara);
			jsonParams.put("sign", sign);
			jsonParams.put("k", k);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String jsonStr = jsonParams.toString();
		String data = enc.getEncString(jsonStr);
		String envMethod = ConfigHelper.convertMethod("merp/get_notice");
		String url = "https://vpn.corp.example/staffvdun/" + envMethod;

		Log.i("info", "url=" + url);
		// add post params
		postParams.put("data", data);
		postParams.put("k", k);
		postParams.put("RequestId", CommonUtils.getShareRequestIdInfo(MerpApplication.getContext()));
		Log.i("info", "okHttpUrl=" + url);
		OkHttpUtils.doPost(url, postParams, new okhttp3.Callback() {
			@Override
			public void onFailure(okhttp3.Call call, IOException e) {

			}

			@Override
			public void onResponse(okhttp3.Call call, Response response) throws IOException {

				// The body is read on the network callback thread. The UI work is posted to the
				// top activity, and if no activity is on top the result is dropped.
				final String res = response.body().string();
				Activity aty = AppManager.create().topActivity();

				if (null != aty) {
					aty.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								JSONObject object2 = new JSONObject(res);

								try {
									String info = object2.optString("data");
									JSONObject infoObj = new JSONObject(info);
									int total = infoObj.getInt("total");
									// A missing or malformed data object returns early, so no
									// message is sent and nums keeps its old value.
									nums = total;
								} catch (JSONException e) {
									e.printStackTrace();
									return;
								}

								Bundle bundle = new Bundle();
								bundle.putInt("total", nums);
								//将数据放到Message当中
								Message msg = new Message();
								msg.setData(bundle);
								msg.what = ViewHandler.CHANGE_APPR_NUM;

								ViewHandler.getInstance().sendMessage(msg);

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}


			}
		});
	}

	protected static String getTokenFromFile() {
		SharedPreferences share = DataController.getSharedPreferences(MerpApplication.getContext());
		return share.getString("LAST_TOKEN", "");
	}

}
