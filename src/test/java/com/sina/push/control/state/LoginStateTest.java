/*
 * Runs LoginState against the Backend rule's stub server, inside a SinaPushService that
 * Robolectric has built. setUp creates the service, stores an app id in its preferences, takes the
 * SocketPushTask from a PushController on that service, and points the task at a gateway host and
 * port. Each test runs one LoginState and checks the code it returns and the state it leaves in
 * the task: 0 and the data state when the gateway accepts, 33 with a closed socket when push_apps
 * is empty, and 48 when the server is stopped.
 */
package com.sina.push.control.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sina.merp.Backend;
import com.sina.push.control.PushController;
import com.sina.push.control.SocketPushTask;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.PreferenceUtil;

import merpserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LoginStateTest {

    @Rule
    public Backend backend = new Backend();

    private ServiceController<SinaPushService> service;
    private SocketPushTask task;

    @Before
    public void setUp() {
        // create() runs the service's onCreate, so service.get() is a created service whose
        // context the preferences and the controller can use.
        service = Robolectric.buildService(SinaPushService.class).create();
        // what ChannelManager stores from the app's init command, and the gateway the connect step was sent to
        PreferenceUtil.getInstance(service.get()).setAppid("1004");
        task = new PushController(service.get()).getTask();
        task.setGateway("gateway.example");
        task.setGatewayPort(4828);
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    @Test
    public void anAcceptedLoginEntersTheDataState() {
        assertEquals(0, new LoginState(task).run());
        assertTrue(task.isDataState());
        // An accepted login leaves the socket open, so the test closes it itself. The refused case
        // instead asserts that LoginState closed it.
        task.getSocketManager().close();
    }

    @Test
    public void aRefusedLoginClosesTheSocketAndGoesOffline() {
        // the gateway no longer serves the app
        StubServer.table("push_apps").clear();
        assertEquals(33, new LoginState(task).run());
        assertTrue(task.getSocketManager().getSocket().isClosed());
        assertEquals(1, task.getState());
    }

    @Test
    public void aGatewayThatIsNotThereIsAnIoErrorToRetry() {
        // With the stub server stopped, no answer comes, which is a different path from a refusal:
        // the code is 48 instead of 33, though both leave the task in state 1.
        StubServer.stop();
        assertEquals(48, new LoginState(task).run());
        assertEquals(1, task.getState());
    }
}
