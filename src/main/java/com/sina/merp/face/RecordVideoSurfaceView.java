/*
 * Gives the face recording screen a surface whose lifecycle drives the shared
 * RecordVideoInterface: it opens the camera and starts preview when the surface is created, and
 * releases the camera when the surface is destroyed. Size changes are ignored.
 */
package com.sina.merp.face;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 刷脸录像的预览 surface：创建时打开前置摄像头开始预览，销毁时释放摄像头
 */
@SuppressWarnings("deprecation")
public class RecordVideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    /** 预览宽高比 640:480 */
    private static final float PREVIEW_RATE = 1.333f;

    public RecordVideoSurfaceView(Context context) {
        this(context, null);
    }

    public RecordVideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public SurfaceHolder getSurfaceHolder() {
        return getHolder();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        RecordVideoInterface recordVideo = RecordVideoInterface.getInstance(getContext());
        // The front-facing constant (1) is passed as the camera id; doOpenCamera falls back to the
        // default camera if that id fails.
        recordVideo.doOpenCamera(holder, Camera.CameraInfo.CAMERA_FACING_FRONT);
        recordVideo.doStartPreview(holder, PREVIEW_RATE);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the camera is released; the singleton itself stays for the next surface.
        RecordVideoInterface.getInstance(getContext()).doDestroyCamera();
    }
}
