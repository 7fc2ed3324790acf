// Stand-in for the support library's LocalBroadcastManager.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Broadcasts stay in this process and are delivered to the matching registered receivers on the main looper.
 */
public final class LocalBroadcastManager {
    private static LocalBroadcastManager sInstance;

    private final Context mAppContext;
    private final Handler mHandler;
    private final List<Registration> mRegistrations = new ArrayList<Registration>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (LocalBroadcastManager.class) {
            if (sInstance == null) {
                // This falls back to the given context when that context has no application
                // context. The support library passes the application context alone.
                sInstance = new LocalBroadcastManager(context.getApplicationContext() != null
                        ? context.getApplicationContext() : context);
            }
            return sInstance;
        }
    }

    private LocalBroadcastManager(Context context) {
        mAppContext = context;
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mRegistrations) {
            mRegistrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (mRegistrations) {
            for (int i = mRegistrations.size() - 1; i >= 0; i--) {
                if (mRegistrations.get(i).receiver == receiver) {
                    mRegistrations.remove(i);
                }
            }
        }
    }

    /** Returns whether any receiver matched; delivery happens later on the main looper. */
    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> targets = new ArrayList<BroadcastReceiver>();
        synchronized (mRegistrations) {
            String type = intent.resolveTypeIfNeeded(mAppContext.getContentResolver());
            for (Registration r : mRegistrations) {
                int match = r.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager");
                // A receiver registered with several matching filters gets one delivery here. The
                // support library queues one delivery for each matching registration.
                if (match >= 0 && !targets.contains(r.receiver)) {
                    targets.add(r.receiver);
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : targets) {
                    boolean stillRegistered = false;
                    synchronized (mRegistrations) {
                        for (Registration r : mRegistrations) {
                            if (r.receiver == receiver) {
                                stillRegistered = true;
                                break;
                            }
                        }
                    }
                    if (stillRegistered) {
                        receiver.onReceive(mAppContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
