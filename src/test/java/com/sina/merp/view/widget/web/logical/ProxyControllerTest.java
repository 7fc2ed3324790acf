/*
 * Checks that the proxy sign-in is renewed on its own before it lapses. A settings row makes the
 * server issue short-lived sign-ins, the home screen is opened to get the first one, and the
 * stored AUTH_PAIR_USERNAME is watched until it changes.
 */
package com.sina.merp.view.widget.web.logical;

import static org.junit.Assert.assertNotEquals;

import android.content.SharedPreferences;

import com.sina.merp.Backend;
import com.sina.merp.MerpApplication;
import com.sina.merp.data.DataController;
import com.sina.merp.sub_activity.BrowserActivityTest;

import java.util.LinkedHashMap;
import java.util.Map;

import merpserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyControllerTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void tokenIsRenewedBeforeItExpires() {
        // the server hands out proxy sign-ins that last 32 s: the app asks again 30 s before, after 2 s
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("name", "proxy_expire");
        row.put("value", "32");
        // The row is added before home(), so the very first sign-in already carries the 32 s
        // lifetime.
        StubServer.table("settings").add(row);
        BrowserActivityTest.home();
        SharedPreferences sp = DataController.getSharedPreferences(MerpApplication.getContext());
        String first = sp.getString("AUTH_PAIR_USERNAME", "");
        // Renewal is due about 2 s after sign-in, so the 15 s limit leaves room. A change in the
        // stored name shows the renewal happened, and the next check rules out the value having
        // been cleared.
        Backend.await("the renewed token", 15, () -> !first.equals(sp.getString("AUTH_PAIR_USERNAME", "")));
        assertNotEquals("", sp.getString("AUTH_PAIR_USERNAME", ""));
    }
}
