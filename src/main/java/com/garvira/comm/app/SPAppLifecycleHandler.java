/*
 * Counts started activities in one shared handler. It tells every listener when the count rises
 * from 0 (foreground, with the starting activity) or falls back to 0 (background, with the
 * application context). Registration with the Application happens on the first addActivateListener
 * call, and only if SPApplication.appContext() is an Application at that moment. Otherwise no
 * events arrive, and each later add retries. Listeners sit in a static copy-on-write list, so
 * adding or removing one during a notification does not disturb the loop in progress.
 */
package com.garvira.comm.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 跟踪应用前后台切换：已启动的 Activity 数从 0 变为 1 为进入前台，变回 0 为进入后台。
 * 第一次添加监听时向 SPApplication.appContext() 的 Application 注册。
 */
public class SPAppLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    public interface OnAppActivateListener {
        void onAppEnterForeround(Activity activity);

        void onAppEnterBackground(Context context);
    }

    /**
     * Copy-on-write: each notification loop iterates over a snapshot of the list.
     */
    private static final List<OnAppActivateListener> sListeners = new CopyOnWriteArrayList<>();
    private static SPAppLifecycleHandler sInstance = null;
    /**
     * Starts at 0 when registered, so activities started earlier are not counted.
     */
    private int mStarted = 0;

    public static synchronized void addActivateListener(OnAppActivateListener listener) {
        if (sInstance == null) {
            Context ctx = SPApplication.appContext();
            if (ctx instanceof Application) {
                sInstance = new SPAppLifecycleHandler();
                ((Application) ctx).registerActivityLifecycleCallbacks(sInstance);
            }
        }
        // Null listeners and ones already present (by equals) are ignored, so each listener is
        // notified once per change.
        if (listener != null && !sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static synchronized void removeActivateListener(OnAppActivateListener listener) {
        sListeners.remove(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment makes this true only for the 0→1 step. A second activity starting while
        // one is visible takes the count from 1 to 2 and notifies no one.
        if (mStarted++ == 0) {
            for (OnAppActivateListener l : sListeners) l.onAppEnterForeround(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count at 0 when an activity started before registration stops, so no
        // background event fires for it.
        if (mStarted > 0 && --mStarted == 0) {
            for (OnAppActivateListener l : sListeners) l.onAppEnterBackground(activity.getApplicationContext());
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityResumed(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
