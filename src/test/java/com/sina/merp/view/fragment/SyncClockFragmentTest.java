/*
 * Drives the clock-sync screen end to end against the Backend rule's server. The settings row
 * opens the page, an empty entry is refused, and then a code taken from a shifted point of the
 * seed is typed and confirmed. The test then checks that three places agree on the result: the
 * seed's stored token time, the code the app shows, and the offset the server keeps for the user.
 * Each test begins with SignedIn.newProcess().
 */
package com.sina.merp.view.fragment;

import static com.sina.merp.vdun.controller.VDunControllerTest.next;
import static com.sina.merp.vdun.controller.VDunControllerTest.settingsRow;
import static com.sina.merp.vdun.controller.VDunControllerTest.tap;
import static com.sina.merp.vdun.controller.VDunControllerTest.toast;
import static com.sina.merp.vdun.controller.VDunControllerTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.sina.merp.Backend;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.SignedIn;
import com.sina.merp.sub_activity.SimpleBackActivity;
import com.sina.merp.vdun.controller.PasscodeRefresher;
import com.sina.vdun.internal.bean.SeedInfo;

import merpserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sync the clock (动态码管理 → 同步时钟): the code the user reads elsewhere realigns the device's codes. */
@RunWith(RobolectricTestRunner.class)
public class SyncClockFragmentTest {

    @Rule
    public Backend backend = new Backend();

    @Before
    public void newProcess() {
        SignedIn.newProcess();
    }

    @Test
    public void aCodeTwoMinutesAheadRealignsTheDevicesCodes() {
        Activity admin = settingsRow("13800000002", "123456", R.id.vdun_layout);
        tap(admin, R.id.syncho_clock_layout);
        // The settings tap only records an intent under Robolectric. next(admin) takes that
        // intent, and the SimpleBackActivity it names is built and started here.
        Activity page = Robolectric.buildActivity(SimpleBackActivity.class, next(admin)).setup().get();

        // Tapping OK while the field is still empty must be rejected with the input-error toast
        // before any code is tried.
        tap(page, R.id.sync_btn_ok);
        assertEquals("动态码输入有误", toast());

        // the token the user reads runs two minutes ahead of this device
        SeedInfo before = SeedInfo.getSeedInfo(MerpApplication.getContext());
        // The seed is read first so that its tokenTime can be compared with the one stored after
        // the sync. The typed code is the one this seed gives for an offset of -120 seconds.
        type(page, R.id.sync_edit, before.getOtp(-120));
        tap(page, R.id.sync_btn_ok);
        assertNotNull(ShadowDialog.getLatestDialog());
        // passcode_txt holds the code the device will show once it is realigned. It is captured
        // here because later assertions compare it with the seed and with the refresher.
        String next = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.passcode_txt)).getText().toString();
        ShadowDialog.getLatestDialog().findViewById(R.id.sync_btn_confirm).performClick();

        // Confirming starts a server round trip. The success toast marks its end, and only then is
        // the seed read again.
        Backend.await("the clock sync", 20, () -> "时间校正成功".equals(toast()));
        SeedInfo after = SeedInfo.getSeedInfo(MerpApplication.getContext());
        // tokenTime moves back by the correction, so before minus after, in ms, divided by 1000
        // gives the shift in seconds. For example, a drop of 150000 ms gives 150, which is inside
        // the accepted range of 120 to 181.
        long shift = (before.tokenTime - after.tokenTime) / 1000;
        assertTrue("shifted " + shift + " s", shift >= 120 && shift <= 181);
        assertEquals(next, after.getOtp());
        Backend.await("the refreshed code", 10, () -> next.equals(PasscodeRefresher.getPasscode()));
        // The value is read through Number so that any numeric type the table stores works. It
        // must equal the local shift within one second: with a shift of 150, the values 149, 150
        // and 151 pass.
        int kept = ((Number) StubServer.find("users", "phone", "13800000002").get("clock_offset")).intValue();
        assertTrue("server offset " + kept, Math.abs(kept - shift) <= 1);
    }
}
