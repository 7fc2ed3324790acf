/*
 * Checks the preview screen that a web page opens for a shared file. It covers downloading with
 * progress into the cache folder, opening the result with a view intent, cancelling mid-download,
 * and refusing another user's file. preview signs in through FileActivityTest.home, points storage
 * at a temporary folder, posts message 48 with the file's JSON to ViewHandler and builds the
 * SimpleBackActivity that starts. The expected bytes come from the stub server's files data. The
 * cancel test blocks the stub's download route on a latch, so the cancel happens while the request
 * is still in flight.
 */
package com.sina.merp.view.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.ProgressBar;

import com.sina.merp.Backend;
import com.sina.merp.R;
import com.sina.merp.factory.CacheFactory;
import com.sina.merp.helper.StorageHelper;
import com.sina.merp.sub_activity.Gestures;
import com.sina.merp.sub_activity.LockActivityTest;
import com.sina.merp.sub_activity.SimpleBackActivity;
import com.sina.merp.sub_activity.file.FileActivityTest;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.dialog.CancelFileTaskDlg;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import merpserver.StubServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A shared file's preview screen: the download with its progress, cancel, and opening the file. */
@RunWith(RobolectricTestRunner.class)
public class FilePreviewFragmentTest {

    /** 季度报告.pdf of 李四 in stubs/server/data/files.json */
    public static final String PDF = "f0000000000000000000000000000001";

    @Rule
    public Backend backend = new Backend();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The device's storage, where the app keeps its Koudai folder (the test machine has no /mnt/sdcard). */
    public static void storage(File root) throws ReflectiveOperationException {
        // Points StorageHelper's avaiRoot at the given folder by reflection.
        java.lang.reflect.Field f = StorageHelper.class.getDeclaredField("avaiRoot");
        f.setAccessible(true);
        f.set(StorageHelper.get(), root);
        f = CacheFactory.class.getDeclaredField("fileCacheRoot");
        f.setAccessible(true);
        // Sets CacheFactory's fileCacheRoot to null, so no cache root from before the storage
        // change is kept.
        f.set(CacheFactory.get(), null);
    }

    public static byte[] bytes(String uuid) {
        // The stub record holds the file content as text. Its UTF-8 bytes are what the download
        // must write, and their length is the size passed to preview.
        return String.valueOf(StubServer.find("files", "uuid", uuid).get("text")).getBytes(StandardCharsets.UTF_8);
    }

    /** Signed in on the main screen, then the web page asks for the file's preview (ViewHandler message 48). */
    private SimpleBackActivity preview(String uuid, String name, int size) throws Exception {
        Activity home = FileActivityTest.home().get();
        storage(folder.getRoot());
        // origin_file_size is sent as a string of the byte count.
        JSONObject file = new JSONObject().put("name", name).put("file_uid", uuid)
                .put("origin_file_size", String.valueOf(size)).put("MD5", "");
        ViewHandler.getInstance().obtainMessage(48, file.toString()).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        // Looks up the intent for SimpleBackActivity that the home screen started. It must exist
        // for the preview to open.
        Intent screen = Gestures.started(home, SimpleBackActivity.class);
        assertNotNull(screen);
        SimpleBackActivity activity = Robolectric.buildActivity(SimpleBackActivity.class, screen).setup().get();
        // Advances the main looper by 200 ms after setup, before the tests inspect the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return activity;
    }

    @Test
    public void downloadsWithProgressThenOpens() throws Exception {
        byte[] bytes = bytes(PDF);
        SimpleBackActivity activity = preview(PDF, "季度报告.pdf", bytes.length);
        Button open = activity.findViewById(R.id.preview_open_btn);
        // The open button is expected to be enabled once the download has finished, and the
        // progress bar must then read 100.
        Backend.await("the download", 20, open::isEnabled);
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.preview_file_progess_bar)).getProgress());
        // The file is saved under its own name in the cache root and must hold exactly the bytes
        // the server has.
        File got = new File(CacheFactory.get().getFileCacheRoot(), "季度报告.pdf");
        assertArrayEquals(bytes, Files.readAllBytes(got.toPath()));
        open.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(got), view.getData());
        // The view intent carries the file URI of the saved file and the PDF MIME type.
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        // reached signals that the server got the download request; release lets the server answer
        // it.
        CountDownLatch reached = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        byte[] bytes = bytes(PDF);
        // the server holds the file back until the user has cancelled
        StubServer.route("file-downloadFile", r -> {
            reached.countDown();
            // The route waits at most 10 seconds for release, then returns the file bytes.
            release.await(10, TimeUnit.SECONDS);
            return bytes;
        });
        SimpleBackActivity activity = preview(PDF, "季度报告.pdf", bytes.length);
        // Waiting for the request to reach the server ensures FileManager is tracking it when
        // downloading() reads its map.
        assertTrue(reached.await(10, TimeUnit.SECONDS));
        com.loopj.android.http.RequestHandle request = downloading();
        activity.findViewById(R.id.preview_file_cancel).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CancelFileTaskDlg);
        // Confirming the cancel dialog must finish the screen at once.
        dialog.findViewById(R.id.btn_ok_dlg).performClick();
        assertTrue(activity.isFinishing());
        // loopj cancels a request from the main thread on a thread of its own
        Backend.await("the request to be cancelled", 10, request::isCancelled);
        // The server answers only after the cancellation. The 500 ms sleep and the looper idle
        // give any late callbacks time to run before the files are checked.
        release.countDown();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(CacheFactory.get().getFileCacheRoot(), "季度报告.pdf").exists());
        // Neither the file nor a file with the "~副本" suffix may be left in the cache.
        assertFalse(new File(CacheFactory.get().getFileCacheRoot(), "季度报告.pdf~副本").exists());
    }

    /** The request of the one download FileManager tracks. */
    private static com.loopj.android.http.RequestHandle downloading() throws ReflectiveOperationException {
        // Reads FileManager's private mDownLoadFileData map. Exactly one entry must exist, and its
        // FileManagerItem holds the loopj RequestHandle.
        java.lang.reflect.Field f = com.sina.merp.filemanager.FileManager.class.getDeclaredField("mDownLoadFileData");
        f.setAccessible(true);
        Map<?, ?> tracked = (Map<?, ?>) f.get(com.sina.merp.filemanager.FileManager.get());
        assertEquals(1, tracked.size());
        return ((com.sina.merp.data.FileManagerItem) tracked.values().iterator().next()).getRequestHandle();
    }

    @Test
    public void fileOfAnotherUserFailsAndClosesTheScreen() throws Exception {
        // 会议纪要.txt belongs to 张三 and no group of 李四
        SimpleBackActivity activity = preview("f0000000000000000000000000000002", "会议纪要.txt", 30);
        // The server refuses this download, and the screen closes by itself with the "下载失败" toast
        // and without writing the file.
        Backend.await("the refused download", 20, activity::isFinishing);
        assertEquals("下载失败", LockActivityTest.toast());
        assertFalse(new File(CacheFactory.get().getFileCacheRoot(), "会议纪要.txt").exists());
    }
}
