// Stand-in for zxingscanner's ScannerView.
package com.mylhyl.zxing.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Shows the camera preview under a scan frame and laser, decodes the preview frames' frame area with zxing core
 * on a worker thread, and reports the first code read; scanning resumes with restartPreviewAfterDelay.
 */
@SuppressWarnings("deprecation")
public class ScannerView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "ScannerView";

    private final SurfaceView mSurfaceView;
    private final FrameView mFrameView;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final MultiFormatReader mReader = new MultiFormatReader();
    private ScannerOptions mOptions = new ScannerOptions.Builder().build();
    private OnScannerCompletionListener mListener;
    private Camera mCamera;
    private boolean mSurfaceReady;
    private boolean mPreviewing;
    private boolean mScanning;
    private HandlerThread mDecodeThread;
    private Handler mDecodeHandler;

    public ScannerView(Context context) {
        this(context, null);
    }

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(this);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mFrameView = new FrameView(context);
        addView(mFrameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX,
                BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.ITF));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        mReader.setHints(hints);
    }

    public void setScannerOptions(ScannerOptions options) {
        mOptions = options;
        mFrameView.loadLaser();
        mFrameView.invalidate();
    }

    public void setOnScannerCompletionListener(OnScannerCompletionListener listener) {
        mListener = listener;
    }

    /** Opens the camera and starts scanning; call from the activity's onResume. */
    public void onResume() {
        if (mDecodeThread == null) {
            mDecodeThread = new HandlerThread("ScannerDecode");
            mDecodeThread.start();
            mDecodeHandler = new Handler(mDecodeThread.getLooper());
        }
        if (mCamera == null) {
            try {
                mCamera = Camera.open();
            } catch (RuntimeException e) {
                Log.w(TAG, "camera unavailable", e);
                mCamera = null;
            }
        }
        mScanning = true;
        startPreviewIfReady();
        mFrameView.startLaser();
    }

    /** Stops scanning and releases the camera; call from the activity's onPause. */
    public void onPause() {
        mScanning = false;
        mFrameView.stopLaser();
        mMainHandler.removeCallbacksAndMessages(null);
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(null);
            if (mPreviewing) {
                mCamera.stopPreview();
            }
            mCamera.release();
            mCamera = null;
        }
        mPreviewing = false;
        if (mDecodeThread != null) {
            mDecodeThread.quit();
            mDecodeThread = null;
            mDecodeHandler = null;
        }
    }

    /** Turns the torch on or off, where the camera has one. */
    public void toggleLight(boolean on) {
        if (mCamera == null) {
            return;
        }
        try {
            Camera.Parameters p = mCamera.getParameters();
            String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            if (p.getSupportedFlashModes() != null && p.getSupportedFlashModes().contains(mode)) {
                p.setFlashMode(mode);
                mCamera.setParameters(p);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "torch unavailable", e);
        }
    }

    /** Scans again after delayMs, once a result has stopped the scanning. */
    public void restartPreviewAfterDelay(long delayMs) {
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCamera == null) {
                    return;
                }
                mScanning = true;
                startPreviewIfReady();
                mFrameView.startLaser();
            }
        }, delayMs);
    }

    private void startPreviewIfReady() {
        if (mCamera == null || !mSurfaceReady) {
            return;
        }
        try {
            if (!mPreviewing) {
                mCamera.setPreviewDisplay(mSurfaceView.getHolder());
                mCamera.setDisplayOrientation(isPortrait() ? 90 : 0);
                mCamera.startPreview();
                mPreviewing = true;
            }
            if (mScanning) {
                mCamera.setOneShotPreviewCallback(this);
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot start preview", e);
        }
    }

    private boolean isPortrait() {
        return getHeight() >= getWidth();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreviewIfReady();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mCamera != null && mPreviewing) {
            mCamera.stopPreview();
        }
        mPreviewing = false;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (!mScanning || mDecodeHandler == null || data == null) {
            return;
        }
        Camera.Size size;
        try {
            size = camera.getParameters().getPreviewSize();
        } catch (RuntimeException e) {
            return;
        }
        final int width = size.width;
        final int height = size.height;
        final boolean portrait = isPortrait();
        final Rect frame = new Rect(mFrameView.getFrame());
        final int viewW = getWidth();
        final int viewH = getHeight();
        mDecodeHandler.post(new Runnable() {
            @Override
            public void run() {
                decode(data, width, height, portrait, frame, viewW, viewH);
            }
        });
    }

    private void decode(byte[] data, int width, int height, boolean portrait, Rect frame, int viewW, int viewH) {
        byte[] yuv = data;
        int w = width;
        int h = height;
        if (portrait) {
            // The sensor delivers landscape frames; turn the luminance plane upright.
            yuv = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    yuv[x * height + height - y - 1] = data[x + y * width];
                }
            }
            w = height;
            h = width;
        }
        Rect crop = new Rect(0, 0, w, h);
        if (viewW > 0 && viewH > 0 && !frame.isEmpty()) {
            crop.set(frame.left * w / viewW, frame.top * h / viewH, frame.right * w / viewW, frame.bottom * h / viewH);
            if (!crop.intersect(0, 0, w, h)) {
                crop.set(0, 0, w, h);
            }
        }
        Result result = null;
        PlanarYUVLuminanceSource source = null;
        try {
            source = new PlanarYUVLuminanceSource(yuv, w, h, crop.left, crop.top, crop.width(), crop.height(), false);
            result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            result = null;
        } finally {
            mReader.reset();
        }
        if (result == null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mScanning && mCamera != null && mPreviewing) {
                        mCamera.setOneShotPreviewCallback(ScannerView.this);
                    }
                }
            });
            return;
        }
        int[] pixels = source.renderThumbnail();
        final Bitmap barcode = Bitmap.createBitmap(pixels, source.getThumbnailWidth(), source.getThumbnailHeight(),
                Bitmap.Config.ARGB_8888);
        final Result found = result;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mScanning) {
                    return;
                }
                mScanning = false;
                mFrameView.stopLaser();
                if (mListener != null) {
                    mListener.onScannerCompletion(found, ResultParser.parseResult(found), barcode);
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        onPause();
    }

    /** The mask, scan frame, corners, laser and tip drawn over the preview. */
    private final class FrameView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect mFrame = new Rect();
        private final Rect mSrc = new Rect();
        private Bitmap mLaserBitmap;
        private int mLaserOffset;
        private boolean mLaserRunning;
        private final Runnable mLaserStep = new Runnable() {
            @Override
            public void run() {
                if (!mLaserRunning) {
                    return;
                }
                int step = Math.max(1, mFrame.height() / 60);
                mLaserOffset = mFrame.height() == 0 ? 0 : (mLaserOffset + step) % mFrame.height();
                invalidate();
                postOnAnimation(this);
            }
        };

        FrameView(Context context) {
            super(context);
        }

        void loadLaser() {
            int res = mOptions.getLaserResId();
            ScannerOptions.LaserStyle style = mOptions.getLaserStyle();
            mLaserBitmap = res != 0 && (style == ScannerOptions.LaserStyle.RES_GRID
                    || style == ScannerOptions.LaserStyle.RES_LINE)
                    ? BitmapFactory.decodeResource(getResources(), res) : null;
        }

        void startLaser() {
            if (!mLaserRunning && mOptions.getLaserStyle() != ScannerOptions.LaserStyle.NONE) {
                mLaserRunning = true;
                postOnAnimation(mLaserStep);
            }
        }

        void stopLaser() {
            mLaserRunning = false;
            removeCallbacks(mLaserStep);
            invalidate();
        }

        private float dp(float v) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
        }

        Rect getFrame() {
            return mFrame;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            int side = Math.min(w, h) * 5 / 8;
            int left = (w - side) / 2;
            int top = mOptions.getFrameTopMargin() > 0 ? (int) dp(mOptions.getFrameTopMargin()) : (h - side) / 2;
            mFrame.set(left, top, left + side, top + side);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            Rect f = mFrame;
            if (f.isEmpty()) {
                return;
            }
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0x60000000);
            canvas.drawRect(0, 0, w, f.top, mPaint);
            canvas.drawRect(0, f.top, f.left, f.bottom, mPaint);
            canvas.drawRect(f.right, f.top, w, f.bottom, mPaint);
            canvas.drawRect(0, f.bottom, w, h, mPaint);
            if (!mOptions.isFrameHide()) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(1);
                mPaint.setColor(0xFFFFFFFF);
                canvas.drawRect(f, mPaint);
            }
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mOptions.getFrameCornerColor());
            float len = dp(mOptions.getFrameCornerLength());
            float cw = dp(mOptions.getFrameCornerWidth());
            float l = mOptions.isFrameCornerInside() ? f.left : f.left - cw;
            float t = mOptions.isFrameCornerInside() ? f.top : f.top - cw;
            float r = mOptions.isFrameCornerInside() ? f.right : f.right + cw;
            float b = mOptions.isFrameCornerInside() ? f.bottom : f.bottom + cw;
            canvas.drawRect(l, t, l + len, t + cw, mPaint);
            canvas.drawRect(l, t, l + cw, t + len, mPaint);
            canvas.drawRect(r - len, t, r, t + cw, mPaint);
            canvas.drawRect(r - cw, t, r, t + len, mPaint);
            canvas.drawRect(l, b - cw, l + len, b, mPaint);
            canvas.drawRect(l, b - len, l + cw, b, mPaint);
            canvas.drawRect(r - len, b - cw, r, b, mPaint);
            canvas.drawRect(r - cw, b - len, r, b, mPaint);
            if (mLaserRunning) {
                drawLaser(canvas, f);
            }
            String tip = mOptions.getTipText();
            if (tip != null && tip.length() > 0) {
                mPaint.setColor(0xFFFFFFFF);
                mPaint.setTextSize(dp(14));
                mPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(tip, w / 2f, f.bottom + dp(30), mPaint);
            }
        }

        private void drawLaser(Canvas canvas, Rect f) {
            ScannerOptions.LaserStyle style = mOptions.getLaserStyle();
            if (style == ScannerOptions.LaserStyle.RES_GRID && mLaserBitmap != null) {
                // The grid fills the frame down to the laser's position, its bottom edge leading.
                int bh = mLaserBitmap.getHeight();
                int shown = Math.min(mLaserOffset, f.height());
                int srcTop = Math.max(0, bh - shown * bh / Math.max(1, f.height()));
                mSrc.set(0, srcTop, mLaserBitmap.getWidth(), bh);
                canvas.drawBitmap(mLaserBitmap, mSrc, new Rect(f.left, f.top, f.right, f.top + shown), null);
            } else if (style == ScannerOptions.LaserStyle.RES_LINE && mLaserBitmap != null) {
                int y = f.top + mLaserOffset;
                canvas.drawBitmap(mLaserBitmap, null, new Rect(f.left, y, f.right, y + mLaserBitmap.getHeight()), null);
            } else {
                mPaint.setColor(mOptions.getFrameCornerColor());
                int y = f.top + mLaserOffset;
                canvas.drawRect(f.left + dp(4), y, f.right - dp(4), y + dp(2), mPaint);
            }
        }
    }
}
