/*
 * Exercises the start-up check through VDunControllerTest.laterStart, which takes a phone, a PIN
 * and a Runnable that changes the stub server's data, and returns the Intent the start ends on. A
 * different vsn on the server sends the user to BindActivity with the binding, seed and access
 * token cleared. A different PIN still reaches Entrance, but stores the "1" marker under
 * SHARE_STATIC_PWD_CHANGED. Changed settings rows reach Entrance and then show up locally as the
 * theme code, ConfigHelper.type and the stored environment type.
 */
package com.sina.vdun.utils.ctrl;

import static com.sina.merp.vdun.controller.VDunControllerTest.laterStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import com.sina.merp.Backend;
import com.sina.merp.Entrance;
import com.sina.merp.MerpApplication;
import com.sina.merp.SignedIn;
import com.sina.merp.data.DataController;
import com.sina.merp.entities.EnvDB;
import com.sina.merp.helper.ConfigHelper;
import com.sina.merp.sub_activity.BindActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.vdun.internal.bean.BindInfo;
import com.sina.vdun.internal.bean.SeedInfo;
import com.sina.vdun.internal.bean.TokenInfo;

import merpserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start-up check (VDunController.check → CheckController): ck_alive's answers, and the environment it fetches. */
@RunWith(RobolectricTestRunner.class)
public class CheckControllerTest {

    @Rule
    public Backend backend = new Backend();

    @Before
    public void newProcess() {
        // Runs before each test, so every case starts from the state SignedIn.newProcess sets up.
        // The Backend rule supplies the stub server.
        SignedIn.newProcess();
    }

    @Test
    public void aDeviceTheServerNoLongerKnowsIsWipedAndSentToBind() {
        // meanwhile the user bound another device
        Intent next = laterStart("13800000002", "123456",
                () -> StubServer.find("users", "phone", "13800000002").put("vsn", "another-device"));
        // The server's vsn no longer matches the one on the device, and the expected outcome is
        // the bind screen rather than Entrance.
        assertEquals(BindActivity.class.getName(), next.getComponent().getClassName());
        Context context = MerpApplication.getContext();
        // The device must end up fully unbound: the binding flag, the stored seed and the access
        // token are each checked.
        assertFalse(BindInfo.isUserBinded(context));
        assertNull(SeedInfo.getSeedInfo(context));
        assertNull(TokenInfo.readAccessToken(context));
    }

    @Test
    public void aPinChangedElsewhereIsMarkedAndTheStartGoesOn() {
        Intent next = laterStart("13800000002", "123456",
                () -> StubServer.find("users", "phone", "13800000002").put("pin", "changed1"));
        assertEquals(Entrance.class.getName(), next.getComponent().getClassName());
        // The empty default means a missing marker fails the assertion instead of throwing.
        assertEquals("1", DataController.getSharedPreferences(MerpApplication.getContext())
                .getString("SHARE_STATIC_PWD_CHANGED", ""));
    }

    @Test
    public void theStartFetchesTheEnvironmentFromTheServer() {
        Intent next = laterStart("13800000002", "123456", () -> {
            StubServer.find("settings", "name", "androidEnvironment").put("value", "3");
            StubServer.find("settings", "name", "themeCode").put("value", "7");
        });
        assertEquals(Entrance.class.getName(), next.getComponent().getClassName());
        // The environment arrives after the Intent is returned, so the test polls with a limit of
        // 20 until the theme code reads "7". Checking the other two values right after relies on
        // them being stored no later than the theme code.
        Backend.await("the environment", 20, () -> "7".equals(CommonUtils.getShareThemeCode(MerpApplication.getContext())));
        assertEquals(ConfigHelper.CONFIG_TEST, ConfigHelper.type);
        // The "3" written to androidEnvironment must be what the environment row with id "1"
        // stores as its type.
        assertEquals("3", EnvDB.getEnvById("1").get(0).getType());
    }
}
