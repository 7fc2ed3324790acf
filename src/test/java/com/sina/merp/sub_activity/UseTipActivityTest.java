/*
 * Prepares a signed-in, already unlocked app the way the start screen would. It then taps the
 * message tab of a fresh main screen and checks whether UseTipActivity is started. A tap on the
 * tip overlay must finish that screen and store the current version code under
 * passed_tip_version_message. After that, a second main screen must not start the tips.
 */
package com.sina.merp.sub_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sina.merp.AppManager;
import com.sina.merp.Backend;
import com.sina.merp.Entrance;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.SignedIn;
import com.sina.merp.config.theme.ThemeConfig;
import com.sina.merp.data.DataController;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.merp.view.widget.lock.LockLogical;
import com.sina.merp.view.widget.tip.UseTipWidget;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The usage tips over the message tab: shown the first time in a version, not again after they are closed. */
@RunWith(RobolectricTestRunner.class)
public class UseTipActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Before
    public void signedInAndUnlocked() {
        // Every activity that AppManager tracks is finished, so each test starts without leftover
        // screens.
        AppManager.create().finishAllActivity();
        // as AppStart prepares the app
        ThemeConfig.init();
        LockController.init();
        SignedIn.as("13800000002", "123456");
        // Storing the hash of pattern 0, 1, 2, 5 as the lock code, marking the share lock finished
        // and clearing needLock together stand for an unlocked app.
        LockLogical.saveLockCode(LockLogical.toMD5(Arrays.asList(0, 1, 2, 5)));
        CommonUtils.setShareLockFinish(MerpApplication.getContext(), "1");
        LockController.needLock = false;
    }

    /** Opens the main screen and taps the message tab; returns the tips it started, if any. */
    private static Intent openMessages() {
        // Each call builds a new Entrance, so the second call checks a fresh main screen against
        // the stored version.
        Entrance home = Robolectric.buildActivity(Entrance.class).setup().get();
        home.findViewById(R.id.entrance_tab_message).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return Gestures.started(home, UseTipActivity.class);
    }

    /**
     * Searches the view tree depth first for the first UseTipWidget and returns null if there is
     * none.
     */
    private static View tipView(View v) {
        if (v instanceof UseTipWidget) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = tipView(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void tipsShowOncePerVersion() {
        Intent tip = openMessages();
        assertNotNull("the tips are shown", tip);
        UseTipActivity tips = Robolectric.buildActivity(UseTipActivity.class, tip).setup().get();
        // The widget is found by walking down from the window's decor view rather than by id.
        View overlay = tipView(tips.getWindow().getDecorView());
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point (100, 100) with one timestamp make a single tap.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
        assertTrue(tips.isFinishing());
        // The stored value must equal the current version code, which is what stops the tips from
        // showing again in this version.
        assertEquals(DataController.getCurrentVersionCode(),
                DataController.getSharedPreferences(tips).getString("passed_tip_version_message", null));

        // Earlier screens are finished before the second open, so only the new screen's started
        // intent is checked.
        AppManager.create().finishAllActivity();
        assertNull("not again in this version", openMessages());
    }
}
