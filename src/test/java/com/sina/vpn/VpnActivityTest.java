/*
 * Drives VpnActivity under Robolectric, with ShadowVpnBuilder standing in for the platform VPN
 * builder and the Backend rule's stub server on the other side. Each test opens the screen through
 * setup(), binds an account with VpnAccount where needed, and connects through tapAndConnect. That
 * helper taps btn1, grants the VPN consent the activity asks for, starts SPNCService by hand and
 * waits until tv3 shows the connected text. The cases cover a scanned QR code opening the screen,
 * a connect that answers a ping through the tun file, a second tap that disconnects and logs out,
 * a logout from the gateway side, and a wrong PIN. close stops the tunnel and waits for NC state 0
 * before the activity's lifecycle is ended.
 */
package com.sina.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.gateway.GatewayAgentAuth;
import com.garvira.sportal.sdk.vpn.SPNCService;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;
import com.garvira.sportal.sdk.vpn.ShadowVpnBuilder;
import com.garvira.sportal.service.PortalSession;
import com.sina.merp.Backend;
import com.sina.merp.R;
import com.sina.merp.flow.QRFilter;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import merpserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class VpnActivityTest {

    @Rule
    public Backend backend = new Backend();

    private Application app;
    private ActivityController<VpnActivity> screen;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so its views exist when a
        // test looks them up.
        screen = Robolectric.buildActivity(VpnActivity.class).setup();
    }

    @After
    public void close() {
        // This runs after every test, including those that never connected. The await then blocks
        // until getNCState reports 0.
        SPNCServiceManagement.startOrStopNC(app, false, false, false);
        Backend.await("the tunnel to stop", 10, () -> SPNCServiceManagement.getNCState() == 0);
        screen.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    /** Taps the button, grants the VPN consent the app asks for, and lets the host run the VPN service it starts. */
    private void tapAndConnect() {
        screen.get().findViewById(R.id.btn1).performClick();
        ShadowActivity shadow = shadowOf(screen.get());
        // The consent request is started asynchronously, so it is polled with peek, which leaves
        // it queued; the get on the next line then takes it.
        Backend.await("the VPN consent request", 10, () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        // The consent must carry request code 28259. receiveResult then hands RESULT_OK back to
        // the activity for that request.
        assertEquals(28259, consent.requestCode);
        shadow.receiveResult(consent.intent, Activity.RESULT_OK, null);

        Intent start;
        // Robolectric only records started services and never runs them. This loop drains the
        // recorded starts until it finds SPNCService's intent, and ends with null if there is
        // none.
        do {
            start = shadowOf(app).getNextStartedService();
        } while (start != null && !new ComponentName(app, SPNCService.class).equals(start.getComponent()));
        assertNotNull("the tunnel service was started", start);
        // Runs the service with the intent the app used, calling onStartCommand with flags 0 and
        // start id 1. Without this step the tunnel would never come up.
        Robolectric.buildService(SPNCService.class, start).create().startCommand(0, 1);
        Backend.await("connected", 15, () -> "已连接".equals(text(R.id.tv3)));
    }

    @Test
    public void scannedVpnCodeOpensTheScreen() {
        // The next activity started from the open screen is expected to be VpnActivity.
        QRFilter.handle("globalVpn");

        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(VpnActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void tapConnectsAndTheStateShows() throws Exception {
        // Binds with PIN 123456. wrongPinShowsTheErrorText binds the same user with 654321 and
        // expects the login to be refused.
        VpnAccount.bind(app, "lisi@corp.example", "123456");

        tapAndConnect();

        assertEquals("断开全局VPN", ((Button) screen.get().findViewById(R.id.btn1)).getText().toString());
        assertTrue(StubServer.log.contains("vpn login: lisi@corp.example"));
        assertTrue(StubServer.log.contains("vpn nc: lisi@corp.example"));
        // The tunnel's address is the last one the shadow builder recorded, in address/prefix
        // form. Cutting at '/' gives the source address for the ping.
        String address = ShadowVpnBuilder.addresses.get(ShadowVpnBuilder.addresses.size() - 1);
        assertTrue(address.startsWith("172.16.100."));
        assertPingAnswered(address.substring(0, address.indexOf('/')), "10.210.8.20");
    }

    /** An ICMP echo request the tunnel's interface gives out is answered by the gateway, back through the tunnel. */
    private static void assertPingAnswered(String from, String to) throws Exception {
        // Builds a 32-byte IPv4 packet. The 20-byte header has 0x45 (version 4, 5-word header),
        // total length 32, TTL 64, protocol 1 (ICMP) and a zero checksum. An 8-byte ICMP echo
        // request follows (type 8, identifier 1, sequence 1), then the 4-byte payload "ping".
        ByteBuffer p = ByteBuffer.allocate(32);
        p.put((byte) 0x45).put((byte) 0).putShort((short) 32).putInt(0).put((byte) 64).put((byte) 1).putShort((short) 0);
        p.put(InetAddress.getByName(from).getAddress()).put(InetAddress.getByName(to).getAddress());
        p.put((byte) 8).put((byte) 0).putShort((short) 0).putInt(0x00010001).put("ping".getBytes(StandardCharsets.US_ASCII));
        // Files.write replaces the tun file's contents with the request. The gateway's reply is
        // appended behind it, hence the wait for at least 64 bytes and the read of bytes 32 to 64.
        Files.write(ShadowVpnBuilder.tun.toPath(), p.array());
        Backend.await("the echo reply", 10, () -> ShadowVpnBuilder.tun.length() >= 64);
        byte[] reply = Arrays.copyOfRange(Files.readAllBytes(ShadowVpnBuilder.tun.toPath()), 32, 64);
        // In the reply, offset 20 is the ICMP type, and 0 is an echo reply. Offsets 12 to 16 and
        // 16 to 20 hold the source and destination addresses, which are swapped relative to the
        // request. The payload starts at 28.
        assertEquals(0, reply[20]);
        assertArrayEquals(InetAddress.getByName(to).getAddress(), Arrays.copyOfRange(reply, 12, 16));
        assertArrayEquals(InetAddress.getByName(from).getAddress(), Arrays.copyOfRange(reply, 16, 20));
        assertEquals("ping", new String(reply, 28, 4, StandardCharsets.US_ASCII));
    }

    @Test
    public void secondTapDisconnectsAndLogsOut() {
        VpnAccount.bind(app, "lisi@corp.example", "123456");
        tapAndConnect();
        // Sets the token's time back a minute, so the app shows the next minute's code before the
        // second tap.
        VpnAccount.nextMinute(app);

        screen.get().findViewById(R.id.btn1).performClick();

        Backend.await("disconnected", 15, () -> "未连接".equals(text(R.id.tv3)));
        assertEquals("一键VPN", ((Button) screen.get().findViewById(R.id.btn1)).getText().toString());
        // The logout arrives asynchronously, so the log is polled. Matching is by prefix because
        // the test does not fix the rest of the line.
        Backend.await("the logout", 10, () -> StubServer.log.stream().anyMatch(l -> l.startsWith("vpn logout: ")));
    }

    @Test
    public void sessionEndedByTheGatewayTakesTheUserOffline() {
        VpnAccount.bind(app, "lisi@corp.example", "123456");
        tapAndConnect();
        SPUserInfo me = PortalSession.instance(app).me();
        // Ends the session on the gateway's side, using the connected session's ticket, without
        // going through the app.
        GatewayAgentAuth.logout(PortalSession.vpnHost(), PortalSession.vpnPort(), PortalSession.vpnSNI(), me.ticket, me.ticketstr);

        // Advances the main looper by 10 seconds of simulated time, so that delayed work posted
        // there runs before the toast is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        Backend.await("the offline notice", 5, () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("用户已下线"));
        Backend.await("disconnected", 15, () -> "未连接".equals(text(R.id.tv3)));
    }

    @Test
    public void wrongPinShowsTheErrorText() {
        VpnAccount.bind(app, "lisi@corp.example", "654321");

        screen.get().findViewById(R.id.btn1).performClick();

        Backend.await("the error text", 10, () -> "动态码已失效，请一分钟后再试".equals(text(R.id.tv6)));
        assertTrue(screen.get().findViewById(R.id.tv6).isShown());
        assertTrue(StubServer.log.contains("vpn login refused: lisi@corp.example"));
        // After the refusal, the state text still reads as unconnected.
        assertEquals("未连接", text(R.id.tv3));
    }
}
