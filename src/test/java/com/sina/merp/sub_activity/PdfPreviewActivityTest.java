package com.sina.merp.sub_activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.sina.merp.Backend;
import com.sina.merp.factory.CacheFactory;
import com.sina.merp.sub_activity.file.FileActivityTest;
import com.sina.merp.view.fragment.FilePreviewFragmentTest;
import com.sina.merp.view.handler.ViewHandler;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A read-only file of a chat, shown as the PDF the server converts it to. */
@RunWith(RobolectricTestRunner.class)
public class PdfPreviewActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Signed in on the main screen, the user taps a read-only file in a chat (ViewHandler message 75). */
    private PdfPreviewActivity open(String uuid, String name) throws Exception {
        Activity home = FileActivityTest.home().get();
        FilePreviewFragmentTest.storage(folder.getRoot());
        Message msg = ViewHandler.getInstance().obtainMessage(75);
        Bundle data = new Bundle();
        data.putString("remoteUrl", "https://a1.easemob.example/corp/merp/chatfiles/" + uuid);
        data.putString("secret", "");
        data.putString("fileName", name);
        data.putBoolean("readOnly", true);
        msg.setData(data);
        msg.sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        Intent screen = Gestures.started(home, PdfPreviewActivity.class);
        assertNotNull(screen);
        PdfPreviewActivity activity = Robolectric.buildActivity(PdfPreviewActivity.class, screen).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    @Test
    public void readOnlyPdfIsDownloadedAndShown() throws Exception {
        PdfPreviewActivity activity = open(FilePreviewFragmentTest.PDF, "季度报告.pdf");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue("加载中...", loading.isShowing());
        File got = new File(CacheFactory.get().getFileCacheRoot(), "季度报告.pdf");
        Backend.await("the read-only copy", 20, got::exists);
        assertArrayEquals(FilePreviewFragmentTest.bytes(FilePreviewFragmentTest.PDF), Files.readAllBytes(got.toPath()));
        // the copy reached the screen, which closed its loading dialog and handed the file to the PDF view
        // (Robolectric has no PDF renderer, so the pages themselves are not drawn here)
        assertFalse(loading.isShowing());
    }

    @Test
    public void fileWithoutReadOnlyCopyClosesTheScreen() throws Exception {
        // 会议纪要.txt: the server has no converted copy for 李四
        PdfPreviewActivity activity = open("f0000000000000000000000000000002", "会议纪要.txt");
        Backend.await("the refusal", 20, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return activity.isFinishing();
        });
        assertEquals("文件转换失败", LockActivityTest.toast());
        assertFalse(new File(CacheFactory.get().getFileCacheRoot(), "会议纪要.txt").exists());
    }
}
