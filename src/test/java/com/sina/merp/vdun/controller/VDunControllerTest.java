/*
 * Drives AppStart's start-up check and the bind flow on BindActivity against StubServer, and holds
 * static helpers other tests reuse (VDunControllerChatLoginTest calls next). next steps the main
 * looper clock in 100 ms slices, with a short real sleep between them so work on other threads can
 * also progress, until the activity records a started activity. firstStartToBind, laterStart and
 * settingsRow chain these steps into longer paths. The bind tests type into fields and tap buttons
 * by id, read the SMS code from StubServer.log, and assert on error text, dialogs and stored bind
 * state. Each test starts with SignedIn.newProcess().
 */
package com.sina.merp.vdun.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.merp.AppManager;
import com.sina.merp.AppStart;
import com.sina.merp.Backend;
import com.sina.merp.Entrance;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.SignedIn;
import com.sina.merp.provider.MyProvider;
import com.sina.merp.sub_activity.BindActivity;
import com.sina.merp.sub_activity.SimpleBackActivity;
import com.sina.merp.sub_activity.intro.IntroActivity;
import com.sina.merp.sub_activity.intro.IntroController;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sina.vdun.internal.bean.BindInfo;
import com.sina.vdun.internal.bean.SeedInfo;
import com.sina.vdun.internal.net.VDunAPI;

import java.time.Duration;

import merpserver.StubServer;

