/*
 * Drives AppStart under Robolectric and checks where the first-run choice leads. With no
 * passed_intro_version stored, the splash starts IntroActivity. Its pages are turned by touch
 * events sent straight to the ViewFlipper inside IntroWrapper, until the ConfirmButton stores the
 * current version code and moves on to BindActivity. With that version already stored, AppStart
 * goes to BindActivity directly. fresh() empties AppManager's activity stack before each test, and
 * time passes by idling the paused main looper for fixed spans.
 */
package com.sina.merp.sub_activity.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.sina.merp.AppManager;
import com.sina.merp.AppStart;
import com.sina.merp.Backend;
import com.sina.merp.data.DataController;
import com.sina.merp.sub_activity.BindActivity;
import com.sina.merp.sub_activity.Gestures;
import com.sina.merp.sub_activity.intro.helper.IntroPixelHelper;
import com.sina.merp.sub_activity.intro.view.IntroWrapper;
import com.sina.merp.sub_activity.intro.view.sub.ConfirmButton;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The first start shows the intro pages, then the check (bind); later starts of the same version go straight to the check. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Before
    public void fresh() {
        // Empties the activity stack AppManager keeps, so each test begins as a fresh start.
        AppManager.create().finishAllActivity();
    }

    /** Starts the app as the launcher does and lets AppStart's 1.5 s splash run out. */
    private static Activity launch() {
        // setup() runs create, start and resume; the splash then waits on the main looper, so
        // idling it for 1600 ms, 100 ms past the 1.5 s splash, lets its scheduled step fire.
        Activity start = Robolectric.buildActivity(AppStart.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        return start;
    }

    private static void touch(ViewFlipper flipper, int action, float x, float y) {
        // Down and up get the same current uptime as both downTime and eventTime, and the last
        // argument 0 is the meta state; the event goes to the flipper only, not through the
        // window.
        long t = SystemClock.uptimeMillis();
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * Depth-first search that returns the first view that is an instance of type, the root
     * included, or null when none is; children are visited in index order, so with several matches
     * the earliest in tree order wins.
     */
    private static android.view.View find(android.view.View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.view.View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void firstStartShowsIntroThenTheCheck() {
        Activity start = launch();
        Intent intro = Gestures.started(start, IntroActivity.class);
        assertNotNull("the intro is shown", intro);
        assertTrue(start.isFinishing());
        IntroActivity pages = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        // The flipper is taken as child 0 of the first IntroWrapper in the decor view; the cast
        // fails if that child is not a ViewFlipper.
        ViewFlipper flipper = (ViewFlipper) ((ViewGroup) find(pages.getWindow().getDecorView(), IntroWrapper.class)).getChildAt(0);
        // Screen size from IntroPixelHelper, so every touch point below is a fraction of the
        // screen.
        int w = IntroPixelHelper.getScreenWidth();
        int h = IntroPixelHelper.getScreenHeight();
        // a tap on the first page does nothing; three swipes to the left reach the last page
        touch(flipper, MotionEvent.ACTION_DOWN, w * 0.5f, h * 0.8f);
        touch(flipper, MotionEvent.ACTION_UP, w * 0.5f, h * 0.8f);
        // The down and up share one point, so there is no horizontal travel and child 0 stays
        // shown.
        assertEquals(0, flipper.getDisplayedChild());
        // Each swipe drags from 90% to 10% of the width at mid height: with a width of 1000 px,
        // from x 900 to x 100. After swipe i the displayed child must be i, ending on child 3.
        for (int i = 1; i <= 3; i++) {
            touch(flipper, MotionEvent.ACTION_DOWN, w * 0.9f, h * 0.5f);
            touch(flipper, MotionEvent.ACTION_UP, w * 0.1f, h * 0.5f);
            assertEquals(i, flipper.getDisplayedChild());
        }
        // the last page's 立即体验 leaves the intro for the check, which asks an unbound device to bind
        android.view.View button = find(flipper, ConfirmButton.class);
        // isShown needs the button and all its ancestors to be visible, so it holds only once the
        // flipper shows the page that holds it.
        assertTrue(button.isShown());
        button.performClick();
        // The click stores the current version code under passed_intro_version, the same key
        // laterStartsSkipTheIntro seeds to take the other branch.
        assertEquals(DataController.getCurrentVersionCode(),
                DataController.getSharedPreferences(pages).getString("passed_intro_version", null));
        // Runs work the click posted with a delay of up to 600 ms before polling for the bind
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // A one-element array lets the lambda keep the found intent, since a lambda may only
        // capture effectively final locals.
        Intent[] bind = new Intent[1];
        Backend.await("the bind screen", 20, () -> (bind[0] = Gestures.started(pages, BindActivity.class)) != null);
    }

    @Test
    public void laterStartsSkipTheIntro() {
        // Seeds the value the intro's button would have saved; commit() writes it synchronously,
        // before AppStart reads it.
        DataController.getSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("passed_intro_version", DataController.getCurrentVersionCode()).commit();
        Activity start = launch();
        // After the splash, 600 ms more of looper time, then the next started activity is polled;
        // it must be BindActivity, with no IntroActivity start recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent[] next = new Intent[1];
        Backend.await("the bind screen", 20, () -> (next[0] = shadowOf(start).getNextStartedActivity()) != null);
        assertEquals(BindActivity.class.getName(), next[0].getComponent().getClassName());
        assertNull(Gestures.started(start, IntroActivity.class));
    }
}
