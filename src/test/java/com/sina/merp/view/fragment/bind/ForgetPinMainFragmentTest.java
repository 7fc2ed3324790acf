/*
 * Covers the forgotten-PIN flow from two entry points: the settings row and the bind activity's
 * PIN screen. In both, tapping rl1 opens the mail-password check. A wrong password shows an error,
 * and a right one opens the new-PIN form; the new PIN is then checked both in the server's users
 * table and in the app. A third test shows that for a user whose mailbox does not qualify, rl1 is
 * hidden and only a hotline text is offered.
 */
package com.sina.merp.view.fragment.bind;

import static com.sina.merp.vdun.controller.VDunControllerTest.firstStartToBind;
import static com.sina.merp.vdun.controller.VDunControllerTest.next;
import static com.sina.merp.vdun.controller.VDunControllerTest.phoneAndCode;
import static com.sina.merp.vdun.controller.VDunControllerTest.settingsRow;
import static com.sina.merp.vdun.controller.VDunControllerTest.tap;
import static com.sina.merp.vdun.controller.VDunControllerTest.toast;
import static com.sina.merp.vdun.controller.VDunControllerTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.sina.merp.Backend;
import com.sina.merp.Entrance;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.SignedIn;
import com.sina.merp.sub_activity.BindActivity;
import com.sina.vdun.internal.bean.BindInfo;

import merpserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Forgot PIN, from the settings (忘记静态密码: preset/check, preset/reset) or from the bind's PIN screen (preset/check,
 * preset/reget): the mail password proves the user, then a new PIN is set.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgetPinMainFragmentTest {

    @Rule
    public Backend backend = new Backend();

    @Before
    public void newProcess() {
        SignedIn.newProcess();
    }

    /** 吴八 (13800000008) has a staff mailbox: the reset by mail is offered to staff mailboxes only. */
    @Test
    public void theMailPasswordLetsTheUserSetANewPin() {
        Activity page = settingsRow("13800000008", "123456", R.id.forget_static_layout);
        // rl1 is the reset-by-mail entry. It must be visible for this user, or the tap below would
        // land on a hidden view.
        assertEquals(View.VISIBLE, page.findViewById(R.id.rl1).getVisibility());
        tap(page, R.id.rl1);
        type(page, R.id.confirm_mail_edit, "wrong-password");
        tap(page, R.id.confirm_mail_btn_ok);
        TextView error = page.findViewById(R.id.error_text);
        // The error arrives asynchronously in error_text. Once it is there, the request progress
        // dialog must already be closed, which the next line checks through the latest dialog.
        Backend.await("the wrong mail password", 20, () -> "邮箱密码错误".equals(error.getText().toString()));
        assertFalse("请求中... is closed", ShadowDialog.getLatestDialog().isShowing());

        type(page, R.id.confirm_mail_edit, "Passw0rd!");
        tap(page, R.id.confirm_mail_btn_ok);
        Backend.await("the new PIN screen", 20, () -> page.findViewById(R.id.initial_static_edit) != null);
        // The same value goes into both fields, so the form's match check passes and the reset is
        // sent.
        type(page, R.id.initial_static_edit, "reset2026");
        type(page, R.id.initial_static_confirm, "reset2026");
        tap(page, R.id.initial_static_btn_ok);
        // The page finishing marks the end of the reset. After that, the toast, the server's pin
        // column and the PIN that BindInfo stores must all hold the new value.
        Backend.await("the reset", 20, page::isFinishing);
        assertEquals("重置成功", toast());
        assertEquals("reset2026", StubServer.find("users", "phone", "13800000008").get("pin"));
        assertEquals("the app keeps the new PIN", "reset2026", BindInfo.getPin(MerpApplication.getContext()));
    }

    @Test
    public void whileBindingTheMailPasswordLetsTheUserSetANewPinAndGoOn() {
        // The bind flow is taken as far as the PIN screen, and the wait is on its static_edit
        // field appearing.
        BindActivity bind = firstStartToBind();
        phoneAndCode(bind, "13800000008");
        Backend.await("the PIN screen", 20, () -> bind.findViewById(R.id.static_edit) != null);
        // forget_msg on the PIN screen leads into the same mail check as in settings, with the
        // same rl1 and field ids.
        tap(bind, R.id.forget_msg);
        tap(bind, R.id.rl1);
        type(bind, R.id.confirm_mail_edit, "Passw0rd!");
        tap(bind, R.id.confirm_mail_btn_ok);
        Backend.await("the new PIN screen", 20, () -> bind.findViewById(R.id.initial_static_edit) != null);
        type(bind, R.id.initial_static_edit, "reset2026");
        type(bind, R.id.initial_static_confirm, "reset2026");
        tap(bind, R.id.initial_static_btn_ok);

        // In the bind flow the reset does not end on the page but carries on. The next started
        // activity must be Entrance, and the user must count as bound.
        assertEquals(Entrance.class.getName(), next(bind).getComponent().getClassName());
        assertEquals("reset2026", StubServer.find("users", "phone", "13800000008").get("pin"));
        assertTrue(BindInfo.isUserBinded(MerpApplication.getContext()));
    }

    @Test
    public void otherMailboxesOnlyGetTheHotline() {
        Activity page = settingsRow("13800000002", "123456", R.id.forget_static_layout);
        // For this user rl1 is GONE, so the mail reset cannot be reached, and text2 carries the
        // hotline number instead.
        assertEquals(View.GONE, page.findViewById(R.id.rl1).getVisibility());
        assertTrue(((TextView) page.findViewById(R.id.text2)).getText().toString().contains("010-00000002"));
    }
}
