/*
 * Wraps one PushController for one channel type. start registers the alarm broadcast actions for
 * this appid, creates the controller on first use and hands it to the service's data handler;
 * close stops it and undoes those registrations. In between, handleCommand maps numeric command
 * codes from ChannelManager onto controller calls or preference writes, and it does nothing until
 * start has created the controller.
 */
package com.sina.push.channel;

import com.sina.push.control.PushController;
import com.sina.push.gdid.NetworkStatus;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.model.Command;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

/**
 * 长连接推送通道：持有PushController，把ChannelManager转来的命令交给它
 */
public class Channel {

    private final SinaPushService service;
    private final int type;
    private final PreferenceUtil preferences;
    private PushController controller;

    public Channel(SinaPushService service, int type) {
        this.service = service;
        this.type = type;
        this.preferences = PreferenceUtil.getInstance(service);
    }

    /**
     * 注册心跳与检查闹钟的广播，建立PushController并启动长连接
     */
    public void start() {
        LogUtil.info("Channel.start type=" + type);
        String appid = preferences.getAppid();
        PushAlarmManager alarmManager = service.getAlarmManager();
        alarmManager.unregister();
        // The action names carry the appid so that each app's alarms stay apart. The second name
        // has no dot before the appid: appid 42 gives com.sina.smart.heartbeat.action42.
        alarmManager.register("com.sina.heartbeat.action." + appid);
        alarmManager.register("com.sina.smart.heartbeat.action" + appid);
        alarmManager.register("com.sina.pushtask.isruning.action." + appid);
        // Created once and reused by every later start, including a start after close.
        if (controller == null) {
            controller = new PushController(service);
        }
        service.getDataHandler().setPushController(controller);
        controller.start(true, true, false);
    }

    public void close() {
        LogUtil.info("Channel.close type=" + type);
        if (controller != null) {
            controller.stop();
        }
        // Detaches the controller from the data handler but keeps the object, so a later start
        // picks up the same controller.
        service.getDataHandler().setPushController(null);
        service.getAlarmManager().cancelAll();
        service.getAlarmManager().unregister();
    }

    public void handleCommand(Command command) {
        // Commands that arrive before the first start are dropped.
        if (controller == null) {
            return;
        }
        String[] params = command.getParams();
        LogUtil.info("Channel.handleCommand " + command);
        switch (command.getCmdCode()) {
            case 505: // 网络变化
                NetworkStatus.refreshNetStatus(service);
                // Restarts only when the refreshed network status is known.
                if (NetworkStatus.netStatus != NetworkStatus.UNKNOW) {
                    controller.start(true, false, false);
                }
                break;
            case 506:
                controller.start(true, false, true);
                break;
            case 600: // 心跳闹钟
                controller.reconnect();
                break;
            case 621: // 智能心跳闹钟
                controller.refresh();
                break;
            case 601:
            case 602: // 检查长连接
            case 605: // 屏幕变化
            case 618: // 开机
            case 620: // 前后台切换
                controller.start(false, false, false);
                break;
            case 603: // 切换用户：gsid, uid
                // Commands with parameters are ignored unless the parameter count is exact. Here
                // gsid and uid are stored before the controller is told of the switch.
                if (params != null && params.length == 2) {
                    preferences.setGsid(params[0]);
                    preferences.setUid(params[1]);
                    controller.handleUserSwitch(true);
                    controller.resume();
                }
                break;
            case 604:
                if (params != null && params.length == 1) {
                    // Boolean.parseBoolean gives true only for "true" in any letter case; any
                    // other text, or null, gives false.
                    preferences.setNormalLoggableFlag(Boolean.parseBoolean(params[0]));
                }
                break;
            case 606: // 通知点击回执：msgid
                if (params != null && params.length == 1) {
                    controller.handleClickFeedback(new ClickFeedBackMessage(params[0], preferences.getAid()));
                }
                break;
            case 607: // 代理：isProxy, isProxyEnabled
                if (params != null && params.length == 2) {
                    // Each flag is true only for the exact string "1"; anything else, including
                    // null, gives false.
                    controller.setProxy("1".equals(params[0]), "1".equals(params[1]));
                }
                break;
            case 610: // 通道已存在
                controller.start(true, true, false);
                break;
            case 612:
                if (params != null && params.length == 1) {
                    controller.setForeground(Boolean.parseBoolean(params[0]));
                }
                break;
            case 614: // 重连
                controller.resume();
                break;
            case 619: // 省电设置
                // The settings are written in order, so a non-numeric value in params[2..4] throws
                // NumberFormatException out of this method after the earlier settings have already
                // been saved.
                if (params != null && params.length == 5) {
                    preferences.setAlarmWakeup("1".equals(params[0]));
                    preferences.setAutoReconnect("1".equals(params[1]));
                    preferences.setBackgroundInActiveTimeout(Long.parseLong(params[2]));
                    preferences.setScreenOffInActiveTimeout(Long.parseLong(params[3]));
                    preferences.setCustomHeartbeatInterval(Long.parseLong(params[4]));
                }
                break;
            default:
                // Codes not listed above are only logged.
                LogUtil.warning("Channel: unhandled command " + command.getCmdCode());
                break;
        }
    }

    @Override
    public String toString() {
        // connected reads false both before start and whenever the controller reports no
        // connection.
        return "Channel[type=" + type + ",connected=" + (controller != null && controller.isConnected()) + "]";
    }
}
