/*
 * Shows a pushed message as a system notification with the MPS title and content. The notification
 * id comes from NotificationIdQueue, which also cancels the oldest notifications beyond its limit.
 * The tap target is an ACTION_VIEW intent for the first usable "open" action, or else the app's
 * launch intent. The intent carries extras keyed by the appid that mark it as coming from a push
 * and record the message id.
 */
package com.sina.push.packetprocess;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.sina.push.response.ACTS;
import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;

/**
 * 由SDK自己处理的推送（mps.display为"1"）：弹出通知。点击时按第一条"open,<uri>"行为打开链接，
 * 没有时启动应用；Intent中带上消息来源与消息ID，供PushManager.sendClickFeedBack回执。
 */
public class PushDispatcher {

    private static final String CHANNEL_ID = "sina_push";

    private final SinaPushService service;

    public PushDispatcher(SinaPushService service) {
        this.service = service;
    }

    public void dispatch(PushDataPacket packet) {
        MPS mps = packet.getMPS();
        // Packets without an MPS part produce no notification and use no id.
        if (mps == null) {
            return;
        }
        String appid = service.getPreferenceUtil().getAppid();
        Intent target = buildTargetIntent(packet);
        // Both extra keys end with the appid, so the receiving code has to build the same keys
        // with the same appid to read them.
        target.putExtra("key.notification.from.sina.mps." + appid, true);
        target.putExtra("key.notification.data.from.sina.mps." + appid, packet.getMsgID());
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationIdQueue queue = NotificationIdQueue.getInstance(service);
        int id = queue.obtainId();
        // FLAG_IMMUTABLE is only added from API 23 on, the first level that defines it.
        int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        // The notification id doubles as the request code, so each notification gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras if that id is ever matched
        // again.
        PendingIntent pi = PendingIntent.getActivity(service, id, target, flags | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26, a notification must belong to a channel. Creating the same channel id again
        // is allowed and keeps the existing one.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(service, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(service);
        }
        // The app's own icon is used as the small icon. Auto-cancel removes the notification when
        // it is tapped.
        builder.setSmallIcon(service.getApplicationInfo().icon)
                .setContentTitle(mps.getTitle())
                .setContentText(mps.getContent())
                .setContentIntent(pi)
                .setAutoCancel(true);
        nm.notify(id, builder.build());
        LogUtil.info("PushDispatcher notify id=" + id + ", msgID=" + packet.getMsgID());
    }

    private Intent buildTargetIntent(PushDataPacket packet) {
        for (ACTS act : packet.getActs()) {
            // An "open" action counts only if its first argument is non-empty. Later actions are
            // not checked once a match is found.
            if ("open".equals(act.getFunName()) && !act.getArgs().isEmpty() && !TextUtils.isEmpty(act.getArgs().get(0))) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(act.getArgs().get(0)));
                // The view intent is limited to this package, so the link is handled inside the
                // app.
                intent.setPackage(service.getPackageName());
                return intent;
            }
        }
        Intent launch = service.getPackageManager().getLaunchIntentForPackage(service.getPackageName());
        // If the package has no launch activity, this falls back to a bare ACTION_MAIN intent for
        // the same package.
        return launch != null ? launch : new Intent(Intent.ACTION_MAIN).setPackage(service.getPackageName());
    }
}
