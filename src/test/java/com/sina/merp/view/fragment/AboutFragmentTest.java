/*
 * Checks the About page reached from the Settings tab: the version it shows, the update tip, and
 * what tapping the version-check row does. openAbout opens the main screen on the settings tab,
 * taps the About row and builds SimpleBackActivity from the intent that tap started. The stub
 * server's latest_version_code and latest_version settings decide whether an update is offered.
 * Raising them above the app's 320 makes the tip visible and the dialog show update_msg, while the
 * default stub data leads to the up-to-date toast.
 */
package com.sina.merp.view.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sina.merp.Backend;
import com.sina.merp.Entrance;
import com.sina.merp.MainScreen;
import com.sina.merp.R;
import com.sina.merp.SignedIn;
import com.sina.merp.sub_activity.SimpleBackActivity;

import merpserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    @Rule
    public Backend backend = new Backend();

    /** Settings, then its About row. */
    private static SimpleBackActivity openAbout() {
        Entrance entrance = MainScreen.open(Entrance.TAB_SETTING);
        MainScreen.drain(entrance);
        entrance.findViewById(R.id.about_layout).performClick();
        Intent page = MainScreen.nextStarted(entrance, 5);
        return Robolectric.buildActivity(SimpleBackActivity.class, page).setup().get();
    }

    @Test
    public void showsTheVersionAndOffersANewerOne() {
        // 330 is above the 320 shown in the version text, so the server reports a newer build.
        StubServer.find("settings", "name", "latest_version_code").put("value", "330");
        StubServer.find("settings", "name", "latest_version").put("value", "3.3.0");
        SignedIn.as("13800000001", "abc12345");
        SimpleBackActivity about = openAbout();
        // The version text is formatted as v<name>(<code>), here v3.2.0(320).
        assertEquals("v3.2.0(320)", ((TextView) about.findViewById(R.id.version_txt)).getText().toString());
        View tip = about.findViewById(R.id.check_last_version_arrow_txt);
        Backend.await("the update tip", 20, () -> tip.getVisibility() == View.VISIBLE);

        about.findViewById(R.id.check_last_version_layout).performClick();
        // The version check answers asynchronously. Its dialog is found on the platform fragment
        // manager under the tag "ViewHandler".
        Backend.await("the update dialog", 20,
                () -> about.getFragmentManager().findFragmentByTag("ViewHandler") instanceof UpdateDialogFragment);
        UpdateDialogFragment dialog = (UpdateDialogFragment) about.getFragmentManager().findFragmentByTag("ViewHandler");
        // The expected text is read from the stub's update_msg, so the assertion follows the data
        // file rather than a fixed string.
        assertEquals(StubServer.find("settings", "name", "update_msg").get("value"),
                ((TextView) dialog.getDialog().findViewById(R.id.txt_update_info)).getText().toString());
    }

    @Test
    public void anUpToDateAppSaysSo() {
        SignedIn.as("13800000001", "abc12345");
        SimpleBackActivity about = openAbout();
        View tip = about.findViewById(R.id.check_last_version_arrow_txt);
        // the version check answers before the tip is trusted
        long until = System.currentTimeMillis() + 3000;
        // await is used only as a timer here: its condition turns true 3000 ms after the tip is
        // looked up, within its limit of 10, and the tip must be GONE afterwards.
        Backend.await("the version check", 10, () -> System.currentTimeMillis() > until);
        assertEquals(View.GONE, tip.getVisibility());
        about.findViewById(R.id.check_last_version_layout).performClick();
        // With no newer version, tapping the row shows the last_version string as a toast instead
        // of a dialog.
        assertEquals(about.getString(R.string.last_version), ShadowToast.getTextOfLatestToast());
    }
}
