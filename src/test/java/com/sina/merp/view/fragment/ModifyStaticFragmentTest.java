/*
 * Tests the PIN change page opened from its settings row. change types the old PIN and the new one
 * twice, into the new and confirm fields, and then taps OK. A success finishes the page, shows a
 * toast, and updates the PIN both on the server and in the local BindInfo store. A malformed new
 * PIN is refused at once, while a wrong old PIN is refused only after a reply. Each test starts
 * from SignedIn.newProcess.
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
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.SignedIn;
import com.sina.vdun.internal.bean.BindInfo;

import merpserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Change PIN (settings → 修改静态密码): mod_pin with the old PIN and the current one-time code. */
@RunWith(RobolectricTestRunner.class)
public class ModifyStaticFragmentTest {

    @Rule
    public Backend backend = new Backend();

    @Before
    public void newProcess() {
        SignedIn.newProcess();
    }

    static void change(Activity page, String old, String pin) {
        type(page, R.id.static_edit_old, old);
        type(page, R.id.static_edit_new, pin);
        type(page, R.id.static_edit_confirm, pin);
        tap(page, R.id.static_btn_ok);
    }

    @Test
    public void changesThePin() {
        Activity page = settingsRow("13800000002", "123456", R.id.static_code_mod_layout);
        change(page, "123456", "newPin2026");
        Backend.await("the PIN change", 20, page::isFinishing);
        assertEquals("密码修改成功", toast());
        assertEquals("newPin2026", StubServer.find("users", "phone", "13800000002").get("pin"));
        // The new PIN has to reach the local BindInfo store as well as the server row; both are
        // checked.
        assertEquals("newPin2026", BindInfo.getPin(MerpApplication.getContext()));
    }

    @Test
    public void aWrongOldPinOrABadNewOneIsRefused() {
        Activity page = settingsRow("13800000002", "123456", R.id.static_code_mod_layout);
        TextView error = page.findViewById(R.id.error_text);
        // A too-simple PIN and a PIN containing a space are refused without waiting, each with its
        // own message, so both checks run during the tap.
        change(page, "123456", "abc");
        assertEquals("设置密码输入不合法", error.getText().toString());
        change(page, "123456", "abc 12345");
        assertEquals("密码不能包含特殊字符，请使用字母数字混合形式", error.getText().toString());

        // A wrong old PIN passes the local checks; its refusal text arrives with a reply and must
        // be awaited.
        change(page, "654321", "newPin2026");
        Backend.await("the refusal", 20, () -> "密码修改失败".equals(error.getText().toString()));
        // After every refusal, both the server row and the local BindInfo PIN keep the original
        // value.
        assertEquals("123456", StubServer.find("users", "phone", "13800000002").get("pin"));
        assertEquals("123456", BindInfo.getPin(MerpApplication.getContext()));
    }
}
