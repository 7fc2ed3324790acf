/*
 * Sets the server's open_sima setting to "No", starts AppStart and waits until the app has stored
 * that value. The address it stored from the same answer must then be the loopback address.
 */
package com.sina.merp;

import static org.junit.Assert.assertEquals;

import com.sina.merp.utils.CommonUtils;

import merpserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AppStart's own start-up request: OkHttpUtils posts to http://api.portal.example/getip.php and keeps the answer. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public Backend backend = new Backend();

    @Before
    public void newProcess() {
        SignedIn.newProcess();
    }

    @Test
    public void theStartKeepsTheAddressAndStatisticsSwitchTheServerAnswers() {
        StubServer.find("settings", "name", "open_sima").put("value", "No");
        Robolectric.buildActivity(AppStart.class).setup();
        // Waiting on the switch shows the whole answer has been kept before the address is read.
        Backend.await("the getip answer", 20,
                () -> "No".equals(CommonUtils.getShareSimaTakeOnInfo(MerpApplication.getContext())));
        assertEquals("127.0.0.1", CommonUtils.getShareIpInfo(MerpApplication.getContext()));
    }
}
