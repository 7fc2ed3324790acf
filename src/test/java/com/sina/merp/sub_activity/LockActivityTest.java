/*
 * Drives the gesture lock screen under Robolectric. Each test signs in and brings up the main
 * screen. LockController's need-lock flag, or a background timestamp shifted back in time, makes
 * that screen start LockActivity, which lockOver then builds. Strokes are drawn on the LockWidget
 * singleton through the Gestures helper, and the tests read the widget's prompt, the latest toast
 * and the lock flags kept in shared preferences. For the fingerprint tests an in-memory provider
 * is registered under the name AndroidKeyStore, and the shadow fingerprint manager is made to
 * report a success or a miss.
 */
package com.sina.merp.sub_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.view.MotionEvent;
import android.view.View;

import com.sina.merp.AppManager;
import com.sina.merp.AppStart;
import com.sina.merp.Backend;
import com.sina.merp.Entrance;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.SignedIn;
import com.sina.merp.data.DataController;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.merp.view.widget.lock.LockLogical;
import com.sina.merp.view.widget.lock.LockWidget;
import com.sina.vdun.internal.bean.BindInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

/** The gesture lock from the main screen: first use, the background limit, unlock, lockout, forgot, fingerprint. */
@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * The stored form of the pattern through dots 0, 1, 2 and 5, made with the same LockLogical
     * hashing; the tests compare the saved code with it.
     */
    static final String PATTERN = LockLogical.toMD5(Arrays.asList(0, 1, 2, 5));

    private Context context;

    @Before
    public void fresh() {
        // Each test first closes any activities left open by earlier tests and resets the static
        // lock state, then signs in.
        context = MerpApplication.getContext();
        AppManager.create().finishAllActivity();
        // finger is a static field, so it is reset here; otherwise one test's value would carry
        // into the next.
        LockActivity.finger = true;
        // as AppStart does before the main screen
        LockController.init();
        SignedIn.as("13800000002", "123456");
    }

    private static LockWidget widget() {
        // The widget is a single shared instance, so every helper and assertion reaches the one
        // the current lock screen shows.
        return LockWidget.getInstance();
    }

    /** The lock screen the given screen started, set up as the system would. */
    public static LockActivity lockOver(Activity from) {
        // Takes the intent the given screen started for LockActivity; a null result means no lock
        // was started, and the assertion reports that.
        Intent lock = Gestures.started(from, LockActivity.class);
        assertNotNull("the lock is shown", lock);
        return Robolectric.buildActivity(LockActivity.class, lock).setup().get();
    }

    /** The text of the app's last toast (ToastUtils' own view). */
    public static String toast() {
        // Reads the text from R.id.toasttext inside the toast's own view; this throws if no toast
        // was shown or the view is missing.
        return ((android.widget.TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toasttext)).getText().toString();
    }

    /** A user who has set the gesture and unlocked before. */
    private void unlockedBefore() {
        // Stores the pattern, marks the last unlock as finished and clears the need-lock flag, so
        // a test starts with a set-up user and locks only when it asks to.
        LockLogical.saveLockCode(PATTERN);
        CommonUtils.setShareLockFinish(context, "1");
        LockController.needLock = false;
    }

    @Test
    public void setsGestureOnFirstUse() {
        // Asks for the lock while no pattern is stored, so the widget opens in setting mode.
        LockController.needLock();
        LockActivity lock = lockOver(Robolectric.buildActivity(Entrance.class).setup().get());
        assertEquals("请设置新的手势密码", widget().text);
        // The first stroke only moves the prompt on to a repeat; the same stroke drawn a second
        // time completes the setting.
        Gestures.draw(widget(), 0, 1, 2, 5);
        assertEquals("请再绘制一次", widget().text);
        Gestures.draw(widget(), 0, 1, 2, 5);
        assertEquals(PATTERN, LockLogical.getLockCodeMD5());
        // unlocked: the app offers fingerprint unlock once
        Gestures.click(ShadowDialog.getLatestDialog(), "否");
        assertTrue(lock.isFinishing());
        assertEquals("1", CommonUtils.getShareLockFinish(context));
        assertEquals("1", CommonUtils.getShareLockFingerFirst(context));
    }

    @Test
    public void settingRejectsShortAndMismatchedPatterns() {
        LockController.needLock();
        lockOver(Robolectric.buildActivity(Entrance.class).setup().get());
        // Three dots are rejected with a toast, and the widget stays on the first setting step,
        // while the four-dot stroke after it is accepted.
        Gestures.draw(widget(), 0, 1, 2);
        assertEquals("手势过短，请重新绘制", toast());
        assertEquals("请设置新的手势密码", widget().text);
        Gestures.draw(widget(), 0, 1, 2, 5);
        // A second stroke that differs only in its last dot fails the pair, and nothing is saved,
        // as the null code shows.
        Gestures.draw(widget(), 0, 1, 2, 4);
        assertEquals("手势设置失败", toast());
        assertEquals("两次输入不一致，请重新绘制", widget().text);
        assertNull(LockLogical.getLockCodeMD5());
    }

    /** Moves the moment the app went to the background (as the lifecycle monitor marked it) back by the given time. */
    private static void inBackgroundFor(Duration away) throws Exception {
        // stopTimeMillis is private and static, so it is read and written through reflection with
        // a null receiver.
        Field stop = LockController.class.getDeclaredField("stopTimeMillis");
        stop.setAccessible(true);
        // Moves the recorded stop time back; for example, four minutes moves a stop at time T to T
        // minus 240000 ms.
        stop.setLong(null, stop.getLong(null) - away.toMillis());
    }

    @Test
    public void locksWhenBackFromBackgroundPastTheLimit() throws Exception {
        unlockedBefore();
        ActivityController<Entrance> home = Robolectric.buildActivity(Entrance.class).setup();
        assertNull(Gestures.started(home.get(), LockActivity.class));

        // to the background and back within five minutes: no lock
        long before = System.currentTimeMillis();
        home.pause().stop();
        assertTrue("the lifecycle monitor wrote the background time",
                DataController.getSharedPreferences(context).getLong("RUN_TIME", 0) >= before);
        // Four minutes stays under the limit and six passes it; each shift is made while stopped,
        // so the following resume sees the earlier stop time.
        inBackgroundFor(Duration.ofMinutes(4));
        home.restart().resume();
        assertNull(Gestures.started(home.get(), LockActivity.class));

        // and past the limit: the lock
        home.pause().stop();
        inBackgroundFor(Duration.ofMinutes(6));
        home.restart().resume();
        lockOver(home.get());
        assertEquals("请绘制手势以解锁", widget().text);
        // After the lock is started, the finished flag reads as an empty string; the unlock tests
        // show it set back to 1.
        assertEquals("", CommonUtils.getShareLockFinish(context));
    }

    @Test
    public void rightGestureUnlocks() {
        unlockedBefore();
        // With this flag set, unlocking finishes the lock straight away, where the first-use test
        // had to answer the fingerprint offer first.
        CommonUtils.setShareLockFingerFirst(context, "1");
        LockController.needLock();
        LockActivity lock = lockOver(Robolectric.buildActivity(Entrance.class).setup().get());
        // a stroke the system cancels is dropped, not joined to the next one
        Gestures.cancel(widget(), 3, 4);
        Gestures.draw(widget(), 0, 1, 2, 5);
        assertTrue(lock.isFinishing());
        assertEquals("1", CommonUtils.getShareLockFinish(context));
        // A right gesture resets the wrong-try counter to 0; the -1 default makes a missing key
        // fail the check.
        assertEquals(0, DataController.getSharedPreferences(context).getInt(LockLogical.INPUTCOUNT, -1));
    }

    @Test
    public void wrongGesturesCountDownAndLockOut() throws Exception {
        unlockedBefore();
        LockController.needLock();
        LockActivity lock = lockOver(Robolectric.buildActivity(Entrance.class).setup().get());
        // Each of the first five wrong tries shows its running count in the prompt; the sixth,
        // below, brings the stored count to 6 and locks out.
        for (int i = 1; i <= 5; i++) {
            Gestures.draw(widget(), 3, 4, 5, 8);
            assertEquals("输入错误" + i + "次，重新输入", widget().text);
        }
        Gestures.draw(widget(), 3, 4, 5, 8);
        assertEquals(6, DataController.getSharedPreferences(context).getInt(LockLogical.INPUTCOUNT, 0));
        // locked out: even the right gesture is not taken
        Gestures.draw(widget(), 0, 1, 2, 5);
        assertFalse(lock.isFinishing());
        // Polls for up to five seconds because the countdown prompt replaces the text only after
        // the lockout.
        Backend.await("the countdown", 5, () -> widget().text.endsWith("秒后重新输入"));
        // Either second is accepted because the countdown may already have ticked once; the
        // assertion message shows the actual text.
        assertTrue(widget().text, widget().text.startsWith("14秒") || widget().text.startsWith("13秒"));
        // Stops the countdown thread so that it does not outlive the test.
        widget().StopCountThread();
    }

    @Test
    public void forgotGestureSignsOut() throws Exception {
        unlockedBefore();
        LockController.needLock();
        lockOver(Robolectric.buildActivity(Entrance.class).setup().get());
        // The forgot link sits inside the widget at the private lockBottomMargin height, so the
        // touch is placed at that height, at half the widget's width.
        Field f = LockWidget.class.getDeclaredField("lockBottomMargin");
        f.setAccessible(true);
        float y = (Float) f.get(widget());
        long t = SystemClock.uptimeMillis();
        widget().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, widget().getWidth() / 2f, y, 0));
        // One down event there, then draining the main looper, brings up the confirmation dialog
        // answered below.
        shadowOf(Looper.getMainLooper()).idle();
        Gestures.click(ShadowDialog.getLatestDialog(), "确定");
        // Confirming clears the binding, and AppStart is started from the application rather than
        // from an activity.
        assertFalse(BindInfo.isUserBinded(context));
        Intent restart = shadowOf(MerpApplication.getInstance()).getNextStartedActivity();
        assertEquals(AppStart.class.getName(), restart.getComponent().getClassName());
    }

    /** Stands in for the device's AndroidKeyStore (Robolectric has none): keys kept in memory. */
    public static final class DeviceKeyStore extends Provider {
        /**
         * Shared by Generator and Store, so the store finds a generated key under the same alias;
         * being static, the keys last beyond a single test.
         */
        static final Map<String, Key> keys = new ConcurrentHashMap<>();

        public DeviceKeyStore() {
            // Registered under the name AndroidKeyStore so that lookups by that name find it; the
            // two entries map the KeyStore and AES KeyGenerator services to the nested classes.
            super("AndroidKeyStore", 1.0, "device key store for tests");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static final class Generator extends KeyGeneratorSpi {
            private String alias;

            @Override
            protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
                // engineGenerateKey stores the key under this alias, so this init must run first;
                // ConcurrentHashMap accepts no null key.
                alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            }

            @Override
            protected void engineInit(SecureRandom random) {
            }

            @Override
            protected void engineInit(int keysize, SecureRandom random) {
            }

            @Override
            protected SecretKey engineGenerateKey() {
                // Makes a random 256-bit AES key in memory and records it under the alias before
                // returning it.
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                SecretKey key = new SecretKeySpec(bytes, "AES");
                keys.put(alias, key);
                return key;
            }
        }

        public static final class Store extends KeyStoreSpi {
            @Override
            public Key engineGetKey(String alias, char[] password) {
                // The password is ignored, and an unknown alias gives null.
                return keys.get(alias);
            }

            @Override
            public boolean engineIsKeyEntry(String alias) {
                return keys.containsKey(alias);
            }

            @Override
            public boolean engineContainsAlias(String alias) {
                return keys.containsKey(alias);
            }

            @Override
            public Enumeration<String> engineAliases() {
                return Collections.enumeration(keys.keySet());
            }

            @Override
            public int engineSize() {
                return keys.size();
            }

            @Override
            public void engineDeleteEntry(String alias) {
                keys.remove(alias);
            }

            /**
             * Loading and storing do nothing, since the keys live only in the shared map.
             */
            @Override
            public void engineLoad(InputStream stream, char[] password) {
            }

            @Override
            public Certificate[] engineGetCertificateChain(String alias) {
                // Entries carry no certificates, so the chain, certificate and creation-date
                // lookups all return null.
                return null;
            }

            @Override
            public Certificate engineGetCertificate(String alias) {
                return null;
            }

            @Override
            public Date engineGetCreationDate(String alias) {
                return null;
            }

            @Override
            public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
                keys.put(alias, key);
            }

            @Override
            public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
                // Only Key objects can be stored; encoded keys and certificate entries are refused
                // with an exception.
                throw new UnsupportedOperationException();
            }

            @Override
            public void engineSetCertificateEntry(String alias, Certificate cert) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean engineIsCertificateEntry(String alias) {
                return false;
            }

            @Override
            public String engineGetCertificateAlias(Certificate cert) {
                return null;
            }

            @Override
            public void engineStore(OutputStream stream, char[] password) {
            }
        }
    }

    /** A device with an enrolled finger; fingerprint unlock switched on in the gesture settings. */
    private FingerprintManager fingerprintDevice() {
        // The provider is added only once and then kept for later tests; Security.addProvider
        // would not add a second provider of the same name anyway.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new DeviceKeyStore());
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        FingerprintManager fm = context.getSystemService(FingerprintManager.class);
        // The shadow reports fingerprint hardware and one enrolled finger, on top of the
        // fingerprint feature declared above.
        fp(fm).setIsHardwareDetected(true);
        fp(fm).setDefaultFingerprints(1);
        // what the switch of ModifyGestureActivity stores (that screen's SwitchButton needs its library's resources)
        CommonUtils.setShareFingerTouch(context, "1");
        return fm;
    }

    private static ShadowFingerprintManager fp(FingerprintManager fm) {
        // Reaches the Robolectric shadow behind the manager, through which the tests set the
        // hardware state and fire authentication results.
        return Shadow.extract(fm);
    }

    @Test
    public void fingerprintUnlocksWhenSwitchedOn() {
        unlockedBefore();
        FingerprintManager fm = fingerprintDevice();
        LockController.needLock();
        LockActivity lock = lockOver(Robolectric.buildActivity(Entrance.class).setup().get());
        // With the switch on and a finger enrolled, the lock opens asking for the fingerprint
        // instead of the gesture.
        assertEquals("请使用指纹密码", widget().text);
        fp(fm).authenticationSucceeds();
        // Runs the main-thread work queued by the authentication callback before checking that the
        // lock finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lock.isFinishing());
        assertEquals("1", CommonUtils.getShareLockFinish(context));
    }

    @Test
    public void fingerprintMissShowsErrorAndGestureStaysOpen() {
        unlockedBefore();
        FingerprintManager fm = fingerprintDevice();
        LockController.needLock();
        LockActivity lock = lockOver(Robolectric.buildActivity(Entrance.class).setup().get());
        fp(fm).authenticationFails();
        shadowOf(Looper.getMainLooper()).idle();
        // A miss shows the error area in the fingerprint dialog and leaves the lock screen open.
        View error = ShadowDialog.getLatestDialog().findViewById(R.id.error_rl);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertFalse(lock.isFinishing());
        // "手势验证" falls back to the gesture
        Gestures.click(ShadowDialog.getLatestDialog(), "手势验证");
        assertEquals("输入手势密码", widget().text);
        // The stored pattern still unlocks after the fallback, so the gesture path remains in use.
        Gestures.draw(widget(), 0, 1, 2, 5);
        assertTrue(lock.isFinishing());
    }
}
