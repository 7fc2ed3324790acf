/*
 * Opens the serial page from the vdun row of Settings and checks that it shows the user's vsn from
 * the stub data in groups of three. It also checks that the copy button puts the whole serial,
 * without spaces, on the clipboard. The test uses VDunControllerTest's settingsRow, tap and next
 * helpers and resets the process state before each test.
 */
package com.sina.merp.view.fragment;

import static com.sina.merp.vdun.controller.VDunControllerTest.next;
import static com.sina.merp.vdun.controller.VDunControllerTest.settingsRow;
import static com.sina.merp.vdun.controller.VDunControllerTest.tap;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import com.sina.merp.Backend;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.SignedIn;
import com.sina.merp.sub_activity.SimpleBackActivity;

import merpserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Show the serial (动态码管理 → 查看序列号): the serial the bind handed out, grouped, and copied whole. */
@RunWith(RobolectricTestRunner.class)
public class CheckSerialFragmentTest {

    @Rule
    public Backend backend = new Backend();

    @Before
    public void newProcess() {
        SignedIn.newProcess();
    }

    @Test
    public void showsAndCopiesTheSerial() {
        Activity admin = settingsRow("13800000002", "123456", R.id.vdun_layout);
        tap(admin, R.id.see_clock_layout);
        Activity page = Robolectric.buildActivity(SimpleBackActivity.class, next(admin)).setup().get();

        // The expected text splits the serial into its first three characters, the next three and
        // the rest, so a value of 123456789 is shown as "123 456 789".
        String vsn = String.valueOf(StubServer.find("users", "phone", "13800000002").get("vsn"));
        assertEquals(vsn.substring(0, 3) + " " + vsn.substring(3, 6) + " " + vsn.substring(6),
                ((TextView) page.findViewById(R.id.serial_txt_number)).getText().toString());
        tap(page, R.id.serial_button);
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        ClipboardManager clip = (ClipboardManager) MerpApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard receives the serial without the grouping spaces.
        assertEquals(vsn, clip.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
