/*
 * Tests the mail password page opened from its settings row. change types the old password and the
 * new one twice, into the new and confirm fields, and then taps OK. A success finishes the page,
 * shows a toast and updates the user's password on StubServer; a refusal puts its text in
 * error_text and the stored password stays as it was. Each test starts from SignedIn.newProcess.
 */
package com.sina.merp.view.fragment;

import static com.sina.merp.vdun.controller.VDunControllerTest.settingsRow;
import static com.sina.merp.vdun.controller.VDunControllerTest.tap;
import static com.sina.merp.vdun.controller.VDunControllerTest.toast;
import static com.sina.merp.vdun.controller.VDunControllerTest.type;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.sina.merp.Backend;
import com.sina.merp.R;
import com.sina.merp.SignedIn;

import merpserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Change mail password (settings → 修改邮箱密码): person/reset_pwd, its refusals shown by status. */
@RunWith(RobolectricTestRunner.class)
public class ModifyMailFragmentTest {

    @Rule
    public Backend backend = new Backend();

    @Before
    public void newProcess() {
        SignedIn.newProcess();
    }

    static void change(Activity page, String old, String pwd) {
        type(page, R.id.mail_edit_old, old);
        type(page, R.id.mail_edit_new, pwd);
        // The confirm field always gets the same value as the new field, so these tests never send
        // a mismatch.
        type(page, R.id.mail_edit_confirm, pwd);
        tap(page, R.id.mail_btn_ok);
    }

    @Test
    public void changesTheMailPassword() {
        Activity page = settingsRow("13800000002", "123456", R.id.mail_pwd_mod_layout);
        change(page, "Passw0rd!", "N3w-Secret");
        Backend.await("the password change", 20, page::isFinishing);
        assertEquals("密码修改成功", toast());
        assertEquals("N3w-Secret", StubServer.find("users", "phone", "13800000002").get("password"));
    }

    @Test
    public void refusalsShowTheTextOfTheirStatus() {
        Activity page = settingsRow("13800000002", "123456", R.id.mail_pwd_mod_layout);
        TextView error = page.findViewById(R.id.error_text);
        // The empty old password is checked without Backend.await, so its message is set during
        // the tap itself.
        change(page, "", "N3w-Secret");
        assertEquals("请输入当前密码", error.getText().toString());

        // These two refusals are awaited because their text comes back with a reply. The account's
        // real old password is the one used in the success test, so only the weak new password is
        // refused on the second try.
        change(page, "wrongpass", "N3w-Secret");
        Backend.await("the wrong old password", 20, () -> "旧密码不对".equals(error.getText().toString()));
        change(page, "Passw0rd!", "weakpass");
        Backend.await("the weak password", 20,
                () -> "至少使用大小写字母数字字符中至少三种".equals(error.getText().toString()));
        // After both refusals the server still holds the original password.
        assertEquals("Passw0rd!", StubServer.find("users", "phone", "13800000002").get("password"));
    }
}
