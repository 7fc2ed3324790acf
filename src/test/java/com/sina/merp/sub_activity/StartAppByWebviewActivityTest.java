package com.sina.merp.sub_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.sina.merp.Backend;
import com.sina.merp.Entrance;
import com.sina.merp.MainScreen;
import com.sina.merp.R;
import com.sina.merp.SignedIn;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.merp.view.widget.lock.LockWidget;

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

    /**
     * Set by openLink; the tests resume it again after the page screen has opened.
     */
    private ActivityController<Entrance> home;

    /**
     * Another app's link with this address starts the app (resolved by the manifest); the user unlocks (setting the
     * gesture); the page screen that the main screen ({@link #home}) then opens.
     */
    private ActivityController<StartAppByWebviewActivity> openLink(String address) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("merp://open?" + address));
        // Resolving through the package manager lets the manifest's intent filter choose the
        // activity. If nothing handles the merp scheme, resolveActivity yields null and this line
        // throws.
        ActivityInfo app = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo;
        link.setClassName(app.packageName, app.name);
        LockController.needLock(); // as in a new process
        home = MainScreen.start(link, Entrance.TAB_HOME);
        // lockOver brings up the lock, and the pattern 0, 1, 2, 5 is drawn twice to set it.
        LockActivityTest.lockOver(home.get());
        Gestures.draw(LockWidget.getInstance(), 0, 1, 2, 5);
        Gestures.draw(LockWidget.getInstance(), 0, 1, 2, 5);
        // The main screen is paused and resumed after the unlock, and the looper is idled, so the
        // page screen it starts is recorded before Gestures.started looks for it.
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = Gestures.started(home.get(), StartAppByWebviewActivity.class);
        assertNotNull("the link's page opens", opened);
        return Robolectric.buildActivity(StartAppByWebviewActivity.class, opened).setup();
    }

    @Test
    public void anotherAppsLinkOpensItsPageOnceUnlocked() {
        SignedIn.as("13800000002", "123456");
        String page = "https://gateway.example/portal.example/my_m6/app/index.php/b/app-page?id=102";
        // The link's url parameter holds the page address, and the web view must end up loading
        // exactly that address.
        WebView web = openLink("https://portal.example/open?url=" + page).get().findViewById(R.id.webview);
        Backend.await("the page", 10, () -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        // back on the main screen, it does not open again
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Gestures.started(home.get(), StartAppByWebviewActivity.class));
    }

    @Test
    public void intranetPageLogsInToTheVpnFirst() {
        SignedIn.as("13800000008", "123456");
        // The link carries needvpn=1 and the intranet address in its url parameter.
        ActivityController<StartAppByWebviewActivity> screen = openLink("http://intranet.example/app?needvpn=1&url=http://intranet.example/portal");
        WebView web = screen.get().findViewById(R.id.webview);

        Backend.await("the intranet page", 10, () -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals("http://intranet.example/portal", shadowOf(web).getLastLoadedUrl());
        // The stub server's log must record a VPN login for the signed-in account.
        assertTrue(StubServer.log.contains("vpn login: wuba"));
        // The screen is torn down explicitly, so its destroy path runs before the test ends.
        screen.pause().stop().destroy();
    }
}
