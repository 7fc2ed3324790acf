/*
 * Posts or removes one ongoing notification that shows the logged-in username and opens the app's
 * launch activity when tapped.
 */
package com.garvira.sportal.sdk.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.garvira.sportal.service.PortalSession;

/**
 * 登录后的常驻通知（点击回到应用）；show 为 false 时取消通知。
 */
public class SPNotifyManager {

    /**
     * A fixed id makes each show replace the previous notification and lets cancel remove it.
     */
    private static final int NOTIFY_ID = 0x5350;
    private static final String CHANNEL_ID = "sportal";

    @SuppressWarnings("deprecation")
    public static void showNotification(Context context, boolean show) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (!show) {
            nm.cancel(NOTIFY_ID);
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels are required from API 26; creating one again with the same id does not add
            // a second channel.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "SPortal", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // FLAG_IMMUTABLE exists from API 23, and newer platforms reject PendingIntents that
            // lack a mutability flag.
            int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, flags));
        }
        int icon = context.getApplicationInfo().icon;
        // Falls back to a system icon when the application declares none, since a notification
        // needs a small icon.
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_sys_warning)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText("已登录：" + PortalSession.instance(context).me().username)
                .setOngoing(true);
        nm.notify(NOTIFY_ID, builder.build());
    }
}
