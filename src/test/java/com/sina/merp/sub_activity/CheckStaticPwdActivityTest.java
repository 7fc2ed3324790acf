/*
 * Changes the server's PIN for the signed-in user, opens the main screen and expects it to start
 * the PIN check activity. A five-digit entry is refused locally, and the old PIN is refused by the
 * server while the stored employee number stays the same. The new PIN then succeeds: the activity
 * finishes and the kept changed flag reads 0.
 */
package com.sina.merp.sub_activity;

import static com.sina.merp.vdun.controller.VDunControllerTest.tap;
import static com.sina.merp.vdun.controller.VDunControllerTest.toast;
import static com.sina.merp.vdun.controller.VDunControllerTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sina.merp.Backend;
import com.sina.merp.Entrance;
import com.sina.merp.MainScreen;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.SignedIn;
import com.sina.merp.utils.CommonUtils;

import java.time.Duration;

import merpserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A PIN changed on another device: the start's token check (ck_alive) finds the kept PIN no longer the server's, and the
 * main screen asks for the PIN again (CheckController.checkStaticPwd: ck_alive with the PIN typed).
 */
@RunWith(RobolectricTestRunner.class)
public class CheckStaticPwdActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void aPinChangedElsewhereIsCheckedAtTheNextStart() {
        SignedIn.as("13800000002", "123456");
        // The server record now differs from the PIN the sign-in kept, and this difference is what
        // the start's check finds.
        StubServer.find("users", "phone", "13800000002").put("pin", "654321");
        Entrance home = MainScreen.open(Entrance.TAB_HOME);
        // Kept so the test can show later that a refused PIN leaves this stored value unchanged.
        String eno = CommonUtils.getShareNumId(MerpApplication.getContext());
        Intent asked = Gestures.started(home, CheckStaticPwdActivity.class);
        assertNotNull("the PIN check opens", asked);
        CheckStaticPwdActivity check = Robolectric.buildActivity(CheckStaticPwdActivity.class, asked).setup().get();
        TextView error = check.findViewById(R.id.error_text);
        type(check, R.id.static_edit, "12345");
        tap(check, R.id.check_static_btn_ok);
        // Five digits fail the length rule ("password must be at least 6 digits") before any
        // request is sent, so no wait is needed.
        assertEquals("密码不能少于6位", error.getText().toString());

        type(check, R.id.static_edit, "123456");
        tap(check, R.id.check_static_btn_ok);
        // The old PIN has six digits, so it reaches the server, which refuses it with the message
        // that the static password is wrong.
        Backend.await("the refusal", 20, () -> "静态密码错误".equals(error.getText().toString()));
        assertEquals(eno, CommonUtils.getShareNumId(MerpApplication.getContext()));

        type(check, R.id.static_edit, "654321");
        tap(check, R.id.check_static_btn_ok);
        Backend.await("the check", 20, () -> "验证成功".equals(toast()));
        // Advances the main looper by 500 ms, so whatever follows the success toast, finishing
        // included, has run before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(check.isFinishing());
        assertEquals("0", CommonUtils.getShareStaticPwdChanged(MerpApplication.getContext()));
    }
}
