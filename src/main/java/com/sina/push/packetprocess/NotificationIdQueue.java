/*
 * Shared, synchronized queue of notification ids handed out by the SDK. Ids are numbered one after
 * another from a fixed base. When more ids are in the queue than the limit allows, the oldest are
 * removed and their notifications canceled.
 */
package com.sina.push.packetprocess;

import android.app.NotificationManager;
import android.content.Context;

import java.util.LinkedList;

/**
 * SDK弹出的通知的ID队列：超过最大数目时撤掉最早的通知
 */
public class NotificationIdQueue {

    private static final int BASE_ID = 0x5150000;
    private static NotificationIdQueue instance;

    private final Context context;
    private final LinkedList<Integer> ids = new LinkedList<Integer>();
    /**
     * Default limit of 5 notifications, which can be changed through setMaxSize.
     */
    private int maxSize = 5;
    /**
     * Incremented on every call and never reused, so each notification gets a new id.
     */
    private int nextId = BASE_ID;

    private NotificationIdQueue(Context context) {
        // The application context is kept so that the singleton does not hold on to the Context
        // that created it.
        this.context = context.getApplicationContext();
    }

    /**
     * The first caller's context creates the instance; later calls ignore their argument.
     */
    public static synchronized NotificationIdQueue getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationIdQueue(context);
        }
        return instance;
    }

    public synchronized void setMaxSize(int maxSize) {
        // Zero and negative values are ignored. Lowering the limit cancels the surplus right away.
        if (maxSize > 0) {
            this.maxSize = maxSize;
            trim();
        }
    }

    /**
     * 分配一个新的通知ID，并撤掉超出数目的旧通知
     */
    public synchronized int obtainId() {
        // For example, with a limit of 5, the sixth id obtained cancels the notification for the
        // first.
        int id = nextId++;
        ids.addLast(id);
        trim();
        return id;
    }

    /**
     * Removes from the front, so the oldest ids go first. If there is no NotificationManager, ids
     * are still dropped but nothing is canceled.
     */
    private void trim() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        while (ids.size() > maxSize) {
            int old = ids.removeFirst();
            if (nm != null) {
                nm.cancel(old);
            }
        }
    }
}
