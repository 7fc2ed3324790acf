/*
 * Decodes a QR code from an image file on the thread that runs it. The image is loaded
 * downsampled, and its ARGB pixels are copied out before the bitmap is freed. QRCodeReader then
 * runs with TRY_HARDER on the copy. Each run with a callback ends in exactly one callback call;
 * with a null callback it does nothing.
 */
package com.alletro.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

/**
 * 解析一张图片文件中的二维码，结果通过 DecodeImageCallback 返回（在执行本任务的线程上）
 */
public class DecodeImageThread implements Runnable {

    /** 图片读不出来 */
    private static final int FAIL_IMAGE = 1;
    /** 图片中没有可识别的二维码 */
    private static final int FAIL_NOT_FOUND = 2;
    /** 解码前把图片缩到最长边不超过此值，避免大图占满内存 */
    private static final int MAX_PICTURE_PIXEL = 1024;

    private final String mImgPath;
    private final DecodeImageCallback mCallback;

    public DecodeImageThread(String imgPath, DecodeImageCallback callback) {
        mImgPath = imgPath;
        mCallback = callback;
    }

    @Override
    public void run() {
        if (mCallback == null) {
            return;
        }
        // An empty path fails at once without opening a file; loadBitmap yields null when the file
        // cannot be decoded.
        Bitmap bitmap = TextUtils.isEmpty(mImgPath) ? null : loadBitmap(mImgPath);
        if (bitmap == null) {
            mCallback.decodeFail(FAIL_IMAGE, "图片读取失败");
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The pixels are already copied, so the bitmap is freed before the slower decode.
        bitmap.recycle();

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, BarcodeFormat.QR_CODE);
        try {
            Result result = new QRCodeReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            mCallback.decodeSucceed(result);
        } catch (ReaderException e) {
            mCallback.decodeFail(FAIL_NOT_FOUND, "未识别到二维码");
        }
    }

    private static Bitmap loadBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This bounds-only pass fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Doubles the sample size until the longest side fits in 1024. For 4000x3000, 4000 and
        // 2000 are too large and 1000 fits, so the sample size is 4 and the result is about
        // 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_PICTURE_PIXEL) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
