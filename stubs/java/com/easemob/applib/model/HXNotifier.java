// Stand-in for the Easemob demo library (applib) HXNotifier: shows a status-bar notice for a new
// chat message and cancels it when the chat is opened.
package com.easemob.applib.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

public class HXNotifier {
    protected static final int NOTIFY_ID = 0x0341;
    private static final String CHANNEL_ID = "hx_chat";

    public static int notificationNum = 0;
    protected static Context appContext;

    public void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Counts the message and shows "sender: text" with the number of new messages.
     */
    public synchronized void onNewMsg(EMMessage message) {
        if (appContext == null || message == null) {
            return;
        }
        notificationNum++;
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        String text = message.getBody() instanceof EMTextMessageBody
                ? ((EMTextMessageBody) message.getBody()).getMessage() : "[" + message.getType().name() + "]";
        CharSequence label = appContext.getApplicationInfo().loadLabel(appContext.getPackageManager());
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, label, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(appContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(appContext);
        }
        int icon = appContext.getApplicationInfo().icon;
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(label)
                .setContentText(message.getFrom() + ": " + text)
                .setNumber(notificationNum)
                .setWhen(message.getMsgTime())
                .setAutoCancel(true);
        Intent launch = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(appContext, NOTIFY_ID, launch,
                    Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
        manager.notify(NOTIFY_ID, builder.build());
    }

    public void cancelNotificaton() {
        if (appContext == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFY_ID);
        }
    }
}
