package com.sina.vdun.internal.net;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Posts form requests to the VDun server through one shared asynchronous client. The handler
 * callbacks run on the looper of the thread that posts.
 */
public class VDunRestClient {
	/** 连接和读取超时(毫秒) */
	private static final int TIMEOUT = 20 * 1000;

	private static AsyncHttpClient client;

	private static synchronized AsyncHttpClient getClient() {
		if (client == null) {
			client = new AsyncHttpClient();
			client.setTimeout(TIMEOUT);
		}
		return client;
	}

	public static void post(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		getClient().post(url, params, responseHandler);
	}
}
