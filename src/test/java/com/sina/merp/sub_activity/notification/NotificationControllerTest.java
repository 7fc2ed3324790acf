/*
 * Checks that the app's push client signs in to the gateway served by StubServer, sends its device
 * id to the user's record, and signs in again after the gateway drops it. Robolectric only records
 * startService calls, so startPushService takes the recorded intents, builds and starts the first
 * SinaPushService among them, and keeps its controller in the static running list. The @After
 * method destroys every listed controller; NotifyHandlerTest reuses these helpers in the same
 * order. Progress is seen by counting prefixed lines of StubServer.log, polled with Backend.await.
 */
package com.sina.merp.sub_activity.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sina.merp.AppStart;
import com.sina.merp.Backend;
import com.sina.merp.SignedIn;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.PreferenceUtil;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import merpserver.StubServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotificationControllerTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Static, so the helpers called from NotifyHandlerTest fill and empty the same list.
     */
    private static final List<ServiceController<SinaPushService>> running = new ArrayList<>();

    /** Runs the push service the app started (the host records startService; Android would run it). */
    static SinaPushService startPushService() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so other recorded services are
        // consumed while searching; the loop stops at the first push service intent.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (SinaPushService.class.getName().equals(intent.getComponent().getClassName())) {
                ServiceController<SinaPushService> service = Robolectric.buildService(SinaPushService.class, intent)
                        .create().startCommand(0, 1);
                running.add(service);
                return service.get();
            }
        }
        // Reached when the queue of recorded service starts runs empty without a push service.
        throw new AssertionError("the app started no push service");
    }

    /** Stops the push services a test ran, as Android does when the app's process goes. */
    static void stopPushServices() {
        // The list is copied and cleared before any destroy, so it is already empty even if a
        // destroy throws.
        List<ServiceController<SinaPushService>> services = new ArrayList<>(running);
        running.clear();
        for (ServiceController<SinaPushService> service : services) {
            service.destroy();
        }
    }

    /** How many lines of the stand-in's log start with the prefix. */
    static long logged(String prefix) {
        // Holds StubServer.log's lock while counting, as smsCode in VDunControllerTest does.
        synchronized (StubServer.log) {
            return StubServer.log.stream().filter(line -> line.startsWith(prefix)).count();
        }
    }

    /** Calls an HTTP endpoint of the stand-in (push_send, push_drop). */
    static String call(String url) throws Exception {
        // Reads the whole body as UTF-8; try-with-resources closes the stream.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @After
    public void stop() {
        // Destroys the services after each test, so none carries into the next.
        stopPushServices();
    }

    @Test
    public void appStartLogsThePushServiceInThroughTheGateway() {
        Robolectric.buildActivity(AppStart.class).setup();
        // 1600 ms of looper time lets the splash run out before the push service start is looked
        // for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        startPushService();
        // Exactly one login line is awaited; the aid the client stored must be nonempty and appear
        // in the line "push login <aid>".
        Backend.await("the push login", 20, () -> logged("push login ") == 1);
        String aid = PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).getAid();
        assertFalse(aid.isEmpty());
        assertTrue(StubServer.log.contains("push login " + aid));
    }

    @Test
    public void theDeviceIdReachesTheServer() {
        SignedIn.as("13800000002", "123456");
        NotificationController.init();
        startPushService();
        Map<String, Object> user = StubServer.find("users", "phone", "13800000002");
        // The gdid the push client stores must end up as the aid field of the signed-in user's
        // record.
        Backend.await("the gdid at the server", 20, () -> user.get("aid") != null);
        String gdid = PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).getGdid();
        assertFalse(gdid.isEmpty());
        assertEquals(gdid, user.get("aid"));
    }

    @Test
    public void reconnectsAfterTheGatewayDropsIt() throws Exception {
        NotificationController.init();
        startPushService();
        Backend.await("the push login", 20, () -> logged("push login ") == 1);
        // push_drop answers with the number of dropped connections, one here; the login count then
        // has to reach two: the first login plus the reconnect.
        assertEquals("{\"dropped\":1}", call("http://gateway.example/push_drop"));
        Backend.await("the login after the drop", 20, () -> logged("push login ") == 2);
    }
}
