/*
 * Checks how ProtocolActivity handles a deep link whose r parameter is the Base64 of a target
 * page. With the app running, the protocol activity finishes and brings Entrance forward, and
 * Entrance starts BrowserActivity on the decoded target after it resumes. When the lock is
 * pending, the page waits until the gesture is drawn. With no Entrance, the link goes to AppStart.
 * fresh() empties AppManager's stack and resets LockController before each test.
 */
package com.sina.merp.sub_activity.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.sina.merp.AppManager;
import com.sina.merp.AppStart;
import com.sina.merp.Backend;
import com.sina.merp.Entrance;
import com.sina.merp.MerpApplication;
import com.sina.merp.SignedIn;
import com.sina.merp.sub_activity.BrowserActivity;
import com.sina.merp.sub_activity.Gestures;
import com.sina.merp.sub_activity.LockActivity;
import com.sina.merp.sub_activity.LockActivityTest;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.merp.view.widget.lock.LockLogical;
import com.sina.merp.view.widget.lock.LockWidget;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** examplevdun:// links: the app comes to the front and, once unlocked, opens the link's target. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolActivityTest {

    @Rule
    public Backend backend = new Backend();

    static final String TARGET = "https://gateway.corp.example/portal.corp.example/my_m6/app/index.php/b/app-page?id=101";

    static Intent link() {
        // NO_WRAP keeps the Base64 on one line with no trailing newline, so it fits in the query;
        // the target is all ASCII, so its bytes match in any common default charset.
        String code = Base64.encodeToString(TARGET.getBytes(), Base64.NO_WRAP);
        return new Intent(Intent.ACTION_VIEW, Uri.parse("examplevdun://goto?r=" + code));
    }

    @Before
    public void fresh() {
        AppManager.create().finishAllActivity();
        LockController.init();
    }

    private static void signedInWithGesture() {
        SignedIn.as("13800000002", "123456");
        // The gesture is the dot path 0, 1, 2, 5, kept as its MD5; linkWaitsForTheUnlock draws the
        // same path.
        LockLogical.saveLockCode(LockLogical.toMD5(Arrays.asList(0, 1, 2, 5)));
    }

    @Test
    public void deepLinkOpensTheAppAtItsTarget() {
        signedInWithGesture();
        // Marking the lock finished and clearing needLock lets Entrance open without the lock
        // screen.
        CommonUtils.setShareLockFinish(MerpApplication.getContext(), "1");
        LockController.needLock = false;
        ActivityController<Entrance> home = Robolectric.buildActivity(Entrance.class).setup();
        Activity protocol = Robolectric.buildActivity(ProtocolActivity.class, link()).setup().get();
        assertTrue(protocol.isFinishing());
        assertNotNull("the main screen comes to the front", Gestures.started(protocol, Entrance.class));
        // pause() then resume() brings the main screen back to the front; idle runs what resume
        // posted, which is where the page start happens.
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = Gestures.started(home.get(), BrowserActivity.class);
        assertNotNull("the link's page opens", page);
        assertEquals(TARGET, page.getStringExtra("url"));
    }

    @Test
    public void linkWaitsForTheUnlock() {
        signedInWithGesture();
        LockController.needLock();
        // Entrance is built before the link but set up only after it, so its creation follows
        // ProtocolActivity's handling.
        ActivityController<Entrance> home = Robolectric.buildActivity(Entrance.class);
        Robolectric.buildActivity(ProtocolActivity.class, link()).setup();
        home.setup();
        LockActivity lock = LockActivityTest.lockOver(home.get());
        // While the lock is over the main screen, no page may be started.
        assertNull(Gestures.started(home.get(), BrowserActivity.class));
        Gestures.draw(LockWidget.getInstance(), 0, 1, 2, 5);
        // After the right gesture, a resume and an idle lead to the page start held since the
        // link.
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = Gestures.started(home.get(), BrowserActivity.class);
        assertNotNull(page);
        assertEquals(TARGET, page.getStringExtra("url"));
    }

    @Test
    public void coldStartGoesThroughAppStart() {
        Activity protocol = Robolectric.buildActivity(ProtocolActivity.class, link()).setup().get();
        assertTrue(protocol.isFinishing());
        // With no main screen in place, the link leads to AppStart instead of Entrance.
        assertNotNull(Gestures.started(protocol, AppStart.class));
    }
}
