/*
 * Uploads a bitmap the same way as RequestCommon, with three differences. The multipart field name
 * comes from the method argument. Extra string fields are copied from the stored share-upload info
 * JSON. Success passes the whole response JSON text to the page instead of one id. The uploading
 * overlay is shown before the request and hidden in callFinally, which also closes the image
 * stream.
 */
package com.sina.merp.view.widget.web.interfaces.back;

import android.graphics.Bitmap;

import com.loopj.android.http.RequestParams;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.sub_activity.photo.PhotoController;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.web.logical.HttpController;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestCommon1 {
	public static void PhotoRequest(String url, Bitmap bitmap, final String method, final String callbackFunc, final String callbackError, boolean bAsync){
		bitmap = PhotoController.compress(bitmap);
		InputStream is = PhotoController.bitmapToStream(bitmap, Bitmap.CompressFormat.JPEG);
		RequestParams params = new RequestParams();
		String shareUploadInfo = CommonUtils.getShareUploadInfo(MerpApplication.getContext());
		try {
			// The stored text must be an object with a "data" member. optString gives a nested
			// object as its JSON text, so data may be an object or a string holding one. For data
			// {"a":"1"}, the form gets a=1.
			JSONObject jsonObject = new JSONObject(shareUploadInfo);
			String data = jsonObject.optString("data");
			JSONObject jsonObject1 = new JSONObject(data);
			Iterator<String> keys = jsonObject1.keys();
			while (keys.hasNext()){
				String next = keys.next();
				String string = jsonObject1.getString(next);
				params.put(next, string);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put(method, is, "image.jpg", "image/jpeg");
		ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_VISIBLE
				, MerpApplication.getContext().getResources().getString(R.string.str_block_uploading)).sendToTarget();

		HttpController.Callback callback = new HttpController.Callback() {
			@Override
			public void callFailed() {
				// A transport failure reports the fixed code -100 rather than a message.
				JavaScriptCommon.photoCallbackError(callbackError, "-100");
			}

			@Override
			public void callError(String code, String msg) {
				JavaScriptCommon.photoCallbackError(callbackError, msg);
			}

			@Override
			public void call(JSONObject json) {
				// The full response is sent as JSON text; escapeJsString keeps its quotes and
				// newlines inside the single-quoted argument.
				JavaScriptCommon.photoCallback(callbackFunc,json.toString());
			}

			@Override
			public void callFinally() {
				ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_GONE).sendToTarget();
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void getProgress(long progress, long max) {
				//  进度没用
			}
		};
		HttpController.sendMerpProxyRequestH5( url, params, callback, bAsync);
	}
}
