/*
 * Thin facade over a single SocketPushTask, created in the constructor with this controller as its
 * owner, that forwards lifecycle calls (start, pause, resume, stop), proxy and user-switch
 * changes, heartbeats, feedback and uploads to it. The push service supplies the package name and
 * appid used for the status broadcast. Most forwarding methods skip the call when task is null,
 * while the send methods and isConnected check only their message argument and call the task
 * directly. Messages are turned into their wire form with build() here, before the task sees them.
 */
package com.sina.push.control;

import android.content.Intent;

import com.sina.push.message.BusinessMessage;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.DeleteFeedBackMessage;
import com.sina.push.message.HeartBeatMessage;
import com.sina.push.message.ReverseHeartBeatMessage;
import com.sina.push.message.SmartHeartBeatMessage;
import com.sina.push.message.UploadMessage;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;

/**
 * Push控制器
 *
 */
public class PushController {
    /**
     * Owning service; used for the package name, the appid preference and sending the status
     * broadcast.
     */
    private SinaPushService pushService;
    /**
     * Created once in the constructor and not reassigned anywhere in this class.
     */
    private SocketPushTask task;

    /**
     * 构造函数
     *
     * @param mainService
     */
    public PushController(SinaPushService mainService) {
        this.pushService = mainService;
        task = new SocketPushTask(this);
    }

    /**
     * 停止推送任务
     */
    public void stop() {
        // stop and pause make the same call, so after either one only start or resume brings the
        // connection back.
        if (task != null) {
            task.interruptPushTask();
        }
    }

    /**
     * 启动推送任务
     *
     * @param resetFlag
     * @param isNotify
     * @param isIgnoreInActive
     */
    public void start(boolean resetFlag, boolean isNotify, boolean isIgnoreInActive) {
        if (task != null) {
            // The three flags are passed to checkSocketPush unchanged.
            task.checkSocketPush(resetFlag, isNotify, isIgnoreInActive);
        }
    }

    /**
     * 暂停推送任务
     */
    public void pause() {
        if (task != null) {
            task.interruptPushTask();
        }
    }

    /**
     * 恢复
     */
    public void resume() {
        if (task != null) {
            // Resume restarts the socket push rather than going through checkSocketPush, so the
            // start flags are not applied here.
            task.restartSocketPush();
        }
    }

    /**
     * 设置Switch User
     *
     * @param isSwitchUser
     */
    public void handleUserSwitch(boolean isSwitchUser) {
        if (task != null) {
            task.setSwitchUser(isSwitchUser);
        }
    }

    /**
     * 发送长连接状态广播
     */
    public void broadcastConnectionStatus(long tryAttempts) {
        // The running flag and the connection state are only logged; the broadcast below carries
        // neither of them.
        boolean threadState = isSocketRunning();
        LogUtil.info("长连接中死循環状态:" + threadState);

        // State 0 is logged as unavailable, 1 as available, and any other value as unknown.
        int state = getThreadState();

        if (0 == state) {
            LogUtil.info("線程长连接連接狀態:不可用");
        } else if (1 == state) {
            LogUtil.info("線程长连接連接狀態:可用");
        } else {
            LogUtil.info("線程长连接連接狀態:未知");
        }

        LogUtil.info("长连接重试次数:" + tryAttempts);
        // The broadcast is limited to this app's package and its action ends with the appid, so
        // only receivers registered for that exact action in this package get it; the single extra
        // "action" = 10009 tells them it is a status notice.
        Intent intent = new Intent();
        intent.setPackage(pushService.getPackageName());
        intent.putExtra("action", 10009);
        intent.setAction("com.sina.push.msg.broadcast." + pushService.getPreferenceUtil().getAppid());
        pushService.sendBroadcast(intent);
    }

    private boolean isSocketRunning() {
        if (task != null) {
            return task.isPushTaskRunning();
        }
        return false;
    }

    /**
     * 获得TCP线程状态
     *
     * @return
     */
    public int getThreadState() {
        if (task != null) {
            return task.getConnectionState();
        }
        // With no task the state reads as 0, the same value logged as unavailable.
        return 0;
    }

    /**
     * 获得PushTask
     *
     * @return SocketPushTask
     */
    public SocketPushTask getTask() {
        // Returns the task, or null when there is none, so callers must still check the result.
        if (task != null) {
            return task;
        }
        return null;
    }

    /**
     * 获得SinaPushService
     *
     * @return SinaPushService
     */
    public SinaPushService getPushService() {
        return pushService;
    }

    /**
     * 删除反馈
     *
     * @param mDeleteMessage 删除消息
     */
    public void handleDeleteFeedback(DeleteFeedBackMessage mDeleteMessage) {
        if (task != null) {
            task.insertDeleteFeedBack(mDeleteMessage);
        }
    }

    /**
     * Reconnecting is done by queuing a heartbeat through insertHeartBeat, not by opening a new
     * socket here.
     */
    public void reconnect() {
        if (task != null) {
            task.insertHeartBeat();
        }
    }

    public void handleClickFeedback(ClickFeedBackMessage message) {
        if (task != null) {
            task.insertClickFeedBack(message);
        }
    }

    /**
     * Any proxy change restarts the socket push with the new flags.
     */
    public void setProxy(boolean isProxy, boolean isProxyEnabled) {
        if (task != null) {
            task.restartSocketPushByProxy(isProxy, isProxyEnabled);
        }
    }

    /**
     * 上传消息
     *
     * @param message
     */
    public void upload(UploadMessage message) {
        // A null message is ignored; otherwise it is built into its binary form before the task
        // sends it.
        if (message != null) {
            if (task != null)
                task.sendUploadMessage(message.build());
        }
    }

    /**
     * @param flag
     */
    public void setForeground(boolean flag) {
        // Foreground state maps directly onto whether the task's heartbeat is enabled.
        if (task != null) {
            task.setHeartBeatEnabled(flag);
        }
    }

    public void sendBusinessMessage(BusinessMessage bm) {
        if (bm != null) {
            // Only the message is checked for null here; the task is called directly.
            task.sendUploadBusinessMessage(bm.build());
        }
    }

    public void sendHeartBeat(HeartBeatMessage message) {
        if (message != null) {
            // Regular and smart heartbeats both end up in task.sendHeartBeat after being built.
            task.sendHeartBeat(message.build());
        }
    }

    public void sendClickFeedback(ClickFeedBackMessage message) {
        if (message != null) {
            task.sendClickFeedBack(message.build());
        }
    }

    public void sendDeleteFeedback(DeleteFeedBackMessage message) {
        if (message != null) {
            task.sendDeleteFeedBack(message.build());
        }
    }

    public void refresh() {
        if (task != null) {
            // Refresh queues a smart heartbeat, the counterpart of reconnect's plain heartbeat.
            task.insertSmartHeartBeat();
        }
    }

    public void sendReverseHeartBeat(ReverseHeartBeatMessage hearBeat) {
        if (hearBeat != null) {
            // Reverse heartbeats go out through the task's feedback path, not its heartbeat path.
            task.sendFeedBack(hearBeat.build());
        }
    }

    public void sendSmartHeartBeat(SmartHeartBeatMessage message) {
        if (message != null) {
            task.sendHeartBeat(message.build());
        }
    }

    public boolean isConnected() {
        // Reports the task's data state; unlike most methods here, there is no null check on task.
        return task.isDataState();
    }

    public void disconnect() {
        // Disconnect only resets the task's smart level; it neither interrupts the task nor closes
        // a socket here.
        if (task != null)
            task.resetSmartLevel();
    }

}
