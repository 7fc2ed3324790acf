/*
 * Drives the SDK's login screen end to end against the Backend rule's gateway. logIn builds the
 * screen, waits until the auth-server field has been filled, enters the account and clicks login.
 * Each test then waits either for the screen to finish after starting AppStart, or for an alert
 * box carrying the gateway's error text. opened skips started intents that have no component and
 * returns the next explicit activity.
 */
package com.garvira.sportal.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sina.merp.AppStart;
import com.sina.merp.Backend;
import com.sina.merp.R;

import java.time.Duration;

import merpserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SPLoginActivityTest {

    @Rule
    public Backend backend = new Backend();

    /** Opens the SDK's login screen, waits for the gateway's auth servers and logs in with the given account. */
    private SPLoginActivity logIn(String username, String password) {
        SPLoginActivity screen = Robolectric.buildActivity(SPLoginActivity.class).setup().get();
        // Idling 100 ms of looper time lets delayed posts from setup run before the auth-server
        // field is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TextView authServer = screen.findViewById(R.id.sportal_login_txt_authsvr);
        // Login is clicked only once the field shows the local-auth entry, so the click never runs
        // before the server list has loaded.
        Backend.await("the auth servers", 10, () -> "本地认证".equals(authServer.getText().toString()));
        ((TextView) screen.findViewById(R.id.sportal_login_edit_username)).setText(username);
        ((TextView) screen.findViewById(R.id.sportal_login_edit_password)).setText(password);
        screen.findViewById(R.id.sportal_login_btn_login).performClick();
        return screen;
    }

    /** The next activity the screen opened, past the system's permission request. */
    private static Intent opened(SPLoginActivity screen) {
        Intent next;
        do {
            next = shadowOf(screen).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    @Test
    public void loginOpensTheAppsActivity() {
        SPLoginActivity screen = logIn("lisi@corp.example", "Passw0rd!");

        Backend.await("the app's activity", 10, screen::isFinishing);
        Intent next = opened(screen);
        assertEquals(AppStart.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // The server's log shows the credentials reached the gateway's login, not only that the
        // screen closed.
        assertTrue(StubServer.log.contains("vpn login: lisi@corp.example"));
    }

    @Test
    public void wrongPasswordShowsTheGatewaysErrorText() {
        SPLoginActivity screen = logIn("lisi@corp.example", "wrong");

        Backend.await("the error box", 10, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("无法登录应用", shadowOf(box).getTitle().toString());
        assertEquals("用户密码错误", shadowOf(box).getMessage().toString());
        // A refused login must start no activity.
        assertEquals(null, opened(screen));
    }
}
