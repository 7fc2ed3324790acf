package com.sina.merp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sina.push.PushManager;

import java.util.function.BooleanSupplier;

import merpserver.PushGateway;
import merpserver.StubServer;

import org.junit.rules.ExternalResource;

/**
 * Starts the stand-in backend (stubs/server) for a test class and stops it after; {@link #await} runs the main looper
 * until the app's asynchronous work has done what a test waits for.
 */
public class Backend extends ExternalResource {

    @Override
    protected void before() throws Throwable {
        SignedIn.newProcess();
        StubServer.start();
        // the push client's debug gateway: this machine's, instead of the code's fixed backup addresses
        PushManager push = PushManager.getInstance(MerpApplication.getContext());
        push.setIPDebuggable(true);
        push.setDebugIP("127.0.0.1");
        push.setDebugPort(PushGateway.PORT);
    }

    @Override
    protected void after() {
        StubServer.stop();
    }

    /** Idles the main looper until the condition holds; fails after the given seconds. */
    public static void await(String what, int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
