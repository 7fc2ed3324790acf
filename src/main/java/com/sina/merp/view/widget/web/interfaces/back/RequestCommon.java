/*
 * Uploads a bitmap as a JPEG multipart field through HttpController.sendMerpProxyRequestH5 and
 * reports the outcome to the page through JavaScriptCommon. The image is compressed, turned into a
 * stream and put under a fixed field name. An uploading overlay message goes to ViewHandler before
 * the request, and callFinally removes it and closes the stream. On success the response id goes
 * to the success callback, and a head_img_url in the response is saved under userImg in the app's
 * shared preferences.
 */
package com.sina.merp.view.widget.web.interfaces.back;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.data.DataController;
import com.sina.merp.sub_activity.photo.PhotoController;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.web.logical.HttpController;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestCommon {
	public static void PhotoRequest(String url, Bitmap bitmap, final String callbackFunc, final String callbackError, boolean bAsync){
		bitmap = PhotoController.compress(bitmap);
		InputStream is = PhotoController.bitmapToStream(bitmap, Bitmap.CompressFormat.JPEG);
		RequestParams params = new RequestParams();
		// The field name and the file name image.jpg are fixed, so the server must expect exactly
		// this field.
		params.put("_upload_fileupload[]", is, "image.jpg", "image/jpeg");
		ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_VISIBLE
				, MerpApplication.getContext().getResources().getString(R.string.str_block_uploading)).sendToTarget();

		HttpController.Callback callback = new HttpController.Callback() {
			@Override
			public void callFailed() {
				// A transport failure sends a fixed message to the error callback, while callError
				// forwards the server's own message.
				JavaScriptCommon.photoCallbackError(callbackError, "\u56fe\u50cf\u4e0a\u4f20\u5730\u5740\u8fde\u63a5\u5931\u8d25");
			}

			@Override
			public void callError(String code, String msg) {
				JavaScriptCommon.photoCallbackError(callbackError, msg);
			}

			@Override
			public void call(JSONObject json) {
				String id = null;
				try {
					// getString throws when id is missing, which skips both the success callback
					// and the preference save; the exception is only printed, so the page hears
					// nothing.
					id = json.getString("id");
					JavaScriptCommon.photoCallback(callbackFunc,id);
					if (json.has("head_img_url")){
						String ImgUrl = json.getString("head_img_url");
						SharedPreferences sp = DataController.getSharedPreferences(MerpApplication.getContext());
						SharedPreferences.Editor edit = sp.edit();
						edit.putString("userImg", ImgUrl);
						// commit writes synchronously, so the new image URL is stored before this
						// callback returns.
						edit.commit();
						Log.e("url","imgurlnew="+ImgUrl);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void callFinally() {
				ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_GONE).sendToTarget();
				try {
					// The stream is closed only here, because it must stay open until the request
					// has read it.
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
		// bAsync is passed through unchanged, and HttpController decides whether the callbacks run
		// before this method returns.
		HttpController.sendMerpProxyRequestH5( url, params, callback, bAsync);
	}
}
