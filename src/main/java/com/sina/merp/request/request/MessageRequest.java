/*
 * A started service that, once created, runs a background thread which only sleeps in one-minute
 * steps forever. Fetching unread notices is done separately by doSendRequest. It sends the
 * username to the unread-notice endpoint through VDunNetController and turns a JSON array reply
 * into notifications, ignoring failures.
 */
package com.sina.merp.request.request;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.sina.merp.sub_activity.notification.NotifyHandler;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;

public class MessageRequest extends Service implements Runnable {

	public static void startService(Context context) {
		Intent intent = new Intent(context, MessageRequest.class);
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
		// The service itself is the Runnable, so this thread runs run() below.
		new Thread(this).start();
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(60 * 1000);//sleep 60s
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void doSendRequest(MessageRequest msgRequest) {

		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("username", VDunController.getEmail(msgRequest.getApplicationContext()));
		final Context context = msgRequest.getApplicationContext();

		VDunNetController netCtrl = new VDunNetController(msgRequest.getApplicationContext());
		netCtrl.sendRequest("merp/unread_notice", params, new VDunNetController.Callback() {
			@Override
			public void call(String message) {
				try {
					// The reply must be a JSON array; otherwise the exception is printed and no
					// notification is made.
					JSONArray jsonArr = new JSONArray(message);
					NotifyHandler.newNotification(context, jsonArr);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void callFailed(int nStatus, String ex) {

			}

			@Override
			public void calFinally() {

			}
		});
	}

}
