/*
 * Tests the settings tab. The user's name and the wallet row appear, and every row is checked for
 * what it starts. tap clicks a row and returns the next started intent. opensPage builds the
 * SimpleBackActivity that the intent names and checks the resumed fragment class. opensWeb checks
 * a BrowserActivity URL. The logout test confirms the dialog, expects the user to be unbound, and
 * follows the restart through AppStart until it reaches BindActivity.
 */
package com.sina.merp.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sina.merp.AppStart;
import com.sina.merp.Backend;
import com.sina.merp.Entrance;
import com.sina.merp.MainScreen;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.SignedIn;
import com.sina.merp.config.Url;
import com.sina.merp.data.SimpleBackPage;
import com.sina.merp.helper.ConfigHelper;
import com.sina.merp.sub_activity.BindActivity;
import com.sina.merp.sub_activity.BrowserActivity;
import com.sina.merp.sub_activity.ModifyGestureActivity;
import com.sina.merp.sub_activity.SimpleBackActivity;
import com.sina.vdun.internal.bean.BindInfo;

import java.time.Duration;

import merpserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    @Rule
    public Backend backend = new Backend();

    private static Intent tap(Entrance entrance, int row) {
        MainScreen.drain(entrance);
        entrance.findViewById(row).performClick();
        return MainScreen.nextStarted(entrance, 5);
    }

    /** The row opens SimpleBackActivity on the page, and the page shows. */
    private static void opensPage(Entrance entrance, int row, SimpleBackPage page) {
        Intent intent = tap(entrance, row);
        assertEquals(SimpleBackActivity.class.getName(), intent.getComponent().getClassName());
        // The extra defaults to -1, so a missing CONTENT_KEY fails the check for any page whose
        // value is not -1.
        assertEquals(page.getValue(), intent.getIntExtra(SimpleBackActivity.CONTENT_KEY, -1));
        SimpleBackActivity shown = Robolectric.buildActivity(SimpleBackActivity.class, intent).setup().get();
        // Building the activity from the same intent proves that the value maps back to the page's
        // fragment class, and that this fragment reaches the resumed state.
        assertEquals(page.getClazz(), shown.getCurrentFragment().getClass());
        assertTrue(shown.getCurrentFragment().isResumed());
    }

    private static void opensWeb(Entrance entrance, int row, String url) {
        Intent intent = tap(entrance, row);
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("url"));
    }

    @Test
    public void showsMyInfoAndEachRowOpensItsPage() {
        SignedIn.as("13800000001", "abc12345");
        Entrance entrance = MainScreen.open(Entrance.TAB_SETTING);
        TextView name = (TextView) entrance.findViewById(R.id.personinfo_txt);
        Backend.await("my info", 20, () -> "张三".equals(name.getText().toString()));
        Backend.await("the wallet row", 10, () -> entrance.findViewById(R.id.wallet_layout).getVisibility() == View.VISIBLE);
        assertEquals("我的钱包", ((TextView) entrance.findViewById(R.id.wallet_txt)).getText().toString());

        opensPage(entrance, R.id.mail_pwd_mod_layout, SimpleBackPage.MODMAIL);
        opensPage(entrance, R.id.static_code_mod_layout, SimpleBackPage.MODSTATIC);
        opensPage(entrance, R.id.forget_static_layout, SimpleBackPage.FORGETPIN);
        opensPage(entrance, R.id.syncho_clock_layout, SimpleBackPage.SYNCCLOCK);
        opensPage(entrance, R.id.vdun_layout, SimpleBackPage.VDUNADMIN);
        opensPage(entrance, R.id.about_layout, SimpleBackPage.ABOUT);
        assertEquals(ModifyGestureActivity.class.getName(),
                tap(entrance, R.id.gesture_mod_layout).getComponent().getClassName());
        // The expected URLs are built in different ways: this one through ConfigHelper.convertUrl,
        // the wallet one from server data, and the next ones as a constant or a literal.
        opensWeb(entrance, R.id.personinfo_layout, ConfigHelper.convertUrl(Url.PERSON_INFO));
        opensWeb(entrance, R.id.wallet_layout, walletUrl());
        opensWeb(entrance, R.id.inform_set_layout, Url.INFORM_SETTING);
        opensWeb(entrance, R.id.help_layout, "https://proxy.example/portal/my_m6/app/index.php/b/home-pocketSecretary");
        opensWeb(entrance, R.id.device_layout, "https://proxy.example/vpn/staffvdun/device/index");
        // The feedback row starts an ACTION_SEND intent; only the first EXTRA_EMAIL recipient is
        // checked.
        Intent mail = tap(entrance, R.id.feedback_layout);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    private static String walletUrl() {
        // Reads the wallet_url row from the server's settings table, so the expected URL follows
        // the server data.
        return (String) StubServer.find("settings", "name", "wallet_url").get("value");
    }

    @Test
    public void logoutReturnsToTheBindScreen() {
        SignedIn.as("13800000001", "abc12345");
        Entrance entrance = MainScreen.open(Entrance.TAB_SETTING);
        MainScreen.drain(entrance);
        entrance.findViewById(R.id.tv_exit).performClick();
        MainScreen.tapDialogButton("确定");
        assertFalse(BindInfo.isUserBinded(MerpApplication.getContext()));
        // The restart intent is read from the application's queue of started activities, not from
        // the Entrance activity's.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppStart.class.getName(), restart.getComponent().getClassName());

        Activity start = Robolectric.buildActivity(AppStart.class, restart).setup().get();
        Intent next = null;
        // Polls at most 100 times. Each pass advances the main looper by 100 ms, for at most 10 s
        // of simulated time, and then checks AppStart's queue before the application's, since the
        // next start may be recorded on either. The loop stops at the first intent found.
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(start).getNextStartedActivity();
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(BindActivity.class.getName(), next.getComponent().getClassName());
    }
}
