/*
 * Keeps a single process-wide front camera for face recording. RecordVideoSurfaceView drives it by
 * calling doOpenCamera, then doStartPreview, then doDestroyCamera when its surface goes away.
 * While the preview runs, every NV21 frame is copied into mNv21 under that array's lock. Readers
 * get both buffers from getPreviewDate and should lock mNv21 while copying out of it, so they
 * never see a half-written frame. The record directory set by createRecordDir is where delFile
 * looks for the recording.
 */
package com.sina.merp.face;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 刷脸录像用的相机：打开前置摄像头，以 640x480 NV21 预览，每帧拷入 getPreviewDate() 给出的帧缓冲供人脸跟踪；
 * 录像文件放在 createRecordDir() 建的目录里。
 */
@SuppressWarnings("deprecation")
public class RecordVideoInterface {

    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;
    private static final String RECORD_FILE_NAME = "face_record.mp4";

    /**
     * Created lazily by getInstance; doDestroyCameraInterface clears it so that the next call
     * builds a fresh instance.
     */
    private static RecordVideoInterface sInstance;

    private final Context mContext;
    private Camera mCamera;
    private boolean mPreviewing;
    private MediaRecorder mMediaRecorder;
    private File mRecordDir;
    /** [0] 跟踪线程的工作缓冲，[1] 最新一帧（拷入时锁住它） */
    private final byte[] mBuffer = new byte[PREVIEW_WIDTH * PREVIEW_HEIGHT * 3 / 2];
    /**
     * The size is one NV21 frame, 12 bits per pixel: 640*480 = 307200 luma bytes plus 153600
     * interleaved chroma bytes, 460800 in all.
     */
    private final byte[] mNv21 = new byte[PREVIEW_WIDTH * PREVIEW_HEIGHT * 3 / 2];

    private RecordVideoInterface(Context context) {
        // Only the application context is kept, so the long-lived singleton never holds on to an
        // Activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized RecordVideoInterface getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RecordVideoInterface(context);
        }
        return sInstance;
    }

    /**
     * 创建录像文件夹
     */
    public void createRecordDir() {
        File base = mContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // getExternalFilesDir returns null when external storage is unavailable, so the app's
        // internal files folder is used instead.
        if (base == null) {
            base = mContext.getFilesDir();
        }
        mRecordDir = new File(base, "face");
        if (!mRecordDir.exists()) {
            mRecordDir.mkdirs();
        }
    }

    /**
     * 打开摄像头（cameraId 1 为前置，没有时用默认摄像头），已打开则不重复打开
     */
    public void doOpenCamera(SurfaceHolder holder, int cameraId) {
        // A second open is skipped, so opening again while the surface is recreated keeps the
        // current camera.
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            try {
                mCamera = Camera.open();
            } catch (RuntimeException e1) {
                mCamera = null;
            }
        }
    }

    /**
     * 开始预览。previewRate 是预览宽高比，帧固定为 640x480（4:3），与人脸跟踪读取的尺寸一致。
     */
    public void doStartPreview(SurfaceHolder holder, float previewRate) {
        // Needs a camera from doOpenCamera; a second call while previewing does nothing.
        if (mCamera == null || mPreviewing) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        // The preview size is set only if the camera lists 640x480; otherwise the camera keeps its
        // current size and the frames may not match mNv21.
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width == PREVIEW_WIDTH && size.height == PREVIEW_HEIGHT) {
                parameters.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
                break;
            }
        }
        parameters.setPreviewFormat(android.graphics.ImageFormat.NV21);
        mCamera.setParameters(parameters);
        // 竖屏显示
        mCamera.setDisplayOrientation(90);
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
            // If the display cannot be attached, preview is not started and mPreviewing stays
            // false, so a later call can try again.
            return;
        }
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                synchronized (mNv21) {
                    // At most mNv21's length is copied, so a larger frame is cut short rather than
                    // overflowing the buffer, and a smaller one leaves the tail from earlier
                    // frames.
                    System.arraycopy(data, 0, mNv21, 0, Math.min(data.length, mNv21.length));
                }
            }
        });
        mCamera.startPreview();
        mPreviewing = true;
    }

    /**
     * [0] 工作缓冲 byte[]，[1] 预览帧 byte[]（NV21，640x480）
     */
    public List<Object> getPreviewDate() {
        List<Object> list = new ArrayList<>();
        list.add(mBuffer);
        list.add(mNv21);
        return list;
    }

    /**
     * 停止录像（正在录时）
     */
    public void stopRecord() {
        if (mMediaRecorder != null) {
            try {
                // MediaRecorder.stop throws a RuntimeException when nothing valid was recorded;
                // that is logged here, and the recorder stays for releaseRecord.
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 释放录像器
     */
    public void releaseRecord() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    /**
     * 停止预览并释放摄像头
     */
    public void doDestroyCamera() {
        if (mCamera != null) {
            // The callback is cleared before stopping and releasing, so no more frames are copied
            // into mNv21 after the camera is gone.
            mCamera.setPreviewCallback(null);
            if (mPreviewing) {
                mCamera.stopPreview();
            }
            mCamera.release();
            mCamera = null;
        }
        mPreviewing = false;
    }

    /**
     * 释放本实例，下次 getInstance 重新创建
     */
    public void doDestroyCameraInterface() {
        doDestroyCamera();
        synchronized (RecordVideoInterface.class) {
            // The static is cleared only if it still points at this object, so an instance created
            // since then survives.
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    /**
     * 删除录像文件
     */
    public void delFile() {
        if (mRecordDir != null) {
            File file = new File(mRecordDir, RECORD_FILE_NAME);
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
