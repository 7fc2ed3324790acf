/*
 * Runs a scan loop on the main looper. start() creates a decode thread with a DecodeHandler,
 * starts the preview and requests a frame. Each frame goes from the camera to DecodeHandler as
 * MSG_DECODE, and the decode result comes back here as a message. A failure requests the next
 * frame, while a success stops the loop in SUCCESS. mState is read and written on the main thread,
 * and quitSynchronously() sets DONE so any later result is dropped.
 */
package com.alletro.decode;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alletro.QrCodeActivity;
import com.alletro.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * 扫码界面的消息中心（主线程）：让 CameraManager 把预览帧逐帧送到解码线程，解出二维码后交给界面的
 * handleDecode，解不出则取下一帧。解出后停在 SUCCESS，restartPreviewAndDecode() 才继续扫描。
 */
public class CaptureActivityHandler extends Handler {

    /**
     * MSG_DECODE goes from the camera to the decode thread; the other two go from the decode
     * thread back to this handler.
     */
    private static final int MSG_DECODE = 1;
    private static final int MSG_DECODE_SUCCEEDED = 2;
    private static final int MSG_DECODE_FAILED = 3;

    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    private QrCodeActivity mActivity;
    private HandlerThread mDecodeThread;
    private Handler mDecodeHandler;
    private State mState;

    public CaptureActivityHandler(QrCodeActivity activity) {
        // The main looper puts handleMessage and the activity callback on the UI thread, whichever
        // thread builds this handler.
        super(Looper.getMainLooper());
        mActivity = activity;
        start();
    }

    /**
     * 供其他扫码界面的子类使用，子类设好界面后调用 start()
     */
    protected CaptureActivityHandler() {
        // mActivity stays null here, so a subclass using this constructor overrides handleDecode,
        // as InvinceCaptureActivityHandler does.
        super(Looper.getMainLooper());
    }

    /**
     * 启动解码线程和相机预览，并开始扫描
     */
    protected void start() {
        // Needs CameraManager.init() already done, since get() is used directly. If no camera is
        // open, the preview and frame request do nothing and no frame arrives.
        mDecodeThread = new HandlerThread("QrCodeDecode");
        mDecodeThread.start();
        mDecodeHandler = new DecodeHandler(mDecodeThread.getLooper());
        // SUCCESS is set first because restartPreviewAndDecode() acts only from SUCCESS; that is
        // what issues the first frame request.
        mState = State.SUCCESS;
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    /**
     * 把解码结果交给界面
     */
    protected void handleDecode(Result result) {
        mActivity.handleDecode(result);
    }

    @Override
    public void handleMessage(Message msg) {
        if (mState == State.DONE) {
            return;
        }
        switch (msg.what) {
            case MSG_DECODE_SUCCEEDED:
                // No new frame is requested here, so scanning pauses until
                // restartPreviewAndDecode() is called.
                mState = State.SUCCESS;
                handleDecode((Result) msg.obj);
                break;
            case MSG_DECODE_FAILED:
                // 这一帧没有二维码，取下一帧
                mState = State.PREVIEW;
                CameraManager.get().requestPreviewFrame(mDecodeHandler, MSG_DECODE);
                break;
            default:
                break;
        }
    }

    /**
     * 停止预览和解码线程，返回时解码线程已结束
     */
    public void quitSynchronously() {
        mState = State.DONE;
        CameraManager.get().stopPreview();
        mDecodeThread.quit();
        try {
            // The wait is bounded at 500 ms, so a frame still being decoded may finish after this
            // returns; its result is then ignored because of DONE.
            mDecodeThread.join(500L);
        } catch (InterruptedException e) {
            // Restores the interrupt flag swallowed by join so callers can still see it.
            Thread.currentThread().interrupt();
        }
        // Drops results the decode thread already posted but this handler has not yet handled.
        removeMessages(MSG_DECODE_SUCCEEDED);
        removeMessages(MSG_DECODE_FAILED);
    }

    /**
     * 扫描成功后重新开始扫描
     */
    public void restartPreviewAndDecode() {
        // The SUCCESS check means a call while a frame is already pending does not add a second
        // request.
        if (mState == State.SUCCESS) {
            mState = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(mDecodeHandler, MSG_DECODE);
        }
    }

    /**
     * 解码线程：预览帧 NV21 的亮度平面 -> PlanarYUVLuminanceSource -> HybridBinarizer -> zxing
     */
    private final class DecodeHandler extends Handler {

        private final MultiFormatReader mReader = new MultiFormatReader();

        DecodeHandler(Looper looper) {
            super(looper);
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            // Limits zxing to QR codes and reads their text as UTF-8.
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            mReader.setHints(hints);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what != MSG_DECODE) {
                return;
            }
            byte[] data = (byte[]) msg.obj;
            int width = msg.arg1;
            int height = msg.arg2;
            Result result = null;
            // NV21 puts the full-size luminance plane first, so only width*height bytes are
            // needed; for 640x480 that is 307200 of the 460800 bytes. A shorter or null buffer
            // counts as a failed frame.
            if (data != null && data.length >= width * height) {
                PlanarYUVLuminanceSource source =
                        new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
                try {
                    // decodeWithState reuses the hints set in the constructor instead of setting
                    // them per frame.
                    result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                } catch (ReaderException e) {
                    // 本帧未识别
                } finally {
                    // Runs on success and on failure, clearing reader state before the next frame.
                    mReader.reset();
                }
            }
            if (result != null) {
                CaptureActivityHandler.this.obtainMessage(MSG_DECODE_SUCCEEDED, result).sendToTarget();
            } else {
                // The failure message makes the main thread request the next frame, which keeps
                // the loop going.
                CaptureActivityHandler.this.sendEmptyMessage(MSG_DECODE_FAILED);
            }
        }
    }
}
