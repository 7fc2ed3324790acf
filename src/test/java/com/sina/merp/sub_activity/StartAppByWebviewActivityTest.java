package com.sina.merp.sub_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import com.sina.merp.Backend;
import com.sina.merp.R;
import com.sina.merp.utils.CommonUtils;
import com.sina.vpn.VpnAccount;

import merpserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartAppByWebviewActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void intranetPageLogsInToTheVpnFirst() {
        Application app = RuntimeEnvironment.getApplication();
        VpnAccount.bind(app, "lisi@staff.corp.example", "123456");
        CommonUtils.setStartAppWebUrl(app, "http://intranet.example/app?needvpn=1&url=http://intranet.example/portal");

        ActivityController<StartAppByWebviewActivity> screen = Robolectric.buildActivity(StartAppByWebviewActivity.class).setup();
        WebView web = screen.get().findViewById(R.id.webview);

        Backend.await("the intranet page", 10, () -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals("http://intranet.example/portal", shadowOf(web).getLastLoadedUrl());
        assertTrue(StubServer.log.contains("vpn login: lisi"));
        screen.pause().stop().destroy();
    }
}
