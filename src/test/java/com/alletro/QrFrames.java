package com.alletro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mylhyl.zxing.scanner.ScannerView;
import com.sina.merp.R;

import java.util.Map;

import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Test fixture: the camera side of a scanner screen. Robolectric creates no surface by itself, so {@link #camera}
 * creates the scanner view's preview surface through its holder, then hands back the camera the view opened;
 * {@link #show} puts a QR code (made with zxing's writer) in front of it as one NV21 preview frame.
 */
public final class QrFrames {

    private QrFrames() {
    }

    /** The scanner screen's camera, previewing on its surface. */
    public static Camera camera(Activity screen) {
        ScannerView view = screen.findViewById(R.id.scanner_view);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof SurfaceView) {
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view.getChildAt(i)).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback c : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                    c.surfaceCreated(holder);
                }
            }
        }
        try {
            java.lang.reflect.Field f = ScannerView.class.getDeclaredField("mCamera");
            f.setAccessible(true);
            return (Camera) f.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** One preview frame showing text as a QR code in the middle of a white field. */
    public static void show(Camera camera, String text) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height, side = Math.min(w, h) * 2 / 5;
        byte[] nv21 = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 0xEB);
        java.util.Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        try {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side,
                    Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
            int left = (w - side) / 2, top = (h - side) / 2;
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (code.get(x, y)) nv21[(top + y) * w + left + x] = 16;
                }
            }
        } catch (com.google.zxing.WriterException e) {
            throw new AssertionError(e);
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view showing this text (a dialog's button, a link) under root. */
    public static void tap(android.view.View root, String text) {
        android.view.View v = find(root, text);
        if (v == null) throw new AssertionError("nothing shows " + text);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static android.view.View find(android.view.View root, String text) {
        if (root instanceof android.widget.TextView && root.isShown()
                && text.contentEquals(((android.widget.TextView) root).getText())) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Runs the main looper until the condition holds, a frame (16 ms of the clock) at a time: the scanner screen's
     * laser wants a new frame after each frame, so the choreographer is paused while it runs.
     */
    public static void await(String what, int seconds, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
