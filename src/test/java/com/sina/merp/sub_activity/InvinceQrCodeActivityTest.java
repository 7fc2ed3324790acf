/*
 * Exercises the invoice QR scanner that the web page's AI_COMMON bridge opens. openScanner calls
 * the bridge's Invoice method with a JSON request, checks that the browser started the scanner and
 * is finishing, and then builds the scanner from that intent. QrFrames feeds the camera a frame
 * carrying the invoice text, and the tests poll for dialogs raised over the scanner. One test
 * scans the same invoice twice and expects the stub server to keep a single row. The other makes
 * the server answer with plain text and closes the resulting dialog with back.
 */
package com.sina.merp.sub_activity;

import static com.sina.merp.sub_activity.BrowserActivityTest.APP;
import static com.sina.merp.sub_activity.BrowserActivityTest.home;
import static com.sina.merp.sub_activity.BrowserActivityTest.open;
import static com.sina.merp.sub_activity.BrowserActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.alletro.QrFrames;
import com.sina.merp.Backend;
import com.sina.merp.view.widget.web.interfaces.forward.AI_COMMON;

import merpserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class InvinceQrCodeActivityTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * The raw text the fake camera frame carries; both scans in the first test use this same
     * value, which is what makes the second scan a repeat.
     */
    static final String INVOICE = "01,04,3100193130,12345678,268.00,20261201,12345678901234567890,ABCD";

    @Before
    public void beep() {
        // Gives every media source a 200 ms duration and no preparation delay, so the scanner's
        // beep can play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /** The page's Invoice: the invoice scanner it opens in its place. */
    static InvinceQrCodeActivity openScanner() {
        BrowserActivity browser = open(home(), APP);
        ((AI_COMMON) web().getJavascriptInterface("AI_COMMON")).Invoice("{\"requestUrl\":\"scan_invoice\",\"clickTitle\":\"手动录入发票\","
                + "\"highLightTitle\":\"手动录入\",\"clickUrl\":\"" + APP + "\",\"backUrl\":\"\"}");
        // The bridge call starts the scanner through the browser, so the intent is taken from the
        // browser's started activities.
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertEquals(InvinceQrCodeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(browser.isFinishing());
        // the scan laser moves one step a frame, as the clock advances
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(InvinceQrCodeActivity.class, started).setup().get();
    }

    static View dialog() {
        // Returns null while no dialog has been shown, so await conditions can call it before the
        // server has replied.
        return ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void anInvoiceShowsTheServersDialogAndASecondScanIsRefused() {
        InvinceQrCodeActivity scanner = openScanner();
        Camera camera = QrFrames.camera(scanner);
        QrFrames.show(camera, INVOICE);
        QrFrames.await("the server's dialog", 20, () -> dialog() != null && QrFrames.find(dialog(), "发票信息") != null);
        assertEquals("李四", StubServer.find("invoices", "key", "3100193130-12345678").get("name"));

        // 继续扫描 scans again: the same invoice is known now
        QrFrames.tap(dialog(), "继续扫描");
        // Advances the main looper by 100 ms so the work queued by the tap runs before the dialog
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        QrFrames.show(camera, INVOICE);
        QrFrames.await("the refusal", 20, () -> dialog() != null && QrFrames.find(dialog(), "发票已存在") != null);
        // One row after two scans shows that the repeated invoice was refused rather than stored
        // again.
        assertEquals(1, StubServer.table("invoices").size());
    }

    @Test
    public void aReplyThatIsNoDialogCanBeClosedWithBack() {
        // the service answers with a plain text in place of its dialog
        StubServer.route("scan_invoice", r -> "{\"status\":0,\"data\":\"系统维护中\",\"msg\":\"\"}");
        InvinceQrCodeActivity scanner = openScanner();
        QrFrames.show(QrFrames.camera(scanner), INVOICE);
        // The second condition passes over the loading dialog that shows 处理中..., so the wait ends
        // only on the dialog raised by the reply.
        QrFrames.await("the dialog", 20, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && QrFrames.find(dialog(), "处理中...") == null);
        // Back on the dialog itself must close it even though the reply carried no dialog content.
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }
}
