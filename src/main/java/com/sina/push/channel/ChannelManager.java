/*
 * Routes each Command from the push service to one Channel, creating, replacing or closing that
 * channel as needed. dispatch is synchronized, so the channel field, the recorded channel type and
 * the preference writes made by every private method are handled one command at a time. A code 500
 * command stores its parameters and channel type in preferences and then calls initChannel, which
 * reads the type back, closes any old channel and starts a new one from ChannelFactory. Code 501
 * closes the channel and asks the service to schedule its stop, while most other codes first
 * rebuild a missing channel and then forward the command to it.
 */
package com.sina.push.channel;

import android.content.Intent;

import com.sina.push.model.Command;
import com.sina.push.service.SinaPushService;
import com.sina.push.service.message.GdidServiceMsg;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushUtils;

public class ChannelManager {

    private SinaPushService service = null;

    private PreferenceUtil preferences = null;

    private Channel channel = null;

    /**
     * Type the live channel was built with; only initChannel sets it, from the stored push channel
     * type, so it can differ from preferences until the next init.
     */
    private int currentChannelType = 0;

    public ChannelManager(SinaPushService service) {
        this.service = service;
        this.preferences = PreferenceUtil.getInstance(service);
    }

    public synchronized void dispatch(Command command) {
        if (command != null) {
            LogUtil.initTag(preferences.getAppid());
            switch (command.getCmdCode()) {
                case 500:
                    onChannelOperation(command);
                    break;
                case 501:
                    closeChannel();
                    break;
                case 505:
                    LogUtil.info("CMD_CONNECTIVITY_CHANGED: " + channel);
                    // When no channel exists the command itself is not forwarded; a channel is
                    // only created and started.
                    if (channel == null) {
                        initChannel();
                    } else {
                        channel.handleCommand(command);
                    }
                    break;
                case 506:
                    preferences.setOrgType(1);
                    handleDefault(command);
                    break;

                default:
                    handleDefault(command);
                    break;
            }

        }
    }

    private void handleDefault(Command command) {
        LogUtil.info("defaultAction command:" + command.getCmdCode());
        // A missing channel is rebuilt first so the command reaches one; if initChannel builds
        // nothing, for example because pushInit is not 1, the null check below drops the command.
        if (getChannelState() == -1) {
            LogUtil.info("没有任何通道，需要重新初始化");
            initChannel();
        } else {
            LogUtil.info("通道存在，不需要重新初始化");
        }
        if (null != channel) {
            channel.handleCommand(command);
        }
    }

    /**
     * 处理通道初始化命令：保存通道参数，必要时启动通道
     */
    private void onChannelOperation(Command command) {
        // 预先把通道信息写入配置文件中
        preferences.setPushInit(1);
        int newChannel = command.getChannelCode();
        int runningChannel = getChannelState();
        LogUtil.info("current running Channel=" + runningChannel);

        // Must be stored before initChannel runs, because initChannel reads the type back from
        // preferences, not from the command.
        preferences.setPushChannelType(newChannel);
        String[] params = command.getParams();
        LogUtil.debug("ChannelManager.onChannelOperation:[cmdCode=" + command.getCmdCode() + ",params=" + PushUtils.arrayToString(params) + "]");
        // Null params or any other count leave appid, wm, from and the ids untouched, while the
        // init flag and channel type above are still saved. For appid "1004" the layout is [appid,
        // wm, from, version]; otherwise [appid, not stored, wm, from]. Six elements add uid at
        // index 4 and gsid at index 5.
        if (null != params && (params.length == 4 || params.length == 6)) {
            LogUtil.initTag(params[0]);
            preferences.setAppid(params[0]);
            preferences.setServiceAction("sina.push.action.service." + params[0]);
            if ("1004".equals(params[0])) {
                preferences.setChannelId(params[0]);
                preferences.setWM(params[1]);
                preferences.setFrom(params[2]);
                // 设置适配版本
                preferences.setVersion(params[3]);
            } else {
                // 通过appid 来判断  channelid  存储的值 是什么
                preferences.setChannelId(params[0]);
                preferences.setWM(params[2]);
                preferences.setFrom(params[3]);
            }

            if (params.length == 6) {
                preferences.setUid(params[4]);
                preferences.setGsid(params[5]);
            }

        }
        // 防止重启动通道
        if (runningChannel != -1 && channel != null) {
            // The requested channel code is compared with the type of the channel that is running.
            if (newChannel == currentChannelType) {
                LogUtil.info("Channel[type=" + newChannel + "] already exists!");
                LogUtil.info("Channel[type=" + newChannel + "] already exists! currentChannel:" + channel);
                if (channel != null) {
                    // Instead of a restart, the running channel gets a new code 610 command with
                    // the same channel code. Example: a type 0 channel and a request for 0 take
                    // this path; a request for 1 falls through to initChannel, which closes the
                    // type 0 channel and starts a type 1 one.
                    Command command2 = new Command();
                    command2.setChannelCode(newChannel);
                    command2.setCmdCode(610);
                    LogUtil.info("trigger CMD_CHANNEL_CONNECTED!");
                    channel.handleCommand(command2);
                }

                GdidServiceMsg msg = new GdidServiceMsg();
                msg.setAppId(preferences.getAppid());
                msg.setGdid(preferences.getGdid());
                // The stored gdid is broadcast under an action built from the appid and limited to
                // the service's own package; with no service nothing is sent, but the method still
                // returns without reinitializing.
                Intent intent = new Intent("com.sina.push.msg.broadcast." + preferences.getAppid());
                intent.putExtra("action", 10003);
                intent.putExtra("KEY_MSG_GDID", msg.getParams());
                if (null != service) {
                    intent.setPackage(service.getPackageName());
                    service.sendBroadcast(intent);
                    LogUtil.debug("gdid has not changed in channel already exists!" + preferences.getGdid());
                }
                LogUtil.warning("Channel[type=" + newChannel + "] already exists!");
                return;
            }
        }
        initChannel();// start new channel
        LogUtil.info("init Channel successed!" + PushUtils.arrayToString(params));
    }

    /**
     * 初始化通道
     */
    private void initChannel() {
        // Only onChannelOperation sets pushInit to 1 in this class, so a command arriving before
        // any code 500 starts a KeepAliveRunnable on a new thread and no channel is created.
        if (preferences.getPushInit() != 1) {
            LogUtil.initTag(preferences.getAppid());
            LogUtil.error("未先初始化而进行保活,结束此次保活");
            Runnable r = new KeepAliveRunnable(this);
            new Thread(r).start();
            return;
        }
        this.currentChannelType = preferences.getPushChannelType();
        LogUtil.info("ChannelManager.initChannel=" + currentChannelType);
        LogUtil.info("initChannel channel previous:" + this.channel);
        LogUtil.info("initChannel mService:" + service);
        if (null != service) {
            // The old channel is closed before it is replaced, so this manager holds at most one
            // open channel.
            if (null != channel) {
                channel.close();
            }
            channel = ChannelFactory.createChannel(service, currentChannelType);
        }
        LogUtil.info("initChannel channel post:" + this.channel);
        if (null != channel) {
            channel.start();
        }
    }

    /**
     * 关闭通道
     */
    private void closeChannel() {
        LogUtil.info("ChannelManager.closeChannel=" + currentChannelType);
        // Nulling the field makes getChannelState return -1, so the next ordinary command rebuilds
        // the channel through handleDefault.
        if (channel != null) {
            channel.close();
            this.channel = null;
        }
        this.service.scheduleStop();
    }

    // -1: no channel, 0: a channel exists
    private int getChannelState() {
        return channel == null ? -1 : 0;
    }
}
