/*
 * Async HTTP callback that, on failure, logs any response body, calls CommonUtils.saveIp, hides
 * the loading view through ViewHandler, and toasts a message chosen by network state. Success does
 * nothing.
 */
package com.sina.vdun.internal.net;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sina.merp.MerpApplication;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.utils.NetworkUtil;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.web.logical.NetworkChecker;
import com.sina.vdun.internal.utils.Logger;
import com.sina.vdun.internal.utils.ToastUtils;

import org.apache.http.Header;

public class ResponseHandler extends AsyncHttpResponseHandler {

	private Context mContext;

	public ResponseHandler(Context c) {
		this.mContext = c;
	}

	@Override
	public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {

		// The body can be null on failure, so it is logged only when present.
		if (arg2 != null) {
			String result = new String(arg2);
			Logger.d("ResponseHandler", "result failed-->"+result);
		}
		
		CommonUtils.saveIp("ResponseHandler");
		// 6: dismiss the loading view
		ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_GONE, "").sendToTarget();
		
		// This default message stays when no network is available. With a network, it is replaced
		// by one of two messages, picked by whether the connection is Wi-Fi.
		String string = "\u64cd\u4f5c\u5931\u8d25,\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5";
		if (NetworkChecker.isNetworkAvaliable()) {
			Log.i("info", "ResponseHandler" + arg0);
			if (!NetworkUtil.isWifi(MerpApplication.getContext())) {
				string = "\u7f51\u7edc\u5f02\u5e38,\u8bf7\u7a0d\u540e\u518d\u8bd5";
			} else {
				string = "\u7f51\u7edc\u5f02\u5e38,\u8bf7\u5c1d\u8bd5\u5207\u63624g/3g\u7f51\u7edc\u91cd\u8bd5";
			}
		}
		// Shows the toast with the context given to the constructor, not the application context
		// used for the Wi-Fi check.
		ToastUtils.show(mContext,string);

	}

	/**
	 * Empty, so a caller that needs the response must override this method.
	 */
	@Override
	public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
	}

}
