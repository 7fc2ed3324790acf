package com.calridex.agent.android.anr;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts a tick to the main thread and checks after the timeout that it ran. A tick that did not
 * run means the main thread was blocked for the whole timeout: that stall is handed to ANRHandler
 * once.
 */
public class ANRWatchDog extends Thread {
    private static final long DEFAULT_TIMEOUT_MS = 5000;
    private static ANRWatchDog watchDog;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final long timeoutMs;
    private volatile int tick = 0;
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            tick++;
        }
    };

    private ANRWatchDog(long timeoutMs) {
        super("calridex-anr-watchdog");
        setDaemon(true);
        this.timeoutMs = timeoutMs;
    }

    /**
     * @param timeoutSec 判定ANR的时长(秒)，不大于0时取5秒
     */
    public static synchronized void startWatch(int timeoutSec) {
        if (watchDog == null) {
            watchDog = new ANRWatchDog(timeoutSec > 0 ? timeoutSec * 1000L : DEFAULT_TIMEOUT_MS);
            watchDog.start();
        }
    }

    @Override
    public void run() {
        int reportedTick = -1;
        while (!isInterrupted()) {
            int lastTick = tick;
            uiHandler.post(ticker);
            try {
                Thread.sleep(timeoutMs);
            } catch (InterruptedException e) {
                return;
            }
            if (tick == lastTick && lastTick != reportedTick) {
                reportedTick = lastTick;
                try {
                    ANRHandler.handle(new ANRError(Looper.getMainLooper().getThread(), timeoutMs));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }
}
