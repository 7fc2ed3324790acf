package com.alletro;

import static com.alletro.QrFrames.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import com.sina.merp.Backend;
import com.sina.merp.R;
import com.sina.merp.sub_activity.BrowserActivity;
import com.sina.merp.sub_activity.BrowserActivityTest;
import com.sina.merp.sub_activity.QRFilterActivity;
import com.sina.merp.sub_activity.ScanResultActivity;

import java.math.BigInteger;
import java.security.MessageDigest;

import merpserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QrCodeActivityTest {

    @Rule
    public Backend backend = new Backend();

    private Activity home;
    private ActivityController<QrCodeActivity> scanner;

    /** The beep is a short sound to the player. */
    @org.junit.Before
    public void beep() {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /** Taps Home's scan tile and opens the scanner it starts. */
    private QrCodeActivity openScanner() {
        // the main screen opens on the tab shown last (a static an earlier test may have left on another tab)
        if (home == null) {
            com.sina.merp.Entrance.setAtyIndicator(com.sina.merp.Entrance.TAB_HOME);
            home = BrowserActivityTest.home();
        }
        // the scan laser moves one step a frame, as the clock advances
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        home.findViewById(R.id.rl_scan).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(QrCodeActivity.class.getName(), started.intent.getComponent().getClassName());
        scanner = Robolectric.buildActivity(QrCodeActivity.class, started.intent).setup();
        return scanner.get();
    }

    /** Scans text from Home: the scanner reads the frame, hands the result back to Home and closes. */
    private void scan(String text) {
        QrCodeActivity qr = openScanner();
        QrFrames.show(QrFrames.camera(qr), text);
        QrFrames.await("the decoded code", 10, qr::isFinishing);
        // the laser has stopped with the result: frames run as they come again
        org.robolectric.shadows.ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        shadowOf(home).receiveResult(new Intent(home, QrCodeActivity.class), shadowOf(qr).getResultCode(),
                shadowOf(qr).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen started next from the scanner or from Home. */
    private Intent next(Class<?> screen) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Activity from : new Activity[] {scanner.get(), home, com.sina.merp.AppManager.create().topActivity()}) {
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent().getClassName().equals(screen.getName())) return i;
            }
        }
        throw new AssertionError("no " + screen.getSimpleName() + " started");
    }

    /** A login code of the web page's session sid, as the backend makes it: md5 check, then sid with fillers. */
    static String loginCode(String sid) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < sid.length(); i++) b.append(sid.charAt(i)).append('x');
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b.toString().getBytes())));
        return "https://vpn.example/staffvdun/qr?d=" + md5.substring(8, 24) + b;
    }

    private static com.sina.merp.view.widget.qrcode.CrossLoginLayout crossLogin(QRFilterActivity confirm) {
        return (com.sina.merp.view.widget.qrcode.CrossLoginLayout)
                ((android.view.ViewGroup) confirm.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void urlCodeOpensTheBrowser() {
        String url = "https://gateway.example/portal.example/my_m6/app/index.php/b/app-page?id=101";
        scan(url);
        ScanResultActivity result = Robolectric.buildActivity(ScanResultActivity.class, next(ScanResultActivity.class)).setup().get();
        scanner.pause().stop().destroy();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "打开");
        assertEquals(url, next(BrowserActivity.class).getStringExtra("url"));
        assertTrue(result.isFinishing());
    }

    @Test
    public void plainTextShowsTheResultToCopy() {
        scan("会议室 A-302");
        Robolectric.buildActivity(ScanResultActivity.class, next(ScanResultActivity.class)).setup();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "复制");
        ClipboardManager clip = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("会议室 A-302", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void loginCodeIsConfirmedAndTheServerAcceptsTheLogin() throws Exception {
        scan(loginCode("a1b2c3d4e5f6a7b8"));
        Intent[] started = new Intent[1];
        Backend.await("the confirm screen", 20, () -> (started[0] = poll(QRFilterActivity.class)) != null);
        assertEquals("登录 MERP 网页版", started[0].getStringExtra("msg"));
        QRFilterActivity confirm = Robolectric.buildActivity(QRFilterActivity.class, started[0]).setup().get();
        crossLogin(confirm).getConfirmBtn().performClick();
        Backend.await("the login confirmed", 20, () -> ShadowToast.shownToastCount() > 0);
        assertEquals("操作成功", toast());
        assertTrue(confirm.isFinishing());
        assertEquals("confirmed", StubServer.find("qr_sessions", "sid", "a1b2c3d4e5f6a7b8").get("status"));
        assertEquals("lisi@corp.example", StubServer.find("qr_sessions", "sid", "a1b2c3d4e5f6a7b8").get("user"));
    }

    @Test
    public void aUsedOrForgedLoginCodeIsRefused() throws Exception {
        StubServer.find("qr_sessions", "sid", "a1b2c3d4e5f6a7b8").put("status", "confirmed");
        scan(loginCode("a1b2c3d4e5f6a7b8"));
        Intent[] started = new Intent[1];
        Backend.await("the confirm screen", 20, () -> (started[0] = poll(QRFilterActivity.class)) != null);
        QRFilterActivity confirm = Robolectric.buildActivity(QRFilterActivity.class, started[0]).setup().get();
        crossLogin(confirm).getConfirmBtn().performClick();
        Backend.await("the refusal", 20, () -> ShadowToast.shownToastCount() > 0);
        assertEquals("二维码已使用", toast());
        assertTrue(!confirm.isFinishing());

        scan("https://vpn.example/staffvdun/qr?d=0000000000000000a1b2c3d4");
        assertEquals("二维码错误", toast());
    }

    @Test
    public void shortLinkIsResolvedAndOpened() {
        scan("http://vpn.corp.example/s/Ab3dE9");
        Intent[] started = new Intent[1];
        Backend.await("the resolved link's confirm screen", 20, () -> (started[0] = poll(QRFilterActivity.class)) != null);
        assertEquals("a1b2c3d4e5f6a7b8", started[0].getStringExtra("sid"));
    }

    @Test
    public void merpCodeOpensItsPageInTheBrowser() {
        scan("merp__meeting_checkin_1");
        scanner.pause().stop().destroy();
        assertEquals("https://merpproxy.example/my.erp.example/my_m2/index.php/api/scan/todo?msg=merp__meeting_checkin_1",
                next(BrowserActivity.class).getStringExtra("url"));
    }

    @Test
    public void invoiceCodeShowsTheServersDialog() {
        QrCodeActivity qr = openScanner();
        Camera camera = QrFrames.camera(qr);
        QrFrames.show(camera, "01,04,3100193130,12345678,268.00,20261201,12345678901234567890,ABCD");
        QrFrames.await("the server's dialog", 20, () -> ShadowDialog.getLatestDialog() != null
                && QrFrames.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "发票信息") != null);
        assertEquals("268.00", StubServer.find("invoices", "key", "3100193130-12345678").get("amount"));
    }

    @Test
    public void anInvoiceReplyWithoutButtonsCanBeClosedWithBack() {
        // an error reply of the service: a title and text, no "Handlers"
        StubServer.route("scan_invoice", r -> "{\"status\":0,\"data\":{\"title\":\"系统维护\",\"content\":\"请稍后再试\"},\"msg\":\"\"}");
        QrCodeActivity qr = openScanner();
        QrFrames.show(QrFrames.camera(qr), "01,04,3100193130,12345678,268.00,20261201,12345678901234567890,ABCD");
        QrFrames.await("the server's dialog", 20, () -> ShadowDialog.getLatestDialog() != null
                && QrFrames.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "系统维护") != null);
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void torchTogglesAndIsOffOnLeaving() {
        QrCodeActivity qr = openScanner();
        Camera camera = QrFrames.camera(qr);
        Camera.Parameters p = camera.getParameters();
        p.set("flash-mode-values", "off,torch");
        camera.setParameters(p);
        TextView torch = qr.findViewById(R.id.mTvFlashLightText);
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(qr.getString(R.string.qr_code_close_flash_light), torch.getText().toString());
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        torch.performClick();
        scanner.pause().stop();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(qr.getString(R.string.qr_code_open_flash_light), torch.getText().toString());
    }

    private Intent poll(Class<?> screen) {
        try {
            return next(screen);
        } catch (AssertionError e) {
            return null;
        }
    }

    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toasttext)).getText().toString();
    }
}
