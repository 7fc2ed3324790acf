// Stand-in for the Easemob demo library (applib) HXSDKHelper: starts the chat client, keeps the
// chat user and password, signs out, and fetches the joined groups once connected, telling its
// sync listeners.
package com.easemob.applib.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.easemob.applib.model.HXNotifier;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class HXSDKHelper {
    private static HXSDKHelper me;

    protected Context appContext;
    protected HXNotifier notifier;
    private SharedPreferences prefs;
    private String hxId;
    private String password;
    private boolean sdkInited;
    private volatile boolean groupsSynced;
    private volatile boolean syncingGroups;
    private final List<HXSyncListener> syncGroupsListeners = new CopyOnWriteArrayList<HXSyncListener>();

    public interface HXSyncListener {
        void onSyncSucess(boolean success);
    }

    protected HXSDKHelper() {
        if (me == null) {
            me = this;
        }
    }

    public static HXSDKHelper getInstance() {
        return me;
    }

    public synchronized boolean onInit(Context context) {
        Context newContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sdkInited && appContext == newContext) {
            return true;
        }
        appContext = newContext;
        hxId = null;
        password = null;
        groupsSynced = false;
        prefs = appContext.getSharedPreferences("hxsdk_helper", Context.MODE_PRIVATE);
        EMClient.getInstance().init(appContext);
        notifier = createNotifier();
        notifier.init(appContext);
        EMClient.getInstance().addConnectionListener(new EMConnectionListener() {
            @Override
            public void onConnected() {
                if (!groupsSynced) {
                    asyncFetchGroupsFromServer();
                }
            }

            @Override
            public void onDisconnected(int errorCode) {
                groupsSynced = false;
            }
        });
        initListener();
        sdkInited = true;
        return true;
    }

    protected HXNotifier createNotifier() {
        return new HXNotifier();
    }

    /**
     * Hook for subclasses to register their chat listeners once the client is started.
     */
    protected void initListener() {
    }

    public HXNotifier getNotifier() {
        return notifier;
    }

    public Context getAppContext() {
        return appContext;
    }

    public boolean isLogined() {
        return EMClient.getInstance().isLoggedInBefore();
    }

    public void setHXId(String hxId) {
        this.hxId = hxId;
        if (prefs != null) {
            prefs.edit().putString("hx_id", hxId).apply();
        }
    }

    public String getHXId() {
        if (hxId == null && prefs != null) {
            hxId = prefs.getString("hx_id", null);
        }
        return hxId;
    }

    public void setPassword(String password) {
        this.password = password;
        if (prefs != null) {
            prefs.edit().putString("hx_password", password).apply();
        }
    }

    public String getPassword() {
        if (password == null && prefs != null) {
            password = prefs.getString("hx_password", null);
        }
        return password;
    }

    public void logout(boolean unbindDeviceToken, final EMCallBack callback) {
        setPassword(null);
        groupsSynced = false;
        EMClient.getInstance().logout(unbindDeviceToken, callback);
    }

    public void addSyncGroupListener(HXSyncListener listener) {
        if (listener != null && !syncGroupsListeners.contains(listener)) {
            syncGroupsListeners.add(listener);
        }
    }

    public void removeSyncGroupListener(HXSyncListener listener) {
        syncGroupsListeners.remove(listener);
    }

    public boolean isGroupsSyncedWithServer() {
        return groupsSynced;
    }

    public boolean isSyncingGroupsWithServer() {
        return syncingGroups;
    }

    /**
     * Fetches the joined groups on a worker thread, then tells the sync listeners.
     */
    public synchronized void asyncFetchGroupsFromServer() {
        if (syncingGroups) {
            return;
        }
        syncingGroups = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success;
                try {
                    EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
                    success = true;
                } catch (HyphenateException e) {
                    success = false;
                }
                groupsSynced = success;
                syncingGroups = false;
                for (HXSyncListener listener : syncGroupsListeners) {
                    listener.onSyncSucess(success);
                }
            }
        }).start();
    }
}
