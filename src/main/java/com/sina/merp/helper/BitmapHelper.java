/*
 * Decodes a drawable resource and passes it through a matrix copy step that returns a bitmap of
 * the same size.
 */
package com.sina.merp.helper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public class BitmapHelper {

	public static Bitmap getBitmap(Resources resources,int resId,int newWidth, int newHeight) {
		Bitmap map =BitmapFactory.decodeResource(resources, resId);
		return resizeBitmap(map, newWidth, newHeight);
	}
	// 缩放比例固定为1，返回原尺寸的副本
	public static Bitmap resizeBitmap(Bitmap bitmap,int maxWidth,int maxHeight)
	{
	     int width = bitmap.getWidth();  
	     int height = bitmap.getHeight();  

	     float scaleWidth = ((float) maxWidth) / width;  
	     float scaleHeight = ((float) maxHeight) / height;
	     int bili=1;
	     if(bili<=1)bili=1;
	     Matrix matrix = new Matrix();  

	     matrix.postScale(1.0f/bili, 1.0f/bili);
	     // createBitmap can return the source itself when nothing changes. The source is recycled
	     // only when a different bitmap comes back, so callers must use the returned bitmap and
	     // not the argument.
	     Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,  
	     width, height, matrix, true);
	     if(bitmap!=resizedBitmap)
	    	 bitmap.recycle();
	     return resizedBitmap;
	}

}
