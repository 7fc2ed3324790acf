/*
 * Tests what happens when another app shares a file into this one with ACTION_SEND. share() runs
 * FileActivity, which must finish and bring AppStart forward, then marks the lock done and resumes
 * the main screen so it handles the file. shareAndUpload goes on through the chat picker, a group
 * chat page, the upload dialog and the upload panel, stepping the main looper by hand to record
 * the highest progress shown. The tests then read the stub server's files table to check the
 * stored group, owner, read-only flag and size. Other tests check that an oversized file or a file
 * from the app's own data directory is refused before the chat picker opens.
 */
package com.sina.merp.sub_activity.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ProgressBar;

import com.sina.merp.AppStart;
import com.sina.merp.Backend;
import com.sina.merp.Entrance;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.SignedIn;
import com.sina.merp.vdun.controller.PasscodeRefresher;
import com.sina.merp.view.widget.web.logical.ProxyController;
import com.sina.merp.view.widget.web.logical.SessionController;
import com.sina.merp.filemanager.FileManager;
import com.sina.merp.sub_activity.BrowserActivity;
import com.sina.merp.sub_activity.BrowserActivityTest;
import com.sina.merp.sub_activity.Gestures;
import com.sina.merp.sub_activity.LockActivityTest;
import com.sina.merp.sub_activity.RecentMessageActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.fragment.FilePreviewFragmentTest;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.cloudshare.UploadLayout;
import com.sina.merp.view.widget.dialog.TypeInValidDialog;
import com.sina.merp.view.widget.dialog.UploadDialog;
import com.sina.merp.view.widget.lock.LockController;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import merpserver.StubServer;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Files shared into the app from another app (ACTION_SEND), handed on once the main screen is unlocked. */
@RunWith(RobolectricTestRunner.class)
public class FileActivityTest {

    /**
     * The group id appears both in the chat page url and in the message that reports the loaded
     * group, so the upload dialog targets this group.
     */
    static final String GROUP = "1765000000001";

    @Rule
    public Backend backend = new Backend();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Shares the file into the app, then the unlocked main screen comes back and handles it. */
    private static Activity share(ActivityController<Entrance> home, File file) {
        // The file is passed as a file Uri in EXTRA_STREAM.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        Activity from = Robolectric.buildActivity(FileActivity.class, send).setup().get();
        assertTrue(from.isFinishing());
        assertNotNull("the app comes to the front", Gestures.started(from, AppStart.class));
        // Marking the share lock finished and clearing needLock count as the unlock, so the
        // resumed main screen goes on to handle the shared file.
        CommonUtils.setShareLockFinish(MerpApplication.getContext(), "1");
        LockController.needLock = false;
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return home.get();
    }

    /** Signs in, opens the main screen and fetches the proxy token as the unlock does. */
    public static ActivityController<Entrance> home() {
        return home("13800000002");
    }

    /**
     * Sign-in, session, main screen, passcode and proxy token are set up in this order, and each
     * wait blocks until its background work completes.
     */
    static ActivityController<Entrance> home(String phone) {
        SignedIn.as(phone, "123456");
        SessionController.init();
        ActivityController<Entrance> home = Robolectric.buildActivity(Entrance.class).setup();
        PasscodeRefresher.start();
        // The one-time code must be non-empty before the proxy token is requested.
        Backend.await("the one-time code", 10, () -> !PasscodeRefresher.getPasscode().isEmpty());
        // The one-element array lets the anonymous callback record success somewhere the await
        // lambda below can read, since a plain local boolean could not be assigned from inside the
        // callback.
        boolean[] got = new boolean[1];
        ProxyController.requestToken(new ProxyController.Callback() {
            public void call() {
                got[0] = true;
            }

            // A failure is ignored here, so the wait below times out instead.
            public void callFailed() {
            }
        });
        Backend.await("the proxy token", 20, () -> got[0]);
        return home;
    }

