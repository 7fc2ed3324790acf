/*
 * Sends the file-download message that a web page's file link produces and follows it to the end.
 * The message carries a remote URL under FileManager's download prefix and a file name. The flow
 * shows a downloading dialog, saves the file under the cache's file root, and starts a VIEW intent
 * for it. The temporary folder is made the storage before the message is sent, and the Backend
 * rule serves the download.
 */
package com.sina.merp.filemanager;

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
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sina.merp.Backend;
import com.sina.merp.MainScreen;
import com.sina.merp.factory.CacheFactory;
import com.sina.merp.sub_activity.Gestures;
import com.sina.merp.sub_activity.file.FileActivityTest;
import com.sina.merp.view.fragment.FilePreviewFragmentTest;
import com.sina.merp.view.handler.ViewHandler;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A web page's file link (AI_COMMON.url_file_download, ViewHandler message 80): download, then open. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    @Rule
    public Backend backend = new Backend();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pageFileIsDownloadedThenOpened() throws Exception {
        Activity home = FileActivityTest.home().get();
        // the main screen has opened the gesture lock of the bound user; the file's screen comes after it
        MainScreen.drain(home);
        FilePreviewFragmentTest.storage(folder.getRoot());
        // Message 80 carries everything in its Bundle. remoteUrl is the download prefix joined
        // with the PDF's path, and fileName is the name the file is saved under.
        Message msg = ViewHandler.getInstance().obtainMessage(80);
        Bundle data = new Bundle();
        data.putString("remoteUrl", FileManager.get().downloadPrefix + FilePreviewFragmentTest.PDF);
        data.putString("fileName", "季度报告.pdf");
        msg.setData(data);
        msg.sendToTarget();
        // Idling the main looper handles the message, which shows the MaterialDialog while the
        // download is still running.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog downloading = ShadowDialog.getLatestDialog();
        assertTrue(downloading instanceof MaterialDialog);
        assertNotNull(Gestures.find(downloading.getWindow().getDecorView(), "下载中..."));
        Intent[] view = new Intent[1];
        // Polls until the home screen has started an activity. The one-element array carries the
        // intent out of the lambda.
        Backend.await("the file opens", 20, () -> (view[0] = shadowOf(home).getNextStartedActivity()) != null);
        File got = new File(CacheFactory.get().getFileCacheRoot(), "季度报告.pdf");
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        // The intent addresses the saved file by its file URI. Its contents must equal the bytes
        // that FilePreviewFragmentTest.bytes gives for the same PDF.
        assertEquals(Uri.fromFile(got), view[0].getData());
        assertArrayEquals(FilePreviewFragmentTest.bytes(FilePreviewFragmentTest.PDF), Files.readAllBytes(got.toPath()));
        // The downloading dialog is closed by the time the file is opened.
        assertFalse(downloading.isShowing());
    }
}
