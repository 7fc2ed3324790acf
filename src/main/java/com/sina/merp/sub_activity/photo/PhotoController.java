package com.sina.merp.sub_activity.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.sina.merp.intent.ActivitySwitcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * 拍照与图片处理。startCamera writes the photo to temp_uri and answers with request code
 * ActivitySwitcher.RequestCode.CAMERA, where AI_COMMON's callback picks it up.
 */
public class PhotoController {

	/** 上传前图片的最长边（像素） */
	private static final int MAX_SIDE = 1024;

	/** 相机输出的文件 */
	public static Uri temp_uri;

	public static void startCamera(Activity aty) {
		File file = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
		temp_uri = Uri.fromFile(file);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, temp_uri);
		aty.startActivityForResult(intent, ActivitySwitcher.RequestCode.CAMERA);
	}

	/**
	 * Scales the bitmap down so its longer side is at most MAX_SIDE; a smaller one is returned as is.
	 */
	public static Bitmap compress(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int side = Math.max(width, height);
		if (side <= MAX_SIDE) {
			return bitmap;
		}
		float scale = (float) MAX_SIDE / side;
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
				Math.max(1, Math.round(height * scale)), true);
	}

	public static InputStream bitmapToStream(Bitmap bitmap, Bitmap.CompressFormat format) {
		return new ByteArrayInputStream(bitmapToBytes(bitmap, format));
	}

	public static String bitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat format) {
		return Base64.encodeToString(bitmapToBytes(bitmap, format), Base64.DEFAULT);
	}

	private static byte[] bitmapToBytes(Bitmap bitmap, Bitmap.CompressFormat format) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, 90, out);
		return out.toByteArray();
	}
}
