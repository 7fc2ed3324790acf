/*
 * Checks that the push runner gives up after a connect that the gateway refuses. A SinaPushService
 * is created for each test and destroyed afterwards. The test clears the server's push_apps so the
 * app id is not served, starts a PushController, and counts the server's log lines to see exactly
 * one connect and no login.
 */
package com.sina.push.control;

import static org.junit.Assert.assertEquals;

import com.sina.merp.Backend;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.PreferenceUtil;

import merpserver.StubServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SocketPushTaskTest {

    @Rule
    public Backend backend = new Backend();

    private final ServiceController<SinaPushService> service = Robolectric.buildService(SinaPushService.class).create();

    @After
    public void tearDown() {
        service.destroy();
    }

    /**
     * Counts the log lines that start with prefix while holding the log's monitor, so writers that
     * use the same lock cannot change the list during the stream.
     */
    private static long logged(String prefix) {
        synchronized (StubServer.log) {
            return StubServer.log.stream().filter(line -> line.startsWith(prefix)).count();
        }
    }

    @Test
    public void aRefusedConnectStopsTheRunnerWithoutRetrying() {
        PreferenceUtil.getInstance(service.get()).setAppid("1004");
        // the gateway does not serve the app
        StubServer.table("push_apps").clear();
        PushController controller = new PushController(service.get());
        controller.start(true, true, false);
        // The test first waits for exactly one connect, then for thread state 0, and asserts the
        // count again afterwards. Together these show that no second attempt followed once the
        // runner stopped.
        Backend.await("the refused connect", 20, () -> logged("push connect ") == 1);
        Backend.await("the runner to stop", 20, () -> controller.getThreadState() == 0);
        assertEquals(1, logged("push connect "));
        assertEquals(0, logged("push login "));
    }
}
