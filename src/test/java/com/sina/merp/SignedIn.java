package com.sina.merp;

import com.sina.merp.utils.CommonUtils;
import com.sina.vdun.internal.bean.BindInfo;
import com.sina.vdun.internal.bean.SeedInfo;
import com.sina.vdun.internal.bean.TokenInfo;
import com.sina.vdun.utils.ctrl.bind.BindConfirmMsgCode;
import com.sina.vdun.utils.ctrl.bind.BindConfirmStaticCode;
import com.sina.vdun.utils.ctrl.bind.BindPhone;

import java.util.ArrayList;
import java.util.List;

import merpserver.StubServer;

/**
 * Test fixture: binds this device to a user of the stand-in backend (stubs/server/data/users.json) through the bind
 * flow's own requests, in the order the bind screens send them: BindPhone (phone, the SMS code goes to the server log),
 * BindConfirmMsgCode (that code), BindConfirmStaticCode (the PIN; a user without a PIN sets it). Needs the
 * {@link Backend} rule. Returns once the app holds the bind, the seed and the token.
 * <pre>
 *     &#64;Rule public Backend backend = new Backend();
 *     ... SignedIn.as("13800000002", "123456");
 * </pre>
 */
public final class SignedIn {

    private SignedIn() {
    }

    /** Binds the phone's user with the PIN (the user's PIN, or the new PIN of a user who has none yet). */
    public static void as(String phone, String pin) {
        newProcess();
        final android.content.Context context = MerpApplication.getContext();
        final List<String> done = new ArrayList<>();
        final String[] token = new String[1];
        final String[] isVp = new String[1];
        int sent = StubServer.log.size();
        waiting();
        new BindPhone(context).sendPhone(phone, new BindPhone.Callback() {
            @Override
            public void call(String t, String p, String is_vp) {
                token[0] = t;
                isVp[0] = is_vp;
            }

            @Override
            public void errorCall(String t, String p, int status, String alertText) {
                done.add("bind phone refused: " + status + " " + alertText);
            }
        });
        Backend.await("the SMS code for " + phone, 20, () -> token[0] != null || !done.isEmpty());
        check(done);
        // ConfirmMsgFragment keeps the answer's is_vp for the PIN check (ck_pincode or ck_pincode_vip)
        CommonUtils.setIsVp(context, isVp[0]);
        String code = smsCode(phone, sent);
        waiting();
        new BindConfirmMsgCode(context, token[0], phone).sendPhoneConfirm(code, new BindConfirmMsgCode.Callback() {
            @Override
            public void call(String t, String mail) {
                token[0] = t;
                done.add("code");
            }

            @Override
            public void callSetStatic(String t, String mail) {
                token[0] = t;
                done.add("code");
            }

            @Override
            public void callRestart() {
                done.add("SMS code refused: bind timed out");
            }
        });
        Backend.await("the SMS code check", 20, () -> !done.isEmpty());
        check(done);
        done.clear();
        waiting();
        new BindConfirmStaticCode(context, token[0], phone).sendStaticConfirm(pin, new BindConfirmStaticCode.Callback() {
            @Override
            public void call() {
                done.add("bound");
            }

            @Override
            public void callRestart() {
                done.add("PIN refused: bind timed out");
            }
        });
        Backend.await("the PIN check of " + phone, 20, () -> !done.isEmpty());
        check(done);
        if (!BindInfo.isUserBinded(context) || SeedInfo.getSeedInfo(context) == null
                || TokenInfo.readAccessToken(context) == null) {
            throw new AssertionError("bind of " + phone + " ended without bind, seed or token");
        }
    }

    /** What each bind screen posts before its request (the waiting dialog that the request's answer closes). */
    private static void waiting() {
        com.sina.merp.view.handler.ViewHandler.getInstance().obtainMessage(5, "请求中...").sendToTarget();
    }

    private static android.app.Application lastApp;

    /**
     * Each test is a new start of the app, but Robolectric keeps the app's static fields from the test before: this
     * drops the token code's process-wide state that holds the former test's context, token or pending requests
     * (VDunAPI, VDunAuthSession, VDunController's bind fields, the VDunNetController queue, the PasscodeRefresher
     * timer, the bind code's expiry flag, AppManager's activities). Does nothing when called again in the same test.
     * {@link #as} calls it; call it first in a test that starts the app without signing in.
     */
    public static void newProcess() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        if (app == lastApp) return;
        lastApp = app;
        try {
            set(com.sina.vdun.internal.net.VDunAPI.class, "sApi", null);
            set(com.sina.vdun.internal.session.VDunAuthSession.class, "session", null);
            set(com.sina.merp.vdun.controller.VDunNetController.class, "waitList", new ArrayList<com.sina.merp.vdun.controller.VDunNetController>());
            set(com.sina.merp.vdun.controller.VDunNetController.class, "isSending", false);
            Class<?> refresher = com.sina.merp.vdun.controller.PasscodeRefresher.class;
            java.lang.reflect.Field timer = refresher.getDeclaredField("mTimer");
            timer.setAccessible(true);
            if (timer.get(null) != null) ((java.util.Timer) timer.get(null)).cancel();
            set(refresher, "mTimer", null);
            set(refresher, "started", false);
            set(refresher, "listeners", null);
            set(refresher, "mPasscode", "");
            set(refresher, "mLastPasscode", "");
            set(com.sina.vdun.utils.ctrl.bind.BindConfirmMsgCode.class, "isExpired", false);
            com.sina.merp.sub_activity.notification.NotifyHandler.clearNotification();
            for (String held : new String[] {"token", "phone", "mail", "msgCode"}) {
                set(com.sina.merp.vdun.controller.VDunController.class, held, null);
            }
            // the activity stack keeps the former tests' activities
            java.lang.reflect.Field stack = AppManager.class.getDeclaredField("activityStack");
            stack.setAccessible(true);
            ((java.util.List<?>) stack.get(AppManager.create()))
                    .removeIf(a -> ((android.app.Activity) a).getApplication() != app);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Class<?> type, String field, Object value) throws ReflectiveOperationException {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static String smsCode(String phone, int from) {
        String prefix = "sms to " + phone + ": ";
        synchronized (StubServer.log) {
            for (int i = StubServer.log.size() - 1; i >= from; i--) {
                if (StubServer.log.get(i).startsWith(prefix)) return StubServer.log.get(i).substring(prefix.length());
            }
        }
        throw new AssertionError("no SMS code was sent to " + phone);
    }

    private static void check(List<String> done) {
        if (!done.isEmpty() && !done.get(0).equals("code") && !done.get(0).equals("bound")) {
            throw new AssertionError(done.get(0));
        }
    }
}
