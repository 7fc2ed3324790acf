package com.sina.merp.okhttp;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Asynchronous POSTs through one shared OkHttp client; the callback runs on OkHttp's thread.
 */
public class OkHttpUtils {

	private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

	private static OkHttpClient client;

	public static synchronized OkHttpClient getClient() {
		if (client == null) {
			client = new OkHttpClient.Builder()
					.connectTimeout(15, TimeUnit.SECONDS)
					.readTimeout(15, TimeUnit.SECONDS)
					.writeTimeout(15, TimeUnit.SECONDS)
					.build();
		}
		return client;
	}

	/**
	 * Posts body as it is, sent as form data.
	 */
	public static void doPost(String url, String body, Callback callback) {
		Request request = new Request.Builder().url(url).post(RequestBody.create(FORM, body)).build();
		getClient().newCall(request).enqueue(callback);
	}

	/**
	 * Posts the parameters as a form, in key order.
	 */
	public static void doPost(String url, TreeMap<String, String> params, Callback callback) {
		FormBody.Builder builder = new FormBody.Builder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (entry.getValue() != null) {
				builder.add(entry.getKey(), entry.getValue());
			}
		}
		Request request = new Request.Builder().url(url).post(builder.build()).build();
		getClient().newCall(request).enqueue(callback);
	}
}
