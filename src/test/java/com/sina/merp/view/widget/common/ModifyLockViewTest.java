/*
 * Tests the change-gesture screen's ModifyLockView through its three stages: draw the current
 * gesture, draw a new one, then repeat it. Setup stores a known gesture, opens the screen with the
 * same extras the settings row uses, and finds the grid in the view tree. Gestures draws strokes
 * on the grid by cell index, and the private prompt text is read by reflection after each stroke.
 * The saved MD5 and whether the activity is finishing show whether the change was kept.
 */
package com.sina.merp.view.widget.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.data.SimpleBackPage;
import com.sina.merp.sub_activity.Gestures;
import com.sina.merp.sub_activity.LockActivityTest;
import com.sina.merp.sub_activity.SimpleBackActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.merp.view.widget.lock.LockLogical;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Changing the gesture: the settings' "修改手势密码" row opens SimpleBackActivity on ModifyGestureFragment. */
@RunWith(RobolectricTestRunner.class)
public class ModifyLockViewTest {

    private Activity screen;
    private ModifyLockView grid;

    @Before
    public void openChangeScreen() {
        // All activities are finished and the lock controller is initialised first, so the test
        // starts with no earlier activity still open.
        AppManager.create().finishAllActivity();
        LockController.init();
        // The current gesture is cells 0, 1, 2, 5, stored as its MD5. The tests must draw exactly
        // this sequence to pass the first stage.
        LockLogical.saveLockCode(LockLogical.toMD5(Arrays.asList(0, 1, 2, 5)));
        CommonUtils.setShareLockFinish(MerpApplication.getContext(), "1");
        LockController.needLock = false;
        // the extras ModifyGestureActivity's gesture_mod_layout click puts
        Intent open = new Intent(MerpApplication.getContext(), SimpleBackActivity.class)
                .putExtra("sba_content_key", SimpleBackPage.MODGESTURE.getValue()).putExtra("sba_datat_key", "");
        screen = Robolectric.buildActivity(SimpleBackActivity.class, open).setup().get();
        // The grid is found by walking the decor view rather than by id.
        grid = find(screen.getWindow().getDecorView());
    }

    /**
     * Depth-first search: returns the view itself if it is a ModifyLockView, otherwise the first
     * match among its children in order, otherwise null when the subtree holds none.
     */
    private static ModifyLockView find(View v) {
        if (v instanceof ModifyLockView) return (ModifyLockView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ModifyLockView found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Reads the private field text, which is the prompt the view shows. Renaming that field makes
     * this throw NoSuchFieldException.
     */
    private String text() throws Exception {
        Field f = ModifyLockView.class.getDeclaredField("text");
        f.setAccessible(true);
        return (String) f.get(grid);
    }

    @Test
    public void changesTheGesture() throws Exception {
        assertEquals("请绘制当前手势密码", text());
        // a stroke the system cancels is dropped, not joined to the next one
        Gestures.cancel(grid, 3, 4);
        // Drawing 0, 1, 2, 5 right after the cancelled 3, 4 still passes the first stage, which
        // shows that the cancelled points were not joined onto this stroke.
        Gestures.draw(grid, 0, 1, 2, 5);
        assertEquals("请设置新的手势密码", text());
        Gestures.draw(grid, 6, 7, 8, 5);
        assertEquals("请再绘制一次", text());
        // The repeat matches, so 6, 7, 8, 5 replaces the stored MD5, the success toast shows and
        // the screen closes.
        Gestures.draw(grid, 6, 7, 8, 5);
        assertEquals(LockLogical.toMD5(Arrays.asList(6, 7, 8, 5)), LockLogical.getLockCodeMD5());
        assertEquals("手势设置成功", LockActivityTest.toast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wrongOldGestureOrMismatchKeepsTheOldOne() throws Exception {
        String old = LockLogical.getLockCodeMD5();
        // A wrong first stroke keeps the view on the first stage and shows the retry prompt.
        Gestures.draw(grid, 3, 4, 5, 8);
        assertEquals("密码错误，请重试", text());
        Gestures.draw(grid, 0, 1, 2, 5);
        // A three-cell stroke is rejected with a toast rather than a prompt, and the view stays on
        // the new-gesture stage, as the next two strokes show.
        Gestures.draw(grid, 6, 7, 8);
        assertEquals("手势过短，请重新绘制", LockActivityTest.toast());
        Gestures.draw(grid, 6, 7, 8, 5);
        // 6, 7, 8, 4 differs from 6, 7, 8, 5 only in its last cell, yet it triggers the mismatch
        // prompt and the stored MD5 stays the old one.
        Gestures.draw(grid, 6, 7, 8, 4);
        assertEquals("两次输入不一致，请重新绘制", text());
        assertEquals(old, LockLogical.getLockCodeMD5());
        assertFalse(screen.isFinishing());
    }
}
