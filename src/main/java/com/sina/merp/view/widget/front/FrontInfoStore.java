/*
 * Caches images in the app's shared preferences as Base64 strings keyed by name. getImgAndSave
 * downloads through ImageCatcher, stores a PNG encoding on success and hands the result to the
 * callback, and getImgFromStore decodes a stored entry back into a Bitmap.
 */
package com.sina.merp.view.widget.front;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.sina.merp.MerpApplication;
import com.sina.merp.data.DataController;
import com.sina.merp.sub_activity.photo.PhotoController;

public class FrontInfoStore {
	
	
	public static abstract class Callback {
		public abstract void call(Bitmap bitmap);
	}

	
	public static void getImgAndSave(final String name, String url, final Callback callback) {
		ImageCatcher.getBitmapFromUrl(url, new ImageCatcher.Callback() {
			@Override
			public void call(Bitmap bitmap) {
				if(bitmap != null) {
					SharedPreferences sp = DataController.getSharedPreferences(MerpApplication.getContext());
					SharedPreferences.Editor editor = sp.edit();
					String base64 = PhotoController.bitmapToBase64(bitmap, Bitmap.CompressFormat.PNG);
					editor.putString(name, base64);
					// commit writes synchronously, so the entry is stored before the callback
					// runs.
					editor.commit();
				}
				// The callback runs even when the download failed, receiving null.
				callback.call(bitmap);
			}
		});
	}
	
	
	public static Bitmap base64ToBitmap (String base64) {
        byte[] b = Base64.decode(base64,Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	
	
	public static Bitmap getImgFromStore(String name) { 
		SharedPreferences sp = DataController.getSharedPreferences(MerpApplication.getContext());
		String base64 = sp.getString(name, null);
		// A missing key returns null instead of decoding.
		if(base64 != null){
        	return base64ToBitmap(base64);
        }
		return null;
	}
	
}
