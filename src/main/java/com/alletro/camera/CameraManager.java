/*
 * Keeps one process-wide camera wrapper: the first init() creates it, and get() returns null
 * before that. openDriver() opens the camera, sets focus, preview size and rotation, then binds
 * the surface. startPreview() and stopPreview() track in mPreviewing whether frames are flowing.
 * requestPreviewFrame() delivers one frame per call, and only while previewing. The public
 * instance methods are synchronized, so the camera and the flag change under one lock.
 */
package com.alletro.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * 扫码相机管理：打开/关闭后置摄像头，开始/停止预览，按需取一帧预览数据（NV21）交给解码线程。
 */
@SuppressWarnings("deprecation")
public final class CameraManager {

    private static CameraManager sCameraManager;

    private final Context mContext;
    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private boolean mPreviewing;

    private CameraManager(Context context) {
        // The application context is kept, so the long-lived singleton does not hold on to the
        // caller's activity.
        mContext = context.getApplicationContext();
    }

    /**
     * 在使用 get() 之前调用一次
     */
    public static void init(Context context) {
        if (sCameraManager == null) {
            sCameraManager = new CameraManager(context);
        }
    }

    public static CameraManager get() {
        return sCameraManager;
    }

    /**
     * 打开后置摄像头并绑定预览 surface；没有可用摄像头时抛出 IOException
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (mCamera == null) {
            // Camera.open() with no id opens the first back-facing camera and returns null when
            // there is none; the next check turns that into an IOException.
            mCamera = Camera.open();
            if (mCamera == null) {
                throw new IOException("no back-facing camera");
            }
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
            // Read back after setParameters, so it is the size the camera actually uses; it
            // becomes the width and height sent with every frame.
            mPreviewSize = mCamera.getParameters().getPreviewSize();
            mCamera.setDisplayOrientation(getDisplayOrientation());
        }
        // Runs on every call, also when the camera is already open, so a new surface holder can be
        // bound again.
        mCamera.setPreviewDisplay(holder);
    }

    public synchronized void closeDriver() {
        if (mCamera != null) {
            // Stopping first clears the callback and resets mPreviewing, so a later startPreview()
            // on a reopened camera is not skipped.
            stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public synchronized void startPreview() {
        if (mCamera != null && !mPreviewing) {
            mCamera.startPreview();
            mPreviewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (mCamera != null && mPreviewing) {
            // Clearing the one-shot callback drops any pending frame request, so no frame reaches
            // a handler after the stop.
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mPreviewing = false;
        }
    }

    /**
     * 下一帧预览数据以 Message(what, 宽, 高, byte[] NV21) 发给 handler
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        if (mCamera != null && mPreviewing) {
            final Camera.Size size = mPreviewSize;
            // A one-shot callback fires for the next frame only, so each decode round calls this
            // again; a second call before that frame replaces the first callback.
            mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
                }
            });
        }
    }

    /**
     * 预览画面相对屏幕当前方向需要顺时针转的角度
     */
    private int getDisplayOrientation() {
        int degrees = 0;
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        // 后置摄像头的传感器通常装成横向 90 度
        int cameraOrientation = 90;
        if (Camera.getNumberOfCameras() > 0) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            cameraOrientation = info.orientation;
        }
        // Adding 360 keeps the difference non-negative before the modulo. With a sensor at 90,
        // screen rotation 0 gives 90 and rotation 90 gives 0. Rotation 270 gives (90 - 270 + 360)
        // % 360 = 180.
        return (cameraOrientation - degrees + 360) % 360;
    }
}
