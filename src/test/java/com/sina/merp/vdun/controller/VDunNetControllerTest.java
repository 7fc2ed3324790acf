/*
 * Drives VDunNetController.sendRequest against the stub server and records each callback as a
 * short string, so a test can check which callbacks fired and in what order. The send helper
 * passes the signed-in email as the only parameter and returns a list that the callbacks may fill
 * after it returns. For that reason each test waits for "finally" before reading the list. The
 * tests cover a plain answer, a token renewed elsewhere being replaced by a new one, and a device
 * with no sign-in, where only the finally callback runs.
 */
package com.sina.merp.vdun.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sina.merp.Backend;
import com.sina.merp.MerpApplication;
import com.sina.merp.SignedIn;
import com.sina.merp.data.DataController;
import com.sina.vdun.internal.bean.TokenInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import merpserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The signed request queue every screen uses: POST https://vpn.corp.example/staffvdun/..., data sealed under the token. */
@RunWith(RobolectricTestRunner.class)
public class VDunNetControllerTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Runs before every test, so each test starts from the state SignedIn.newProcess sets up
     * rather than from whatever the previous test left.
     */
    @Before
    public void newProcess() {
        SignedIn.newProcess();
    }

    /**
     * Returns the list at once. The callbacks add "data <body>", "failed <status>" or "finally" to
     * it as they run, possibly later, so a caller must wait for "finally" before reading it.
     */
    static List<String> send(String method) {
        List<String> got = new ArrayList<>();
        TreeMap<String, String> params = new TreeMap<>();
        params.put("username", VDunController.getEmail(MerpApplication.getContext()));
        new VDunNetController(MerpApplication.getContext()).sendRequest(method, params, new VDunNetController.Callback() {
            @Override
            public void call(String data) {
                got.add("data " + data);
            }

            @Override
            public void callFailed(int nStatus, String msg) {
                got.add("failed " + nStatus);
            }

            @Override
            public void calFinally() {
                got.add("finally");
            }
        });
        return got;
    }

    @Test
    public void theAnswerIsComputedFromTheServersData() {
        SignedIn.as("13800000002", "123456");
        // Sets popUpUrl in the stub settings, so the expected value can be searched for in the
        // reply.
        StubServer.find("settings", "name", "popUpUrl").put("value", "https://gateway.example/popup");
        List<String> got = send("merp/environment_get");
        Backend.await("the answer", 20, () -> got.contains("finally"));
        // The reply escapes each slash as \/, so the search string escapes its slashes too. get(0)
        // must be the data entry, which means no failure was recorded before it.
        assertTrue(got.toString(), got.get(0).startsWith("data ") && got.get(0).contains("https:\\/\\/gateway.example\\/popup"));
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheRequestSentAgain() {
        SignedIn.as("13800000002", "123456");
        // Saves the current access token so the test can prove that a different one was issued
        // afterwards.
        String before = TokenInfo.readAccessToken(MerpApplication.getContext()).getAccessToken();
        VDunControllerTest.tokenRenewedElsewhere();
        List<String> got = send("merp/environment_get");
        Backend.await("the answer", 20, () -> got.contains("finally"));
        assertTrue(got.toString(), got.get(0).startsWith("data ") && got.get(0).contains("androidEnvironment"));
        String after = TokenInfo.readAccessToken(MerpApplication.getContext()).getAccessToken();
        assertNotEquals(before, after);
        // The refreshed token must also be stored under LAST_TOKEN in the app's shared
        // preferences.
        assertEquals(after, DataController.getSharedPreferences(MerpApplication.getContext()).getString("LAST_TOKEN", ""));
    }

    @Test
    public void anUnboundDeviceSendsNothing() {
        List<String> got = send("merp/environment_get");
        // There is no waiting here: without a sign-in, the list already holds exactly "finally"
        // when send returns, so neither the data nor the failure callback ran.
        assertEquals(List.of("finally"), got);
    }
}