import org.apache.http.Header;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start-up check and the bind flow, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class VDunControllerTest {

    @Rule
    public Backend backend = new Backend();

    @Before
    public void newProcess() {
        SignedIn.newProcess();
    }

    /** Runs the main looper (its clock too) until the activity starts another one. */
    public static Intent next(Activity from) {
        // At most 300 rounds of 100 ms looper time plus 20 ms sleep: up to 30 s of looper time and
        // about 6 s of real sleeping before the failure naming the activity.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // getNextStartedActivity removes what it returns, so each call to next sees only
            // starts not yet read.
            Intent started = shadowOf(from).getNextStartedActivity();
            if (started != null) return started;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
    }

    /**
     * The service hands this device's k a new token (a token request whose answer the app never kept): the token the
     * app holds is no longer known there, and its next request is answered 10901 (token expired).
     */
    public static void tokenRenewedElsewhere() {
        // A one-element array is the flag the await lambda reads; the new token in the answer is
        // never stored, so the app keeps the old one.
        boolean[] issued = new boolean[1];
        VDunAPI.getInstance(MerpApplication.getContext()).getToken(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, byte[] body) {
                issued[0] = true;
            }

            @Override
            public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
                throw new AssertionError(error);
            }
        });
        // Waits until the service has answered, so the app's token is stale before the test goes
        // on.
        Backend.await("the other token", 20, () -> issued[0]);
    }

    /** A first start up to the bind screen: AppStart, its intro, the intro's end. */
    public static BindActivity firstStartToBind() {
        Activity start = Robolectric.buildActivity(AppStart.class).setup().get();
        Intent intro = next(start);
        // The first start must go to IntroActivity; IntroController.toMain() is then called
        // directly instead of paging through the intro as IntroActivityTest does.
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        Activity introScreen = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        IntroController.toMain();
        Intent bind = next(introScreen);
        assertEquals(BindActivity.class.getName(), bind.getComponent().getClassName());
        return Robolectric.buildActivity(BindActivity.class, bind).setup().get();
    }

    /**
     * A first start (intro, bind screen), the bind (SignedIn), leaving the app, and a later start: returns what
     * AppStart's check starts (the main screen when the check passes).
     */
    public static Intent laterStart(String phone, String pin, Runnable meanwhile) {
        firstStartToBind();
        // SignedIn.as records the bind for phone and PIN, finishAllActivity empties the stack as
        // leaving the app would, and meanwhile runs after that and before the later start, so its
        // changes are what the check sees.
        SignedIn.as(phone, pin);
        AppManager.create().finishAllActivity();
        meanwhile.run();
        return next(Robolectric.buildActivity(AppStart.class).setup().get());
    }

    /** A signed-in start up to a row of the main screen's settings tab; returns the screen the row opens. */
    public static Activity settingsRow(String phone, String pin, int rowId) {
        Intent main = laterStart(phone, pin, () -> { });
        assertEquals(Entrance.class.getName(), main.getComponent().getClassName());
        Activity entrance = Robolectric.buildActivity(Entrance.class, main).setup().get();
        tap(entrance, R.id.entrance_tab_setting);
        // 500 ms of looper time after the tab tap lets the settings tab be built before the row is
        // looked up by id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        tap(entrance, rowId);
        Intent page = next(entrance);
        // The row's screen must be started as SimpleBackActivity, or the activity built here is
        // not the one that was started.
        return Robolectric.buildActivity(SimpleBackActivity.class, page).setup().get();
    }

    public static String smsCode(String phone) {
        String prefix = "sms to " + phone + ": ";
        synchronized (StubServer.log) {
            // Scans the log from the end, so the newest code sent to the phone wins; the text
            // after the prefix "sms to <phone>: " is the code, and null means none was sent.
            for (int i = StubServer.log.size() - 1; i >= 0; i--) {
                if (StubServer.log.get(i).startsWith(prefix)) return StubServer.log.get(i).substring(prefix.length());
            }
        }
        return null;
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idles after the click so work the click posted runs before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the latest toast: ToastUtils' own view or a plain toast's text. */
    public static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) return null;
        // ToastUtils' own view keeps its text in R.id.toasttext; a toast without that view falls
        // back to the text Robolectric recorded.
        if (t.getView() != null && t.getView().findViewById(R.id.toasttext) != null) {
            return ((TextView) t.getView().findViewById(R.id.toasttext)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Whether a TextView under the view shows the text. */
    public static boolean shows(View v, String text) {
        // Exact match of the whole text, searched depth first through every child; the first match
        // ends the search.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Phone and SMS code on the bind screen, up to the PIN step. */
    public static void phoneAndCode(BindActivity bind, String phone) {
        type(bind, R.id.phone_edit, phone);
        tap(bind, R.id.phone_btn_ok);
        // The code field exists only once the server has accepted the phone, so its appearance
        // marks the next step.
        Backend.await("the SMS code screen", 20, () -> bind.findViewById(R.id.confirm_msg_edit) != null);
        type(bind, R.id.confirm_msg_edit, smsCode(phone));
        tap(bind, R.id.confirm_msg_btn_ok);
    }

    @Test
    public void firstStartBindsPhoneSetsPinAndReachesMain() {
        BindActivity bind = firstStartToBind();
        // the domestic mode: one number field, and the switch to the other mode
        assertTrue(bind.findViewById(R.id.phone_edit).isShown());
        assertFalse(bind.findViewById(R.id.country_phone_edit).isShown());
        assertFalse(bind.findViewById(R.id.china_text).isShown());
        assertTrue(bind.findViewById(R.id.country_text).isShown());
        phoneAndCode(bind, "13800000001");
        // The new PIN is typed twice, into the field and its confirmation, before the tap.
        Backend.await("the new PIN screen", 20, () -> bind.findViewById(R.id.initial_static_edit) != null);
        type(bind, R.id.initial_static_edit, "abc12345");
        type(bind, R.id.initial_static_confirm, "abc12345");
        tap(bind, R.id.initial_static_btn_ok);

        Intent main = next(bind);
        assertEquals(Entrance.class.getName(), main.getComponent().getClassName());
        // A finished bind leaves state in several places: BindInfo's flag, the email
        // VDunController returns, a seed, the PIN at the server and the row MyProvider serves.
        assertTrue(BindInfo.isUserBinded(MerpApplication.getContext()));
        assertEquals("zhangsan@corp.example", VDunController.getEmail(MerpApplication.getContext()));
        assertNotNull(SeedInfo.getSeedInfo(MerpApplication.getContext()));
        assertEquals("abc12345", StubServer.find("users", "phone", "13800000001").get("pin"));
        // try-with-resources closes the cursor; moveToFirst fails the test if the provider has no
        // row.
        try (Cursor row = MerpApplication.getContext().getContentResolver().query(MyProvider.URL, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("zhangsan@corp.example", row.getString(row.getColumnIndex("email")));
        }
    }

    @Test
    public void laterStartPassesTheCheckStraightToMain() {
        // The empty meanwhile changes nothing between the starts, so the check runs on exactly the
        // state the bind left.
        Intent main = laterStart("13800000002", "123456", () -> { });
        assertEquals(Entrance.class.getName(), main.getComponent().getClassName());
        assertTrue(BindInfo.isUserBinded(MerpApplication.getContext()));
    }

    @Test
    public void aTokenExpiredDuringTheBindIsRenewedOnTheNextTry() {
        BindActivity bind = firstStartToBind();
        type(bind, R.id.phone_edit, "13800000002");
        tap(bind, R.id.phone_btn_ok);
        Backend.await("the SMS code screen", 20, () -> bind.findViewById(R.id.confirm_msg_edit) != null);
        // The token is renewed after the code screen appears and before the code is sent, so the
        // code request carries the stale token and gets 10901. The error text then shows, and a
        // second tap of the same button, with the code still typed, reaches the PIN screen.
        tokenRenewedElsewhere();
        type(bind, R.id.confirm_msg_edit, smsCode("13800000002"));
        tap(bind, R.id.confirm_msg_btn_ok);
        TextView error = bind.findViewById(R.id.error_text);
        Backend.await("the expired session text", 20, () -> "会话过期，请重试".equals(error.getText().toString()));
        tap(bind, R.id.confirm_msg_btn_ok);
        Backend.await("the PIN screen", 20, () -> bind.findViewById(R.id.static_edit) != null);
    }

    @Test
    public void bindErrorsShowTheCodesOwnText() {
        BindActivity bind = firstStartToBind();
        tap(bind, R.id.phone_btn_ok);
        // Asserted right after the tap and its idle, with no wait on the server, as the empty
        // phone field is turned down before any answer.
        assertEquals("请输入手机号码", ((TextView) bind.findViewById(R.id.error_text)).getText().toString());
        type(bind, R.id.phone_edit, "13899999999");
        tap(bind, R.id.phone_btn_ok);
        Backend.await("the unknown phone text", 20,
                () -> "用户不存在".equals(((TextView) bind.findViewById(R.id.error_text)).getText().toString()));

        type(bind, R.id.phone_edit, "13800000002");
        tap(bind, R.id.phone_btn_ok);
        Backend.await("the SMS code screen", 20, () -> bind.findViewById(R.id.confirm_msg_edit) != null);
        String code = smsCode("13800000002");
        // Picks a code sure to differ from the one sent: 111111 when the real code is 000000,
        // otherwise 000000.
        type(bind, R.id.confirm_msg_edit, code.equals("000000") ? "111111" : "000000");
        tap(bind, R.id.confirm_msg_btn_ok);
        Backend.await("the wrong code text", 20,
                () -> "验证码错误".equals(((TextView) bind.findViewById(R.id.error_text)).getText().toString()));

        type(bind, R.id.confirm_msg_edit, code);
        tap(bind, R.id.confirm_msg_btn_ok);
        Backend.await("the PIN screen", 20, () -> bind.findViewById(R.id.static_edit) != null);
        // The PIN typed here differs from the one the signed-in tests use for this phone, so the
        // server turns it down.
        type(bind, R.id.static_edit, "654321");
        tap(bind, R.id.static_btn_ok);
        // the waiting dialog of the request comes first; the answer's dialog follows it
        Backend.await("the wrong PIN dialog", 20, () -> ShadowDialog.getLatestDialog() != null
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "PIN码错误"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shows(dialog.getWindow().getDecorView(), "PIN码错误"));
        // A refused PIN must leave the device unbound.
        assertFalse(BindInfo.isUserBinded(MerpApplication.getContext()));
    }
}
