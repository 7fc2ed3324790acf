/*
 * Registers with the push platform and uploads this device's push id (gdid) to the server.
 * saveGdid stores a new id under a pending key and tries to upload it at once. resetGdid reads
 * that pending id back and submits it again. refreshGdidToServer sends only for a bound user and a
 * non-empty id. It records the id as last sent only in the success callback, so a failed upload is
 * retried on the next call.
 */
package com.sina.merp.sub_activity.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sina.merp.MerpApplication;
import com.sina.merp.data.DataController;
import com.sina.merp.helper.PhoneStatHelper;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;
import com.sina.push.PushManager;
import com.sina.push.datacenter.Const;
import com.sina.push.utils.PushUtils;
import com.sina.vdun.internal.bean.BindInfo;

import java.util.TreeMap;

/**
 * 消息推送的Controller
 * 
 * 负责处理新浪推送平台消息推送的注册, 以及其他活动的操作.
 * 
 * 
 */
public class NotificationController {

	/**
	 * Set only by init.
	 */
	private static PushManager manager;

	/**
	 * Holds the id the server last accepted, written only in the success callback.
	 */
	private static final String LAST_GDID = "WEIBO_PUSH_LAST_GDID";

	/**
	 * Holds the most recently received id, kept so resetGdid can resend it.
	 */
	private static final String READY_TO_SEND_GDID = "WEIBO_PUSH_READY_TO_SEND_GDID";

	public static void init() {
		manager = PushManager.getInstance(MerpApplication.getContext());
		// The app id comes from the app's meta configuration and is passed as both of the first
		// two arguments.
		String appid = PushUtils.AppConfig.getValue(MerpApplication.getContext(), Const.KEY_META_APPID);
		manager.initPushChannel(appid, appid, "100", "100");
	}

	/**
	 * 重置推送的ID
	 */
	public static void resetGdid() {
		SharedPreferences sp = DataController.getSharedPreferences(MerpApplication
				.getContext());
		// When no id was ever stored this is null, and saveGdid then does nothing.
		String readyGdid = sp
				.getString(NotificationController.READY_TO_SEND_GDID, null);
		NotificationController.saveGdid(MerpApplication.getContext(),
				readyGdid);
	}

	/**
	 * 更新 Gdid到服务器
	 * 
	 * @param context
	 * @param gdid
	 */
	public static void refreshGdidToServer(final Context context,
			final String gdid) {
		SharedPreferences sp = DataController.getSharedPreferences(context);
		String lastGdid = sp.getString(LAST_GDID, null);
		// While forceSync is true this check always passes, so an unchanged id is uploaded again.
		// With forceSync false, only a first or a changed id is sent.
		if (lastGdid==null || !gdid.equals(lastGdid) || forceSync) {
			if (gdid != null && !"".equals(gdid) && BindInfo.isUserBinded(context)) {
				String email = VDunController.getEmail(MerpApplication.getContext());
				// TreeMap keeps the parameters in key order: aid, device_id, imei, username.
				TreeMap<String, String> urlParam = new TreeMap<String, String>();
				urlParam.put("aid", gdid);
				urlParam.put("username", email);
				urlParam.put("imei", PhoneStatHelper.getIMEI());
				urlParam.put("device_id", PhoneStatHelper.getDeviceId());
				VDunNetController vdunController = new VDunNetController(
						MerpApplication.getContext());

				vdunController.sendRequest("merp/set_aid_only", urlParam,
						new VDunNetController.Callback() {
					
							@Override
							public void callFailed(int nStatus, String json) {
								Log.v("url", "url" + json);
							}
							
							@Override
							public void call(String json) {
								// The id is recorded as sent only after the server answers
								// successfully.
								SharedPreferences sp = DataController
										.getSharedPreferences(context);
								SharedPreferences.Editor editor = sp.edit();
								editor.putString(LAST_GDID, gdid);
								editor.commit();
								Log.v("url", "url" + json);
							}

							@Override
							public void calFinally() {
							}

						});
			}
		}
	}

	/**
	 * 新浪推送成功后，将ID保存下来<br />
	 * 需要调用这个接口传入GDID
	 * @param context
	 * @param gdid
	 */
	public static void saveGdid(Context context, String gdid) {
		// Ignores null or blank ids; for example "  " trims to "" and is skipped.
		if (gdid != null && !gdid.trim().equals("")) {
			SharedPreferences sp = DataController.getSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			// Stored before the upload, so resetGdid can resend it if the upload fails.
			editor.putString(READY_TO_SEND_GDID, gdid);
			editor.commit();
			// Any exception from the upload is printed and swallowed, and the pending id stays
			// saved.
			try {
				refreshGdidToServer(context, gdid);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	// 为true时即使GDID未变化也重新上传
	private static boolean forceSync = true;

}
