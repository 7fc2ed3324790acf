package com.dm.zbar.android.scanner;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * 功能描述：Bitmap辅助类
 */
public class BitmapHelper {
    /**
     * 功能描述：根据固定宽高获取Bitmap
     * @param res resource
     * @param resId resourceId
     * @param width width
     * @param height height
     * @return bitmap
     */
    public static Bitmap getBitmap(Resources res, int resId, int width, int height) {
        Bitmap bmp = BitmapFactory.decodeResource(res, resId);
        return resizeBitmap(bmp, width, height);
    }

    /**
     * 功能描述：调整bitmap大小
     * @param bmp bitmap
     * @param width width
     * @param height height
     * @return 调整后的bitmap
     */
    public static Bitmap resizeBitmap(Bitmap bmp, int width, int height) {
        // createBitmap may hand back the source itself when the matrix changes nothing, so the
        // source is recycled only when a new bitmap was made. Example: a 200-pixel-wide source
        // resized to 120 gives scale_w = 0.6.
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        float scale_w = ((float) width) / w;
        float scale_h = ((float) height) / h;
        Matrix matrix = new Matrix();
        matrix.postScale(scale_w,scale_h);
        Bitmap new_bmp = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix,true);
        if (bmp != new_bmp) {
            bmp.recycle();
        }
        return new_bmp;
    }
}
