/*
 * Exercises the AI_COMMON JavaScript bridge, along with the AI_CLIPBOARD, AI_UPDATE and AI_LOGIN
 * bridges, of a BrowserActivity opened on the APP page. Each test calls a bridge method directly
 * and then plays the Android side through Robolectric: it answers started activities with results,
 * taps menu items or feeds a location. The outcome is read from the javascript: URL the web view
 * loaded last, from started intents, or from stored preferences. Uploads go to the Backend rule's
 * server under PROXY, so their callbacks arrive asynchronously and are waited for.
 */
package com.sina.merp.view.widget.web.interfaces.forward;

import static com.sina.merp.sub_activity.BrowserActivityTest.APP;
import static com.sina.merp.sub_activity.BrowserActivityTest.home;
import static com.sina.merp.sub_activity.BrowserActivityTest.idle;
import static com.sina.merp.sub_activity.BrowserActivityTest.open;
import static com.sina.merp.sub_activity.BrowserActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;
import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.sina.merp.Backend;
import com.sina.merp.Entrance;
import com.sina.merp.R;
import com.sina.merp.data.DataController;
import com.sina.merp.sub_activity.BrowserActivity;
import com.sina.merp.sub_activity.DeptInfoActivity;
import com.sina.merp.sub_activity.InvinceQrCodeActivity;
import com.sina.merp.sub_activity.PdfPreviewActivity;
import com.sina.merp.face.FaceRecognitionActivity;
import com.sina.merp.view.widget.photo.PhotoView;
import com.sina.merp.view.widget.photo.PhotoViewUp;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AI_COMMONTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Base for the upload addresses. Tests append either a path the server serves or one it does
     * not, to reach the success callback or the error callback.
     */
    static final String PROXY = "https://gateway.example/portal.example/my_m6/app/index.php/b/";

    /**
     * Looks the bridge up by the name it is registered under on the current web view, so each call
     * acts on the page the test opened.
     */
    static AI_COMMON bridge() {
        return (AI_COMMON) web().getJavascriptInterface("AI_COMMON");
    }

    /**
     * Bridge callbacks reach the page as javascript: URLs loaded into the web view, so the last
     * loaded URL is the last callback, for example javascript:onScan('...').
     */
    static String lastScript() {
        return web().getLastLoadedUrl();
    }

    /** Taps an item of the browser's photo source menu (album or camera). */
    static void tapPhotoMenu(BrowserActivity browser, Class<? extends View> menuView, int item) {
        ViewGroup frame = browser.findViewById(R.id.main_content);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i).getClass() == menuView) {
                ContextMenuBuilder menu = new ContextMenuBuilder(browser);
                frame.getChildAt(i).createContextMenu(menu);
                for (int j = 0; j < menu.size(); j++) {
                    MenuItem m = menu.getItem(j);
                    if (m.getTitle().toString().equals(browser.getString(item))) {
                        ((MenuItemImpl) m).invoke();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no photo menu");
    }

    /**
     * Writes a 64 by 48 ARGB bitmap as a JPEG at quality 90 to path, creating parent directories
     * as needed. It returns a file Uri that tests hand back as a picker result.
     */
    static Uri picture(String path) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(f);
    }

    @Test
    public void scanGivesTheCodeToThePage() {
        BrowserActivity browser = open(home(), APP);
        bridge().scan("onScan");
        // The scanner is started for a result with request code 1. The test answers it with
        // SCAN_RESULT, and idle() lets the bridge pass the text to the named callback.
        ShadowActivity.IntentForResult scanner = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(ZBarScannerActivity.class.getName(), scanner.intent.getComponent().getClassName());
        assertEquals(1, scanner.requestCode);
        shadowOf(browser).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "INV-2026-001"));
        idle();
        assertEquals("javascript:onScan('INV-2026-001');", lastScript());
    }

    @Test
    public void photoFromAlbumIsUploadedAndThePageGetsItsId() throws Exception {
        BrowserActivity browser = open(home(), APP);
        // The photo call only shows the source menu. idle() lets the menu appear before
        // tapPhotoMenu looks for the PhotoView.
        bridge().photo(PROXY + "photo_upload_data_ajax", "onPhoto", "onPhotoError");
        idle();
        tapPhotoMenu(browser, PhotoView.class, R.string.photo_from_album);
        ShadowActivity.IntentForResult album = shadowOf(browser).getNextStartedActivityForResult();
        // The album is requested with code 6. The Uri returned to it points to a real JPEG, so
        // there is content to upload.
        assertEquals(6, album.requestCode);
        Uri jpg = picture(browser.getCacheDir() + "/album/leave.jpg");
        shadowOf(browser).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(jpg));
        Backend.await("the photo upload", 20, () -> lastScript().startsWith("javascript:onPhoto('"));
        // On success the page gets a single quoted argument of exactly 32 lowercase hex
        // characters.
        assertTrue(lastScript(), lastScript().matches("javascript:onPhoto\\('[0-9a-f]{32}'\\);"));
    }

    @Test
    public void photoUploadToAMissingAddressCallsThePageError() throws Exception {
        BrowserActivity browser = open(home(), APP);
        // The server does not serve no_such_upload, so the error callback is called with the
        // connection-failure message instead of an id.
        bridge().photo(PROXY + "no_such_upload", "onPhoto", "onPhotoError");
        idle();
        tapPhotoMenu(browser, PhotoView.class, R.string.photo_from_album);
        ShadowActivity.IntentForResult album = shadowOf(browser).getNextStartedActivityForResult();
        shadowOf(browser).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().setData(picture(browser.getCacheDir() + "/album/x.jpg")));
        Backend.await("the upload error", 20, () -> lastScript().startsWith("javascript:onPhotoError("));
        assertEquals("javascript:onPhotoError('图像上传地址连接失败');", lastScript());
    }

    @Test
    public void fileUploadSendsThePageFieldsWithTheCroppedPicture() throws Exception {
        BrowserActivity browser = open(home(), APP);
        // The argument is JSON in which file is itself a JSON-encoded array string and data holds
        // extra form fields. The expense_id value E7 must come back in the success callback.
        bridge().file_upload("{\"url\":\"" + PROXY + "file_upload_ajax\",\"file\":\"[\\\"attach\\\"]\",\"call\":\"onFile\","
                + "\"callError\":\"onFileError\",\"data\":{\"expense_id\":\"E7\"}}");
        idle();
        tapPhotoMenu(browser, PhotoViewUp.class, R.string.photo_from_album);
        ShadowActivity.IntentForResult album = shadowOf(browser).getNextStartedActivityForResult();
        shadowOf(browser).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().setData(picture(browser.getCacheDir() + "/album/receipt.jpg")));
        // After the album result, the browser asks for a crop, which is answered with an empty
        // intent. small.jpg is written under external storage first, so that file exists when the
        // crop result is handled.
        ShadowActivity.IntentForResult crop = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        picture(Environment.getExternalStorageDirectory().getPath() + "/small.jpg");
        shadowOf(browser).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        Backend.await("the file upload", 20, () -> lastScript().startsWith("javascript:onFile"));
        assertTrue(lastScript(), lastScript().contains("E7"));
    }

    @Test
    public void locationGoesToThePage() {
        BrowserActivity browser = open(home(), APP);
        // Both location permissions are granted, and GPS is enabled with a simulated fix, before
        // the bridge call.
        shadowOf(browser.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) browser.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.98);
        here.setLongitude(116.31);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        bridge().check_current_location("onWhere");
        // The main looper's clock is advanced by 1100 ms and the looper is then drained, so work
        // posted within that span runs before the URL is read. The callback must carry a JSON
        // object containing both coordinates.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastScript(), lastScript().startsWith("javascript:onWhere('{") && lastScript().contains("116.31")
                && lastScript().contains("39.98"));
    }

    @Test
    public void nativeScreens() {
        BrowserActivity browser = open(home(), APP);
        bridge().show_message_view();
        idle();
        // Started intents come off the shadow's queue in order, so each check reads the intent of
        // the call just before it.
        assertEquals(Entrance.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        bridge().add_Dept_info("{\"dept_id\":\"11\",\"dept_name\":\"技术部\"}");
        idle();
        Intent dept = shadowOf(browser).getNextStartedActivity();
        assertEquals(DeptInfoActivity.class.getName(), dept.getComponent().getClassName());
        assertEquals("11", dept.getStringExtra("dept_id"));
        // No idle is needed here: open_view starts the ACTION_VIEW intent with the tel: string as
        // its data right away.
        bridge().open_view("tel:13800000001");
        Intent dial = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:13800000001", dial.getDataString());
    }

    @Test
    public void deviceSettingsAreStored() {
        BrowserActivity browser = open(home(), APP);
        bridge().set_notify_sound(0);
        bridge().set_notify_vibrator(1);
        // -1 as the default tells an absent key apart from a stored 0 or 1.
        assertEquals(0, DataController.getSharedPreferences(browser).getInt("TIP_PLAY", -1));
        assertEquals(1, DataController.getSharedPreferences(browser).getInt("TIP_VIBRATOR", -1));
        bridge().get_mac_address("onMac");
        idle();
        assertTrue(lastScript(), lastScript().startsWith("javascript:onMac('"));
    }

    @Test
    public void clipboardUpdateAndDownload() {
        BrowserActivity browser = open(home(), APP);
        AI_CLIPBOARD clip = (AI_CLIPBOARD) web().getJavascriptInterface("AI_CLIPBOARD");
        clip.set("报销单 E7");
        assertEquals("报销单 E7", clip.get());
        AI_UPDATE update = (AI_UPDATE) web().getJavascriptInterface("AI_UPDATE");
        update.open_update_dialog("{\"version\":\"3.2.0\",\"content\":\"修复问题\"}", "https://app.example/merp.apk", false);
        // The update dialog appears as a fragment tagged ViewHandler only after the main looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(browser.getFragmentManager().findFragmentByTag("ViewHandler") instanceof com.sina.merp.view.fragment.UpdateDialogFragment);
        // download does not fetch the package itself. It starts ACTION_VIEW on the address, as the
        // next checks show.
        update.download("https://app.example/merp.apk");
        idle();
        Intent get = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, get.getAction());
        assertEquals("https://app.example/merp.apk", get.getDataString());
    }

    @Test
    public void tokenResetFetchesANewTokenAndReopensThePage() {
        Activity home = home();
        BrowserActivity browser = open(home, APP);
        // The stored pair name is the baseline. A different value after the wait shows that a new
        // token was fetched, and the page's address is then reopened in a new BrowserActivity.
        String before = DataController.getSharedPreferences(browser).getString("AUTH_PAIR_USERNAME", "");
        ((AI_LOGIN) web().getJavascriptInterface("AI_LOGIN")).reset_token(APP);
        Backend.await("a new token", 20, () -> !before.equals(DataController.getSharedPreferences(browser)
                .getString("AUTH_PAIR_USERNAME", "")));
        idle();
        Intent again = shadowOf(browser).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(APP, again.getStringExtra("url"));
    }

    @Test
    public void ssoResultGoesBackToTheCallingApp() {
        BrowserActivity browser = open(home(), APP);
        // auth_request sets result code 200, puts the code in the result intent encrypted with
        // AesUtils, and finishes the browser so the calling app receives the result.
        bridge().auth_request("{\"code\":200,\"appId\":\"oa\",\"packageName\":\"com.example.oa\",\"data\":\"ticket-1\"}");
        assertEquals(200, shadowOf(browser).getResultCode());
        assertEquals(com.sina.merp.utils.AesUtils.encrypt("YOUR_AES_KEY", "200"),
                shadowOf(browser).getResultIntent().getStringExtra("code"));
        assertTrue(browser.isFinishing());
    }
    @Test
    public void filePreview() {
        BrowserActivity browser = open(home(), APP);
        // The file described by the JSON opens in PdfPreviewActivity, with its file_uid passed on
        // as an extra.
        bridge().show_download_view("{\"name\":\"制度.pdf\",\"file_uid\":\"f1\",\"origin_file_size\":\"2048\",\"MD5\":\"m\",\"file_attribute\":\"2\"}");
        idle();
        Intent pdf = shadowOf(browser).getNextStartedActivity();
        assertEquals(PdfPreviewActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("f1", pdf.getStringExtra("file_uid"));
    }

    @Test
    public void faceCheckAndInvoiceScan() {
        BrowserActivity browser = open(home(), APP);
        // face_request and Invoice each start their activity without any idling. After Invoice,
        // the browser itself is finishing.
        bridge().face_request("{\"action\":\"check\",\"uploadUrl\":\"" + PROXY + "face\"}");
        Intent face = shadowOf(browser).getNextStartedActivity();
        assertEquals(FaceRecognitionActivity.class.getName(), face.getComponent().getClassName());
        bridge().Invoice("{\"requestUrl\":\"scan_invoice\"}");
        Intent invoice = shadowOf(browser).getNextStartedActivity();
        assertEquals(InvinceQrCodeActivity.class.getName(), invoice.getComponent().getClassName());
        assertTrue(browser.isFinishing());
    }
}
