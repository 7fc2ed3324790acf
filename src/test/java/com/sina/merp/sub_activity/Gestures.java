package com.sina.merp.sub_activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Test support: draws a pattern on the gesture grids (LockWidget, ModifyLockView) as a finger does, and taps dialog buttons. */
public final class Gestures {

    private Gestures() {
    }

    /** Touches down on the first cell, moves through every given cell (0..8, row by row) and lifts. */
    public static void draw(View grid, int... cells) {
        stroke(grid, MotionEvent.ACTION_UP, cells);
    }

    /** As draw, but the system cancels the touch instead of the finger lifting. */
    public static void cancel(View grid, int... cells) {
        stroke(grid, MotionEvent.ACTION_CANCEL, cells);
    }

    @SuppressWarnings("unchecked")
    private static void stroke(View grid, int end, int... cells) {
        List<RectF> dots;
        try {
            Field f = grid.getClass().getDeclaredField("allList");
            f.setAccessible(true);
            dots = (List<RectF>) f.get(grid);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        long t = SystemClock.uptimeMillis();
        RectF first = dots.get(cells[0]);
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, first.centerX(), first.centerY(), 0));
        for (int c : cells) {
            RectF r = dots.get(c);
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, r.centerX(), r.centerY(), 0));
        }
        RectF last = dots.get(cells[cells.length - 1]);
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, end, last.centerX(), last.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the button with this text in the dialog. */
    public static void click(Dialog dialog, String text) {
        View button = find(dialog.getWindow().getDecorView(), text);
        if (button == null) throw new AssertionError("no button " + text);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The next activity of this class that the given one started, or null. */
    public static Intent started(Activity from, Class<?> type) {
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(type.getName())) return next;
        }
        return null;
    }
}
