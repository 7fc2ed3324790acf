/*
 * Keeps a background thread that broadcasts the app widget update action every five seconds while
 * the service runs. Each start replaces any running thread with a new one. A receiver registered
 * on creation starts the service again on each screen unlock. Destruction stops the thread and
 * broadcasts a restart action.
 */
package com.sina.merp.view.appwidget;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

public class merpAppWidgetService extends Service {

    private final String ACTION_UPDATE_ALL = "android.appwidget.action.APPWIDGET_UPDATE";
    private static final String TAG = "merpAppWidgetService";
    private static final int UPDATE_TIME = 5000;
    private UpdateThread mUpdateThread;
    private int count = 0;
    private Context mContext;

    @Override
    public void onCreate() {
        Log.e("merpService", "onCreate");
        mContext = getApplicationContext();
        IntentFilter localIntentFilter = new IntentFilter("android.intent.action.USER_PRESENT");
        localIntentFilter.setPriority(Integer.MAX_VALUE);
        merpReceiver searchReceiver = new merpReceiver();
        registerReceiver(searchReceiver, localIntentFilter);
        super.onCreate();
    }

    public void onDestroy() {
        super.onDestroy();
        Log.e("merpService", "onDestory");
        if (mUpdateThread != null) {
            // Interrupting the thread breaks its sleep with InterruptedException, which ends its
            // loop.
            mUpdateThread.interrupt();
        }
        Intent localIntent = new Intent();
        localIntent.setAction("com.tony.inzone.restart");
        sendBroadcast(localIntent);
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("merpService", "onStartCommand");
        // A new start replaces the running update thread rather than adding another.
        if (mUpdateThread != null) {
            // Without this interrupt, each extra start would leave another thread broadcasting in
            // parallel.
            mUpdateThread.interrupt();
        }
        mUpdateThread = new UpdateThread();
        mUpdateThread.start();
        super.onStartCommand(intent, Service.START_STICKY, startId);
        return 0;
    }

    /**
     * Loops until interrupted: each pass counts, broadcasts the update and sleeps UPDATE_TIME ms,
     * so broadcasts go out roughly every 5000 ms. An interrupt that arrives between sleeps stays
     * flagged and makes the next sleep throw at once.
     */
    private class UpdateThread extends Thread {
        public void run() {
            super.run();
            try {
                // The count starts again at zero for each new thread.
                count = 0;
                while (true) {
                    Log.e("merpService", "UpdateThread");
                    count++;
                    Intent updateIntent = new Intent(ACTION_UPDATE_ALL);
                    mContext.sendBroadcast(updateIntent);
                    sleep(UPDATE_TIME);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
