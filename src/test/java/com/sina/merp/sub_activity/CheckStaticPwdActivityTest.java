package com.sina.merp.sub_activity;

import static com.sina.merp.vdun.controller.VDunControllerTest.tap;
import static com.sina.merp.vdun.controller.VDunControllerTest.toast;
import static com.sina.merp.vdun.controller.VDunControllerTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.sina.merp.Backend;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.SignedIn;
import com.sina.merp.utils.CommonUtils;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The static password check (CheckController.checkStaticPwd: ck_alive with the PIN typed). No screen of the app starts
 * this activity; the test starts it as its manifest entry allows.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckStaticPwdActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void theServerChecksThePinTyped() {
        SignedIn.as("13800000002", "123456");
        String eno = CommonUtils.getShareNumId(MerpApplication.getContext());
        CheckStaticPwdActivity check = Robolectric.buildActivity(CheckStaticPwdActivity.class).setup().get();
        TextView error = check.findViewById(R.id.error_text);
        type(check, R.id.static_edit, "12345");
        tap(check, R.id.check_static_btn_ok);
        assertEquals("密码不能少于6位", error.getText().toString());

        type(check, R.id.static_edit, "654321");
        tap(check, R.id.check_static_btn_ok);
        Backend.await("the refusal", 20, () -> "静态密码错误".equals(error.getText().toString()));
        assertEquals(eno, CommonUtils.getShareNumId(MerpApplication.getContext()));

        type(check, R.id.static_edit, "123456");
        tap(check, R.id.check_static_btn_ok);
        Backend.await("the check", 20, () -> "验证成功".equals(toast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(check.isFinishing());
    }
}