    /**
     * The user of the phone shares the file into the app, the chat picker opens, the group's chat page reports its
     * group id when it has loaded (AI_COMMON.page_finish) and the user confirms the upload dialog; answers the
     * highest progress the upload panel showed once the upload has ended.
     */
    private static int shareAndUpload(String phone, File file, boolean readOnly) throws Exception {
        ActivityController<Entrance> home = home(phone);
        Activity main = share(home, file);
        assertNotNull("the chat picker opens", Gestures.started(main, RecentMessageActivity.class));
        // Opens the group's chat page in BrowserActivity, with GROUP as the gid in its url.
        BrowserActivity browser = BrowserActivityTest.open(main, "https://gateway.corp.example/im/chatV2?gid=" + GROUP);
        // The message numbered 47 carrying GROUP plays the page-load report described above.
        // Idling the looper lets it show the upload dialog.
        ViewHandler.getInstance().obtainMessage(47, GROUP).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UploadDialog);
        // readonly_tv is tapped only for read-only uploads, and always before upload_ok.
        if (readOnly) dialog.findViewById(R.id.readonly_tv).performClick();
        dialog.findViewById(R.id.upload_ok).performClick();
        UploadLayout panel = browser.findViewById(R.id.browse_upload_layout);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // -1 means no progress bar has been seen yet, which matches what progress() returns when
        // the panel has none.
        int most = -1;
        long end = System.currentTimeMillis() + 20000;
        // The loop runs until the group's upload list is empty and no main-looper task is pending.
        // It runs one task at a time and samples the panel after each, so a sequence of 0, 40 and
        // 100 leaves most at 100. When the looper is idle but the upload is still listed, it
        // sleeps 10 ms to let background work progress.
        while (!FileManager.get().showUploadList(GROUP).isEmpty() || !looper.isIdle()) {
            // Twenty seconds after the loop starts, the wait gives up with an AssertionError.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the upload");
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
                most = Math.max(most, progress(panel));
            }
        }
        // When the upload is done, the panel must hold no progress bar, so progress() returns -1.
        assertEquals("the upload has left the panel", -1, progress(panel));
        return most;
    }

    @Test
    public void sharedFileIsUploadedIntoTheChosenGroup() throws Exception {
        File file = folder.newFile("周报.txt");
        // 300 × 1024 = 307200 bytes, the size later compared with the server row.
        byte[] bytes = new byte[300 * 1024];
        java.util.Arrays.fill(bytes, (byte) 'a');
        Files.write(file.toPath(), bytes);
        // A result of 100 means the panel reached full progress before the upload left it.
        assertEquals("the panel showed the upload's progress", 100, shareAndUpload("13800000002", file, false));
        Map<String, Object> row = uploaded("周报.txt");
        assertNotNull("the file is on the server", row);
        // The stored row must record the chosen group, the uploader's id 10002, readonly 0 because
        // the box was not ticked, and the exact byte count.
        assertEquals(GROUP, row.get("gid"));
        assertEquals("10002", row.get("owner"));
        assertEquals("0", row.get("readonly"));
        assertEquals(String.valueOf(bytes.length), String.valueOf(row.get("size")));
    }

    @Test
    public void documentTickedReadOnlyIsUploadedReadOnly() throws Exception {
        File file = folder.newFile("方案.pdf");
        // The file's content is the PDF sample bytes from FilePreviewFragmentTest.
        Files.write(file.toPath(), FilePreviewFragmentTest.bytes(FilePreviewFragmentTest.PDF));
        shareAndUpload("13800000002", file, true);
        assertEquals("1", uploaded("方案.pdf").get("readonly"));
        // FileManager.readOnly must be back to false after the upload, so the tick does not carry
        // over to later uploads.
        assertFalse("the choice holds for that upload only", FileManager.readOnly);
    }

    @Test
    public void uploadIntoAGroupOfOthersIsRefused() throws Exception {
        File file = folder.newFile("周报.txt");
        Files.write(file.toPath(), "周报".getBytes(StandardCharsets.UTF_8));
        // 王五 is not in the group
        shareAndUpload("13800000003", file, false);
        // No row with this name exists, so the refused upload stored nothing.
        assertNull(uploaded("周报.txt"));
    }

    @Test
    public void fileOverTheLimitIsRefusedWithAToast() throws Exception {
        ActivityController<Entrance> home = home();
        File file = folder.newFile("big.zip");
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            // 104857600 is 100 × 1024 × 1024, so one byte more puts the file just over the limit
            // named in the toast. setLength makes the file that long without writing any bytes.
            f.setLength(104857600L + 1);
        }
        Activity main = share(home, file);
        assertEquals("暂不支持大于100M的文件上传", LockActivityTest.toast());
        // Refused files never reach the chat picker.
        assertNull(Gestures.started(main, RecentMessageActivity.class));
    }

    @Test
    public void fileOfTheAppItselfGetsTheInvalidTypeDialog() throws Exception {
        ActivityController<Entrance> home = home();
        // A file inside the app's own data directory, under shared_prefs, is shared back into the
        // app.
        File file = new File(MerpApplication.getContext().getApplicationInfo().dataDir, "shared_prefs/MERP.xml");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        Activity main = share(home, file);
        // Such a file gets TypeInValidDialog instead of the upload flow.
        assertTrue(ShadowDialog.getLatestDialog() instanceof TypeInValidDialog);
        assertNull(Gestures.started(main, RecentMessageActivity.class));
    }

    private static Map<String, Object> uploaded(String name) {
        // Synchronizing on the table list while iterating keeps the scan consistent with any
        // writers that lock the same object.
        synchronized (StubServer.table("files")) {
            for (Map<String, Object> f : StubServer.table("files")) {
                // Returns the first row whose name matches, or null if there is none, which is
                // what the refused-upload tests expect.
                if (name.equals(f.get("name"))) return f;
            }
        }
        return null;
    }

    /**
     * Returns the largest progress among the ProgressBars in the subtree, or -1 when there is
     * none. The children of a ProgressBar are not searched.
     */
    private static int progress(View v) {
        if (v instanceof ProgressBar) return ((ProgressBar) v).getProgress();
        int most = -1;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                most = Math.max(most, progress(((ViewGroup) v).getChildAt(i)));
            }
        }
        return most;
    }
}
