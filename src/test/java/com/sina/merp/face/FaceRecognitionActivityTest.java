/*
 * Drives the face screen the way a web page starts it. AI_COMMON.face_request in the browser opens
 * FaceRecognitionActivity, and the test takes that screen's camera. It then feeds the camera
 * synthetic NV21 preview frames that pass or fail the liveness steps, reading the prompt after
 * each frame. A registration uploads the final photo to the Backend rule's server, and a later
 * "check" request compares against it and reports through a toast. open fills browser, screen and
 * camera and show uses them, so open must run before any frame is shown.
 */
package com.sina.merp.face;

import static com.sina.merp.sub_activity.BrowserActivityTest.APP;
import static com.sina.merp.sub_activity.BrowserActivityTest.home;
import static com.sina.merp.sub_activity.BrowserActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.TextView;

import com.sina.merp.Backend;
import com.sina.merp.MainScreen;
import com.sina.merp.R;
import com.sina.merp.sub_activity.BrowserActivity;
import com.sina.merp.view.widget.web.interfaces.forward.AI_COMMON;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FaceRecognitionActivityTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * open appends the action as a query parameter, for example UPLOAD + "?action=check", so each
     * request's upload URL carries its action.
     */
    static final String UPLOAD = "https://gateway.example/portal.example/my_m6/app/index.php/b/face_upload";

    private BrowserActivity browser;
    private FaceRecognitionActivity screen;
    private Camera camera;

    /** The page's face_request (its upload URL names the action): the face screen, its camera previewing. */
    private void open(String action) {
        // The browser is opened once per test instance and reused on a second open, as in the
        // comparison test, where open("check") follows register().
        if (browser == null) browser = com.sina.merp.sub_activity.BrowserActivityTest.open(home(), APP);
        // The camera permission is granted before the page's request, for the camera that the face
        // screen opens.
        shadowOf(browser.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ((AI_COMMON) web().getJavascriptInterface("AI_COMMON")).face_request("{\"action\":\"" + action
                + "\",\"uploadUrl\":\"" + UPLOAD + "?action=" + action + "\",\"passNum\":80,\"jsSuccess\":\"onFace\",\"jsFail\":\"onFaceFail\"}");
        // Idling the main looper runs the work the interface call posted there, so the face
        // screen's intent has been started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertEquals(FaceRecognitionActivity.class.getName(), started.getComponent().getClassName());
        // The screen is built from the exact intent the browser started, so it receives the page's
        // action, upload URL and callback names.
        screen = Robolectric.buildActivity(FaceRecognitionActivity.class, started).setup().get();
        CameraSurfaceView view = screen.findViewById(R.id.view_camera_surface);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Robolectric's fake surface holder does not fire its callbacks by itself. Calling
        // surfaceCreated by hand lets CameraSurfaceView open its camera. The loop runs over an
        // array copy, so a callback that changes the list does not disturb it.
        for (SurfaceHolder.Callback c : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) c.surfaceCreated(holder);
        try {
            // mCamera is private. Reading it gives show a camera whose shadow can deliver preview
            // frames.
            java.lang.reflect.Field f = CameraSurfaceView.class.getDeclaredField("mCamera");
            f.setAccessible(true);
            camera = (Camera) f.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * One 640x480 NV21 frame of the front camera held upright: a face whose up points along +x, 240 px square,
     * on a grey wall. yaw and pitch (-1, 0, 1) turn the head by leaving one side of the face out of view.
     */
    static byte[] face(int faces, boolean mouthOpen, int yaw, int pitch) {
        // NV21 layout: w*h luma bytes, then w*h/2 interleaved chroma bytes, here 307200 + 153600 =
        // 460800 bytes.
        int w = 640, h = 480;
        byte[] f = new byte[w * h * 3 / 2];
        // Luma 200 with neutral chroma 128 paints the grey wall.
        java.util.Arrays.fill(f, 0, w * h, (byte) 200);
        java.util.Arrays.fill(f, w * h, f.length, (byte) 128);
        for (int k = 0; k < faces; k++) {
            // With one face, it is 240 px square and centred at x=320. With two faces, each is 200
            // px and centred at x=170 and x=470, spanning 70..270 and 370..570, so they never
            // overlap.
            int cx = faces == 1 ? 320 : 170 + 300 * k, cy = 240, side = faces == 1 ? 240 : 200;
            for (int x = cx - side / 2; x < cx + side / 2; x++) {
                for (int y = cy - side / 2; y < cy + side / 2; y++) {
                    // v and u are offsets from the centre as a fraction of the side, each within
                    // -0.5..0.5. v runs along x, which is the face's up direction.
                    float v = (x - cx) / (float) side, u = (y - cy) / (float) side;
                    boolean inner = Math.abs(u) < 0.45f && Math.abs(v) < 0.45f;
                    // A turn leaves out one half of the inner square. yaw -1 skips pixels with u <
                    // -0.05, and pitch 1 skips pixels with v > 0.05. The outer band, where |u| or
                    // |v| is at least 0.45, is always drawn.
                    if (inner && (yaw != 0 && u * yaw > 0.05f || pitch != 0 && v * pitch > 0.05f)) continue;
                    // The open mouth is a dark band (luma 60) with |u| < 0.15 and v between -0.40
                    // and -0.14, on the side opposite the face's up.
                    boolean mouth = mouthOpen && Math.abs(u) < 0.15f && v > -0.40f && v < -0.14f;
                    f[y * w + x] = (byte) (mouth ? 60 : 170);
                    // Each 2x2 pixel block shares one chroma pair, found at row y/2 and column
                    // (x/2)*2 after the luma plane. The pair 150, 110 sets the face's colour apart
                    // from the grey.
                    int uv = w * h + (y / 2) * w + (x / 2) * 2;
                    f[uv] = (byte) 150;
                    f[uv + 1] = (byte) 110;
                }
            }
        }
        return f;
    }

    private String show(byte[] frame) {
        // Hands the frame to the preview callback registered on the camera, then idles the main
        // looper so the screen's prompt update runs before the text is read.
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) screen.findViewById(R.id.tv_face_active)).getText().toString();
    }

    /** Opens the mouth, shakes and nods the head: the steps the check asks for, then the photo. */
    private void passLiveness() {
        // Each step's prompt is read from a frame shown after the previous step's action frame.
        // The frames that perform an action are not themselves checked.
        show(face(1, false, 0, 0));
        assertEquals("请张张嘴", show(face(1, false, 0, 0)));
        show(face(1, true, 0, 0));
        // The shake uses both sides, a yaw -1 frame and then a yaw 1 frame. The nod likewise uses
        // pitch -1 and then pitch 1.
        assertEquals("请左右摇摇头", show(face(1, false, -1, 0)));
        show(face(1, false, 1, 0));
        assertEquals("请上下点点头", show(face(1, false, 0, -1)));
        show(face(1, false, 0, 1));
        assertEquals("即将完成对比，请把脸部对准扫描框", show(face(1, false, 0, 0)));
    }

    /** The user's registration: a live face, its photo previewed, then uploaded. */
    private void register() {
        open("registration");
        passLiveness();
        Backend.await("the photo", 20, () -> screen.findViewById(R.id.ll_upload).isShown());
        screen.findViewById(R.id.btn_upload).performClick();
        // Registration's success is read through MainScreen.toast. The comparisons use toast()
        // below, which picks out only the comparison's text.
        Backend.await("the registration", 20, () -> "上传成功".equals(MainScreen.toast()));
    }

    /** The comparison's toast; a late answer of an earlier test's screen may show a toast of its own meanwhile. */
    static String toast() {
        // Scans every toast shown in the app so far and returns the first whose text has the
        // comparison prefix. It returns null until such a toast exists, which the tests' await
        // polls for.
        for (android.widget.Toast t : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getShownToasts()) {
            String text = ((TextView) t.getView().findViewById(R.id.toasttext)).getText().toString();
            if (text.startsWith("比对")) return text;
        }
        return null;
    }

    @Test
    public void aRegisteredLiveFacePassesTheComparison() {
        register();
        // open reuses the browser from register() and sends a second face request, this time with
        // the check action.
        open("check");
        passLiveness();
        Backend.await("the comparison", 20, () -> "比对成功".equals(toast()));
    }

    @Test
    public void aFaceNeverRegisteredFailsTheComparison() {
        open("check");
        passLiveness();
        // Waits for any comparison toast, then asserts that it is the failure text. A success
        // therefore fails the test at once rather than timing out.
        Backend.await("the comparison", 20, () -> toast() != null);
        assertEquals("比对失败", toast());
    }

    @Test
    public void aRegistrationPhotoIsPreviewedAndCanBeRetaken() {
        open("registration");
        passLiveness();
        Backend.await("the photo's preview", 20, () -> screen.findViewById(R.id.img_preview).isShown());
        assertFalse(screen.findViewById(R.id.tv_face_active).isShown());
        assertTrue(screen.findViewById(R.id.btn_reset).isShown());

        // The retake control hides the preview and shows the camera again. The liveness steps then
        // restart from their first prompt.
        screen.findViewById(R.id.btn_reset).performClick();
        assertFalse(screen.findViewById(R.id.img_preview).isShown());
        assertTrue(screen.findViewById(R.id.view_camera_surface).isShown());
        show(face(1, false, 0, 0));
        assertEquals("请张张嘴", show(face(1, false, 0, 0)));
        assertTrue(screen.findViewById(R.id.tv_face_active).isShown());
    }

    @Test
    public void noFaceOrTwoFacesAreNotChecked() {
        open("check");
        // Both frames are shown right after open, before any liveness step. The two-face prompt
        // ends with the count 2 that face(2, ...) drew.
        assertEquals("未检出人脸", show(face(0, false, 0, 0)));
        assertEquals("获取到多张人脸：2", show(face(2, false, 0, 0)));
    }
}
