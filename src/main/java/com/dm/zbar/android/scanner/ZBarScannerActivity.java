/*
 * Turns camera preview frames into barcode text. onCreate builds the view and sets the reader's
 * formats, and onResume opens the camera and a one-thread decoder; the preview starts once both
 * the camera and the surface exist, whichever comes last. A frame goes to the decoding thread only
 * when no other frame is in progress, and a result comes back on the UI thread, which sets the
 * activity result and finishes. onPause clears the frame callback, releases the camera and stops
 * the thread, so each onResume starts afresh.
 */
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 扫码界面：标题区（ScanTitleLayout）下是后置摄像头的竖屏预览，预览帧在后台线程用 zxing 识别，识别到后以
 * RESULT_OK 返回，结果在 SCAN_RESULT，码制（ZBar 编号）在 SCAN_RESULT_TYPE。SCAN_MODES 是要识别的 ZBar 码制
 * 编号（64 = QRCODE），不传则识别下表全部码制。打不开摄像头时以 RESULT_CANCELED 返回，原因在 ERROR_INFO。
 */
@SuppressWarnings("deprecation")
public class ZBarScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public static final String SCAN_MODES = "SCAN_MODES";
    public static final String SCAN_RESULT = "SCAN_RESULT";
    public static final String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";
    public static final String ERROR_INFO = "ERROR_INFO";

    /** ZBar 码制编号与对应的 zxing 码制 */
    private static final int[] ZBAR_TYPES = {8, 9, 12, 13, 25, 38, 39, 57, 64, 93, 128};
    /**
     * Index-aligned with ZBAR_TYPES: 64 at index 8 pairs with QR_CODE at index 8. The loops in
     * onCreate and zbarType index one array by the other, so both must keep the same length and
     * order.
     */
    private static final BarcodeFormat[] FORMATS = {BarcodeFormat.EAN_8, BarcodeFormat.UPC_E, BarcodeFormat.UPC_A,
            BarcodeFormat.EAN_13, BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.CODE_39,
            BarcodeFormat.PDF_417, BarcodeFormat.QR_CODE, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128};

    /**
     * Given its hints once in onCreate, then used only by decode on the decoding thread.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();
    private ExecutorService mDecodeExecutor;
    private SurfaceView mSurfaceView;
    /**
     * Open only between onResume and onPause and null otherwise; the result check on the UI thread
     * relies on this.
     */
    private Camera mCamera;
    private Camera.Size mPreviewSize;
    /**
     * Both flags guard startPreview, which needs a ready surface and must not start a preview that
     * is already running.
     */
    private boolean mSurfaceReady;
    private boolean mPreviewing;
    /** 一次只识别一帧，识别中到来的帧丢弃 */
    private boolean mDecoding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Has to come before setContentView, which sets the window content that a feature request
        // must precede.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        FrameLayout root = new FrameLayout(this);
        mSurfaceView = new SurfaceView(this);
        mSurfaceView.getHolder().addCallback(this);
        root.addView(mSurfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Added after the SurfaceView, so the FrameLayout draws the title area over the preview.
        root.addView(new ScanTitleLayout(this));
        setContentView(root);

        EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        int[] modes = getIntent().getIntArrayExtra(SCAN_MODES);
        // With no SCAN_MODES all eleven formats are used. With {64, 128} only indexes 8 and 10
        // match, giving QR_CODE and CODE_128.
        for (int i = 0; i < ZBAR_TYPES.length; i++) {
            if (modes == null || contains(modes, ZBAR_TYPES[i])) {
                formats.add(FORMATS[i]);
            }
        }
        // If none of the given numbers is in the table, as with {5}, QR_CODE is used on its own.
        if (formats.isEmpty()) {
            formats.add(BarcodeFormat.QR_CODE);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        mReader.setHints(hints);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new executor for each resume, since onPause shuts the old one down; its single thread
        // decodes frames one after another on the shared reader.
        mDecodeExecutor = Executors.newSingleThreadExecutor();
        // Camera.open can throw when the camera is busy or access is refused, and it returns null
        // when there is no back camera; both cases lead to the cancel path.
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            mCamera = null;
        }
        if (mCamera == null) {
            cancelRequest("Camera unavailable");
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous focus is set only when the camera lists it as supported, since setParameters
        // rejects values the camera does not support.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(parameters);
        }
        // Read back after setParameters so the size matches the frames the camera delivers; decode
        // uses it as the frame's width and height.
        mPreviewSize = mCamera.getParameters().getPreviewSize();
        // 界面固定竖屏，后置摄像头画面顺时针转 90 度
        mCamera.setDisplayOrientation(90);
        // Starts the preview now only if surfaceCreated has already run; otherwise surfaceCreated
        // starts it.
        startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            // Clearing the callback first stops frames from arriving while the camera is stopped
            // and released.
            mCamera.setPreviewCallback(null);
            if (mPreviewing) {
                mCamera.stopPreview();
            }
            mCamera.release();
            mCamera = null;
        }
        mPreviewing = false;
        if (mDecodeExecutor != null) {
            // shutdownNow interrupts a running decode and drops queued ones, and clearing
            // mDecoding lets the next resume accept frames again.
            mDecodeExecutor.shutdownNow();
            mDecodeExecutor = null;
        }
        mDecoding = false;
    }

    private void startPreview() {
        // Returns quietly until both the camera and the surface exist, and ignores a second call
        // once the preview is running.
        if (mCamera == null || !mSurfaceReady || mPreviewing) {
            return;
        }
        try {
            // If the preview cannot be attached to the surface, the activity ends the same way as
            // when the camera is missing.
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
        } catch (IOException e) {
            cancelRequest("Camera unavailable");
            return;
        }
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
        mPreviewing = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only marks the surface as gone; the preview itself stops in onPause.
        mSurfaceReady = false;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Frames that arrive while another is being decoded are dropped, as are frames after
        // onPause or while the activity is finishing.
        if (mDecoding || mDecodeExecutor == null || mPreviewSize == null || isFinishing()) {
            return;
        }
        // The camera is opened on the main thread, so preview callbacks arrive there too, and this
        // flag is set and cleared on that one thread.
        mDecoding = true;
        // Copied into finals so the decoding thread never reads mPreviewSize, which onResume may
        // replace.
        final int width = mPreviewSize.width;
        final int height = mPreviewSize.height;
        mDecodeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = decode(data, width, height);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDecoding = false;
                        // The camera check drops a result that lands after onPause has released
                        // the camera, and the finishing check stops a second finish.
                        if (result != null && mCamera != null && !isFinishing()) {
                            Intent dataIntent = new Intent();
                            dataIntent.putExtra(SCAN_RESULT, result.getText());
                            dataIntent.putExtra(SCAN_RESULT_TYPE, zbarType(result.getBarcodeFormat()));
                            setResult(RESULT_OK, dataIntent);
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * 在识别线程上调用；识别不到返回 null
     */
    private Result decode(byte[] data, int width, int height) {
        // The source reads the first width*height bytes as luminance, so a 640×480 frame needs at
        // least 307,200 bytes; shorter data gives null.
        if (data == null || data.length < width * height) {
            return null;
        }
        // The crop covers the whole frame without mirroring. setDisplayOrientation only rotates
        // the on-screen image, so frames keep the camera's own width and height.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            // decodeWithState keeps the hints set in onCreate, which a plain decode call would
            // replace.
            return mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            // Runs whether or not a code was found, clearing reader state before the next frame.
            mReader.reset();
        }
    }

    /**
     * Callers return right after this, so nothing touches the camera once the activity is
     * finishing.
     */
    private void cancelRequest(String error) {
        Intent dataIntent = new Intent();
        dataIntent.putExtra(ERROR_INFO, error);
        setResult(RESULT_CANCELED, dataIntent);
        finish();
    }

    /**
     * Reverse lookup across the paired tables; returns 0 for a format missing from FORMATS.
     */
    private static int zbarType(BarcodeFormat format) {
        for (int i = 0; i < FORMATS.length; i++) {
            if (FORMATS[i] == format) {
                return ZBAR_TYPES[i];
            }
        }
        return 0;
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }
}
