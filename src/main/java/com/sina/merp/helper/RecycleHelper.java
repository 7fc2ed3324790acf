/*
 * Groups bitmaps under an int type so a screen's images can be freed together. add files a bitmap
 * under its type, creating the list on first use. recycle frees every bitmap of that type that is
 * not already recycled and then drops the group.
 */
package com.sina.merp.helper;

import android.graphics.Bitmap;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RecycleHelper {
	public final static int TYPE_INTRO = 1;
	public final static int TYPE_MAIN = 2;
	
	static SparseArray<List<Bitmap>> arr = new SparseArray<List<Bitmap>>();
	public static void add(int type, Bitmap bmp) {
		List<Bitmap> list = arr.get(type);
		if (list == null) {
			list = new ArrayList<Bitmap>();
			arr.put(type, list);
		}
		list.add(bmp);
	}
	
	public static void recycle(int type) {
		List<Bitmap> list = arr.get(type);
		if (list != null) {
			Iterator<Bitmap> iter = list.iterator();
			while (iter.hasNext()) {
				Bitmap bmp = iter.next();
				if (!bmp.isRecycled()) {
					bmp.recycle();				
				}
			}
		}
		// The entry is deleted even when no list existed, so a later add starts a fresh list.
		arr.delete(type);
	}
}
