/*
 * Shows a live camera preview and keeps the newest frame, so a photo can be built from it without
 * a separate capture. The camera starts only when setNeedShow(true) has been called and the
 * surface exists; whichever of the two happens second starts it. Losing the surface, or calling
 * setNeedShow(false), stops the preview and releases the camera. onPreviewFrame and getPic share
 * the latest frame and the preview size under this object's lock, because getPic may run on
 * another thread.
 */
package com.sina.merp.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * 刷脸预览：前置摄像头以 640x480 NV21 竖屏预览，每帧交给 CameraCallback.onPreviewFrame；
 * getPic() 把最新一帧转成正向照片，在主线程交给 CameraCallback.onTakePhoto。
 */
@SuppressWarnings("deprecation")
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;

    public interface CameraCallback {
        void onPreviewFrame(byte[] data, Camera camera);

        void onTakePhoto(Bitmap bitmap);
    }

    /**
     * Bound to the main looper, so onTakePhoto reaches the UI thread even when getPic runs on a
     * worker thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private CameraCallback mCameraCallback;
    private Camera mCamera;
    private Camera.Size mPreviewSize;
    /** 照片需顺时针旋转的角度（摄像头传感器方向） */
    private int mPictureRotation;
    /**
     * Keeps the request, so that surfaceCreated can start a preview that setNeedShow could not
     * start before the surface was ready.
     */
    private boolean mNeedShow;
    private boolean mSurfaceReady;
    private boolean mPreviewing;
    /**
     * Newest preview frame, guarded by the same lock as mPreviewSize; it stays null until the
     * first frame arrives, and getPic does nothing until then.
     */
    private byte[] mLastFrame;

    public CameraSurfaceView(Context context) {
        this(context, null);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setCameraCallback(CameraCallback cameraCallback) {
        mCameraCallback = cameraCallback;
    }

    /**
     * true 打开摄像头并预览（surface 就绪后），false 停止预览并释放摄像头
     */
    public void setNeedShow(boolean needShow) {
        mNeedShow = needShow;
        if (needShow) {
            startPreview();
        } else {
            releaseCamera();
        }
    }

    /**
     * 拍照：取最新的预览帧（可在工作线程调用）
     */
    public void getPic() {
        byte[] frame;
        int width;
        int height;
        // Only the frame reference and its size are read under the lock; the slow conversion runs
        // outside it, so onPreviewFrame is not held up.
        synchronized (this) {
            if (mLastFrame == null || mPreviewSize == null) {
                return;
            }
            frame = mLastFrame;
            width = mPreviewSize.width;
            height = mPreviewSize.height;
        }
        Bitmap bitmap = nv21ToBitmap(frame, width, height);
        if (mPictureRotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(mPictureRotation);
            // Rotating swaps the photo's sides when the angle is 90 or 270: a 640x480 frame turned
            // by 270 becomes 480x640.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }
        final Bitmap photo = bitmap;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCameraCallback != null) {
                    mCameraCallback.onTakePhoto(photo);
                }
            }
        });
    }

    private void startPreview() {
        // Returns quietly when the surface is not ready or a preview is already running, so
        // repeated calls do no harm.
        if (!mSurfaceReady || mPreviewing) {
            return;
        }
        if (mCamera == null && !openCamera()) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The frame callback is set before startPreview, so the very first frame is stored.
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
        mPreviewing = true;
    }

    /**
     * 打开前置摄像头（没有时用默认摄像头），设置 640x480 NV21 和竖屏显示方向
     */
    private boolean openCamera() {
        int cameraId = -1;
        // Used only when there is no front camera and Camera.open() picks the default one.
        int orientation = 270;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                orientation = info.orientation;
                break;
            }
        }
        try {
            mCamera = cameraId >= 0 ? Camera.open(cameraId) : Camera.open();
        } catch (RuntimeException e) {
            mCamera = null;
        }
        if (mCamera == null) {
            return false;
        }
        // If 640x480 is not offered, the camera's current preview size stays in use.
        Camera.Parameters parameters = mCamera.getParameters();
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width == PREVIEW_WIDTH && size.height == PREVIEW_HEIGHT) {
                parameters.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
                break;
            }
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        mCamera.setParameters(parameters);
        synchronized (this) {
            // The size is read back from the camera rather than assumed, because the 640x480
            // request may not have been applied.
            mPreviewSize = mCamera.getParameters().getPreviewSize();
        }
        mPictureRotation = orientation;
        // 前置摄像头预览是镜像的，竖屏显示需转 (360 - orientation)
        mCamera.setDisplayOrientation((360 - orientation) % 360);
        return true;
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The callback is cleared before stopping, so no frame is delivered to a camera that
            // is being released.
            mCamera.setPreviewCallback(null);
            if (mPreviewing) {
                mCamera.stopPreview();
            }
            mCamera.release();
            mCamera = null;
        }
        // Reset even when no camera was open, so the next startPreview opens the camera again.
        mPreviewing = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        synchronized (this) {
            // The frame is stored before the callback runs, so getPic sees it even if the callback
            // is slow.
            mLastFrame = data;
        }
        if (mCameraCallback != null) {
            mCameraCallback.onPreviewFrame(data, camera);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mNeedShow) {
            startPreview();
        }
    }

    /**
     * Size changes are ignored; the preview keeps the size and display orientation set in
     * openCamera.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        releaseCamera();
    }

    /**
     * NV21（Y 平面 + 交错 VU）转 ARGB
     */
    private static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        // The input holds width*height Y bytes followed by half as many VU bytes: for 640x480 that
        // is 307200 + 153600 = 460800 bytes.
        int[] argb = new int[width * height];
        int frameSize = width * height;
        for (int j = 0; j < height; j++) {
            // Each VU row is shared by two Y rows: for width 640, Y rows 2 and 3 both read from
            // 307200 + 640.
            int uvp = frameSize + (j >> 1) * width;
            int v = 0;
            int u = 0;
            for (int i = 0; i < width; i++) {
                int y = (nv21[j * width + i] & 0xff) - 16;
                if (y < 0) {
                    y = 0;
                }
                // One VU pair serves two neighbouring pixels, so it is read only at even columns.
                if ((i & 1) == 0) {
                    v = (nv21[uvp++] & 0xff) - 128;
                    u = (nv21[uvp++] & 0xff) - 128;
                }
                int y1192 = 1192 * y;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                // Each channel is an 18-bit fixed-point value, and the shifts keep its top 8 bits.
                // With y=219 and u=v=0, every channel is 1192*219=261048, so each byte becomes 254
                // and the pixel is 0xfffefefe.
                argb[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Keeps each channel within 0..262143 (2^18-1), so the shifts in nv21ToBitmap never spill into
     * a neighbouring byte.
     */
    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 262143 ? 262143 : value);
    }
}
