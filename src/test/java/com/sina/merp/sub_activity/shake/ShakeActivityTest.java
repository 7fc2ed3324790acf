/*
 * Follows one round trip from a web page's shake request. A message to ViewHandler makes Entrance
 * start BrowserActivity on PAGE, and the page's AI_COMMON bridge asks for a shake. The started
 * ShakeActivity is fed accelerometer readings through the shadow SensorManager: a reading near
 * rest leaves it open, a strong jolt finishes it with RESULT_OK. Handing that result back to the
 * browser loads a javascript: URL that calls the callback named in the request. Sign-in, gesture
 * and lock state are set by the test itself.
 */
package com.sina.merp.sub_activity.shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;

import com.sina.merp.AppManager;
import com.sina.merp.Backend;
import com.sina.merp.Entrance;
import com.sina.merp.MerpApplication;
import com.sina.merp.SignedIn;
import com.sina.merp.sub_activity.BrowserActivity;
import com.sina.merp.sub_activity.Gestures;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.merp.view.widget.lock.LockLogical;
import com.sina.merp.view.widget.web.interfaces.forward.AI_COMMON;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** A page asks for a shake (AI_COMMON.shake); a jolt of the phone returns to the page, which gets its callback. */
@RunWith(RobolectricTestRunner.class)
public class ShakeActivityTest {

    @Rule
    public Backend backend = new Backend();

    static final String PAGE = "https://gateway.corp.example/portal.corp.example/my_m6/app/index.php/b/app-page?id=101";

    private static void accelerate(float x, float y, float z) {
        // Builds one accelerometer event with x, y and z and timestamp 1, sends it to every
        // listener registered with the SensorManager, then idles the looper so anything a listener
        // posted runs.
        SensorManager sm = (SensorManager) MerpApplication.getContext().getSystemService(Context.SENSOR_SERVICE);
        SensorEvent e = SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {x, y, z})
                .setTimestamp(1).build();
        shadowOf(sm).sendSensorEventToListeners(e);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shakeReturnsToThePage() {
        AppManager.create().finishAllActivity();
        LockController.init();
        SignedIn.as("13800000002", "123456");
        LockLogical.saveLockCode(LockLogical.toMD5(Arrays.asList(0, 1, 2, 5)));
        CommonUtils.setShareLockFinish(MerpApplication.getContext(), "1");
        LockController.needLock = false;
        SensorManager sm = (SensorManager) MerpApplication.getContext().getSystemService(Context.SENSOR_SERVICE);
        // The shadow SensorManager has no accelerometer until one is added; without it
        // getDefaultSensor returns null and no event could be built.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        Activity home = Robolectric.buildActivity(Entrance.class).setup().get();
        // The message is sent, then the looper is idled so its handling runs before the started
        // BrowserActivity intent is read.
        ViewHandler.getInstance().obtainMessage(30, PAGE).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        BrowserActivity page = Robolectric.buildActivity(BrowserActivity.class,
                Gestures.started(home, BrowserActivity.class)).setup().get();
        // Fetches the object the page registered under AI_COMMON from the shadow WebView and calls
        // it directly, as the page's script would.
        AI_COMMON bridge = (AI_COMMON) shadowOf(BrowserActivity.getWebView()).getJavascriptInterface("AI_COMMON");
        bridge.shake("onShaken");

        Intent ask = Gestures.started(page, ShakeActivity.class);
        assertNotNull(ask);
        ShakeActivity shake = Robolectric.buildActivity(ShakeActivity.class, ask).setup().get();
        // holding the phone still is not a shake
        accelerate(0.3f, 0.2f, 9.8f);
        assertFalse(shake.isFinishing());
        // The first reading has a magnitude of about 9.81, near gravity alone; this one, with y at
        // 21, comes to about 23.3 (the square root of 4 + 441 + 96.04), and it finishes the
        // activity.
        accelerate(2f, 21f, 9.8f);
        assertTrue(shake.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(shake).getResultCode());

        // The code and intent ShakeActivity set are handed to page through receiveResult, under
        // the request intent ask they answer.
        shadowOf(page).receiveResult(ask, shadowOf(shake).getResultCode(), shadowOf(shake).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The callback name passed to shake turns into javascript:onShaken(); as the last URL the
        // WebView loaded.
        assertEquals("javascript:onShaken();", shadowOf(BrowserActivity.getWebView()).getLastLoadedUrl());
    }
}
