/*
 * Calls SPLoginTask.login directly and checks the string it returns for each failure: two refusals
 * from the gateway and one unreachable gateway. With withErrorCode set, the text leads with the
 * code in brackets. The gateway port comes from a system property that the unreachable test
 * overrides and restore puts back.
 */
package com.garvira.sportal.sdk.app;

import static org.junit.Assert.assertEquals;

import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.service.PortalSession;
import com.sina.merp.Backend;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The login's error paths: each gives the text of the gateway's (or the network's) error code. */
@RunWith(RobolectricTestRunner.class)
public class SPLoginTaskTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Read when the test instance is built, before any test changes it, so restore can put back
     * the value it had.
     */
    private final String gatewayPort = System.getProperty("sportal.gateway.port");

    @Before
    public void gateway() {
        GatewayErrorText.withErrorCode = true;
        PortalSession.setVpnAddress("sslvpn.corp.example", 443, null);
    }

    @After
    public void restore() {
        // System.setProperty throws on a null value, so this expects the property to be set.
        System.setProperty("sportal.gateway.port", gatewayPort);
    }

    private String login(String username, String password) {
        return new SPLoginTask(RuntimeEnvironment.getApplication(), null, null, "本地认证", username, password, null, null).login();
    }

    @Test
    public void refusedCredentialsGiveTheGatewaysText() {
        assertEquals("[020004DE] 用户密码错误", login("lisi@corp.example", "wrong"));
        assertEquals("[0200042F] 无效的用户", login("nobody@corp.example", "Passw0rd!"));
    }

    @Test
    public void unreachableGatewayIsANetworkError() throws Exception {
        // Opening and closing a socket on port 0 gives a port that nobody listens on, so the
        // login's connection is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("sportal.gateway.port", String.valueOf(free.getLocalPort()));
        }
        assertEquals("[0FFFFFF3] 网络错误[3]", login("lisi@corp.example", "Passw0rd!"));
    }
}
