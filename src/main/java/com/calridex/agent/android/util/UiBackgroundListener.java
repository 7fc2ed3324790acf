/*
 * Listens for component callbacks and acts only on onTrimMemory with TRIM_MEMORY_UI_HIDDEN. In
 * that case it submits a Runnable to its own single-thread executor, so the work runs off the
 * callback thread.
 */
package com.calridex.agent.android.util;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class UiBackgroundListener implements ComponentCallbacks2 {

    /**
     * One named thread runs submitted tasks in submit order; the field is protected, so subclasses
     * can queue work on the same thread.
     */
    protected final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("UiBackgroundListener"));

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory(int level) {
        // Every level other than TRIM_MEMORY_UI_HIDDEN matches no case and does nothing.
        switch (level) {
            //Looks like our process went into the background
            case TRIM_MEMORY_UI_HIDDEN:
                final Runnable runner = new Runnable() {
                    @Override
                    public void run() {

                    }
                };
                executor.submit(runner);
                break;
        }


    }

}
