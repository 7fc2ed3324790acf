package com.sina.merp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sina.merp.data.DataController;
import com.sina.merp.request.request.UpdateCheckRequest;
import com.sina.merp.vdun.controller.PasscodeRefresher;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Test fixture for the signed-in shell: starts the app to Entrance on a tab ({@link SignedIn} first), and reads what the screens show (the app's own toast layout, its dialogs' buttons).
 */
public final class MainScreen {

    private MainScreen() {
    }

    /**
     * Starts the app as the launcher does (the intro seen before), follows the screens it opens to Entrance and taps
     * the tab.
     */
    public static Entrance open(int tab) {
        return start(new Intent(MerpApplication.getContext(), AppStart.class), tab).get();
    }

    /** {@link #open} with the intent that starts AppStart (another app's link, say); the main screen's controller. */
    public static ActivityController<Entrance> start(Intent next, int tab) {
        UpdateCheckRequest.isViewShow = false;
        Entrance.setAtyIndicator(Entrance.TAB_HOME);
        DataController.getSharedPreferences(MerpApplication.getContext()).edit()
                .putString("passed_intro_version", DataController.getCurrentVersionCode()).commit();
        for (int n = 0; n < 6; n++) {
            Class<? extends Activity> type;
            try {
                type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (type == Entrance.class) {
                // the main screen's requests sign with the one-time code the app's timer computes
                idle(10, () -> !PasscodeRefresher.getPasscode().isEmpty());
            }
            final ActivityController<? extends Activity> built = Robolectric.buildActivity(type, next).setup();
            final Activity screen = built.get();
            if (screen instanceof Entrance) {
                // the main screen opens on Home; the user taps the tab
                int[] tabs = {R.id.entrance_tab_home, R.id.entrance_tab_chat, R.id.entrance_tab_contacts,
                        R.id.entrance_tab_message, R.id.entrance_tab_setting};
                screen.findViewById(tabs[tab]).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                @SuppressWarnings("unchecked")
                ActivityController<Entrance> main = (ActivityController<Entrance>) built;
                return main;
            }
            final Application app = RuntimeEnvironment.getApplication();
            final Intent[] started = new Intent[1];
            idle(20, () -> {
                started[0] = shadowOf(screen).getNextStartedActivity();
                if (started[0] == null) started[0] = shadowOf(app).getNextStartedActivity();
                return started[0] != null;
            });
            next = started[0];
            if (next == null) throw new AssertionError("no screen after " + type.getSimpleName());
        }
        throw new AssertionError("the app did not reach Entrance");
    }

    /** Runs the main looper and the app's clock (the launch screen waits 1.5 s) until the condition holds. */
    private static void idle(int seconds, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the app did not reach Entrance");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity the given one starts, waiting for the app's asynchronous work. */
    public static Intent nextStarted(Activity from, int seconds) {
        Backend.await("an activity started from " + from.getClass().getSimpleName(), seconds,
                () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Drops the activities started so far (the lock screen, first-run tips). */
    public static void drain(Activity from) {
        while (shadowOf(from).getNextStartedActivity() != null) {
        }
    }

    /** The items of a list's adapter (without its header and footer rows) of the given type, with their positions. */
    public static <T> java.util.LinkedHashMap<Integer, T> items(android.widget.AdapterView<?> list, Class<T> type) {
        java.util.LinkedHashMap<Integer, T> out = new java.util.LinkedHashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (type.isInstance(item)) out.put(i, type.cast(item));
        }
        return out;
    }

    /** The text of the latest toast (ToastUtils shows its own layout). */
    public static String toast() {
        if (ShadowToast.getLatestToast() == null) return null;
        View view = ShadowToast.getLatestToast().getView();
        if (view == null) return ShadowToast.getTextOfLatestToast();
        return ((TextView) view.findViewById(R.id.toasttext)).getText().toString();
    }

    /** Taps the button with this text in the latest dialog. */
    public static void tapDialogButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button button = find(dialog.getWindow().getDecorView(), text);
        if (button == null) throw new AssertionError("no button " + text + " in the latest dialog");
        button.performClick();
    }

    private static Button find(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = find(((ViewGroup) view).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }
}
