/*
 * Runs the connected phase of a push session. It arms a heartbeat alarm and records connection
 * timing, then reads messages from the task's socket, parses each one into a packet and passes it
 * by type to a handler. Handlers reply over the same socket with feedback messages, broadcast
 * intents to the client package, or delegate to the task. The loop ends only by returning from a
 * disconnect packet or through an exception, and every exit runs the finally block, which cancels
 * the alarms, closes the socket and stores the session duration.
 */
package com.sina.push.control.state;

import android.content.Intent;
import android.os.SystemClock;

import com.sina.push.control.PushController;
import com.sina.push.control.SocketPushTask;
import com.sina.push.exception.PushException;
import com.sina.push.exception.PushParseException;
import com.sina.push.message.ActionFeedbackMessage;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.PushMsgFeedbackMessage;
import com.sina.push.model.ActionResult;
import com.sina.push.model.ControlInfo;
import com.sina.push.net.transport.BinMessage;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.ActionPacket;
import com.sina.push.response.ClickResultPacket;
import com.sina.push.response.DisconnectPacket;
import com.sina.push.response.HeartBeatPacket;
import com.sina.push.response.Packet;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.response.ReverseHeartbeatPacket;
import com.sina.push.response.SmartHeartbeatPacket;
import com.sina.push.response.SyncMsgPacket;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.MpsLog;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogger;

import java.io.IOException;

public class DataState implements PushState {

    private SocketPushTask task;
    private PushController config;
    private PreferenceUtil preferences;
    private PushLogger statsReporter;
    private PushAlarmManager alarmManager;
    private MpsLog mpsLog;

    /**
     * Collaborators are fetched from the task once, here. The socket manager is the exception: it
     * is looked up through the task on every use, because the login state installs a new one for
     * each connection.
     */
    public DataState(SocketPushTask task) {
        this.task = task;
        this.config = task.getPushManager();
        this.preferences = task.getPreferenceUtil();
        this.statsReporter = task.getMessageSender();
        this.alarmManager = task.getPushService().getAlarmManager();
        mpsLog = preferences.getMPSLog();

    }

    /**
     * Broadcasts result code 1 to the client package, using an action string that ends with the
     * app id. The action is SwitchUser when the task's switch-user flag is set, and the flag is
     * cleared so the next entry reports openChannel instead.
     */
    private void sendSwitchChannelBroadcast() {
        ActionResult actResult = new ActionResult();
        if (task.isSwitchUser()) {
            actResult.setAction("SwitchUser");
            task.setSwitchUser(false);
        } else {
            actResult.setAction("openChannel");
        }
        actResult.setResultCode(1);
        Intent intent = new Intent();
        intent.setPackage(task.getPushService().getPackageName());
        intent.putExtra("action", 10008);
        intent.putExtra("KEY_MSG_ACTION_SWITCH_CHANNEL", actResult);
        intent.setAction("com.sina.push.msg.broadcast." + preferences.getAppid());
        task.getPushService().sendBroadcast(
                intent);
    }

    @Override
    public int run() {
        LogUtil.info("PushTask.DataState");
        mpsLog.markDataStart();
        // Only app id 1004 gets the switch-channel broadcast on entry; the same id gates sync
        // packet handling in the loop.
        if ("1004".equals(preferences.getAppid())) {
            sendSwitchChannelBroadcast();
        }

        Packet packet;
        BinMessage resultMsg;
        try {
            // The heartbeat is queued before its alarm is armed. Alarm 3 belongs to smart
            // heartbeats and alarm 2 to normal ones. Each first fires at now plus its interval on
            // the elapsed-realtime clock, and the finally block cancels both.
            if (preferences.isSmartHeartbeatEnable()) {
                LogUtil.info("smartHb enabled, send smart HB");
                task.insertSmartHeartBeat();
                long current = SystemClock.elapsedRealtime();
                long interval = task.getSmartHeartBeatInterval();
                alarmManager.setAlarm(3, interval, current + interval);
            } else {
                LogUtil.info("smartHb disabled, send normal HB");
                task.insertHeartBeat();
                long current = SystemClock.elapsedRealtime();
                long interval = task.getHeartBeatInterval();
                alarmManager.setAlarm(2, interval, current + interval);
            }
            // Alarm 5 is cancelled while connected and armed again for ten minutes by the finally
            // block when this state exits.
            alarmManager.cancelAlarm(5);
            // Reports the gap between the previous anchor and the last recorded activity when it
            // exceeds 3 seconds. For example, anchor 10000 and last active 15000 gives a 5000 ms
            // duration log.
            if (preferences.getMPSLastActiveTime() - task.getDataStateAnchor() > 3000) {
                statsReporter.recordDurationLog(task.getPushService(),
                        preferences.getMPSLastActiveTime() - task.getDataStateAnchor(),
                        task.getDataStateAnchor(),
                        preferences.getMPSLastConnectTime());
            }
            // A start time of -1 means no connect measurement is pending. Otherwise the elapsed
            // wall-clock time becomes the last connect time, and the start is reset to -1 so it is
            // counted only once.
            if (preferences.getMPSConnectStartTime() != -1) {
                long connectDuration = System.currentTimeMillis() - preferences.getMPSConnectStartTime();
                LogUtil.info("connectDuration = " + connectDuration + ", ConnectStartTime =" + preferences.getMPSConnectStartTime());
                preferences.setMPSConnectStartTime(-1);
                preferences.setMPSLastConnectTime(connectDuration);
            }
            // Resetting the anchor and active time to now makes the finally block's duration cover
            // only this session; the stored duration of 0 stays until a valid one replaces it.
            task.setDataStateAnchor(System.currentTimeMillis());
            preferences.setMPSLastActiveTime(System.currentTimeMillis());
            preferences.setMPSDuration(0);
            // Read packets from the long connection until an error or a disconnect packet ends the state
            do {
                LogUtil.info("循环读取长连接数据并进行解析");
                // An IOException from reading leaves the loop through the IOException handler
                // below.
                resultMsg = task.getSocketManager().readMessage();
                packet = BinMessageParser.parse(resultMsg);
                LogUtil.info("接收到數據包::" + packet);
                // Every received packet, whatever its type, refreshes both the MPS and push
                // activity timestamps.
                preferences.setMPSLastActiveTime(System.currentTimeMillis());
                preferences.setPushLastActiveTime(System.currentTimeMillis());
                if (packet instanceof HeartBeatPacket) {
                    LogUtil.verbose("PushTask.DataState.receiveHeartBeat");
                    handleHeartBeat(packet);
                } else if (packet instanceof PushMsgPacket) {
                    handlePushMessage(packet);
                } else if (packet instanceof DisconnectPacket) {
                    LogUtil.info("接收离线包！");
                    // A disconnect packet is the only normal way out of the loop, and its return
                    // code becomes this run's result.
                    return handleDisconnect(packet);
                } else if (packet instanceof ClickResultPacket) {
                    handleClickFeedBack(packet);
                } else if (packet instanceof ActionPacket) {
                    handleActionPacket(packet);
                } else if ((packet instanceof SyncMsgPacket) && ("1004".equals(preferences.getAppid()))) {
                    handleSyncPacket(packet);
                } else if (packet instanceof ReverseHeartbeatPacket) {
                    handleNoticePacket(packet);
                } else if (packet instanceof SmartHeartbeatPacket) {
                    handleExtraPacket(packet);
                }
            } while (true);
        } catch (InterruptedException e) {
            closeSocket();
            mpsLog.setErrType(MpsLog.ERR_TYPE_3);
            mpsLog.setErrorMsg("InterruptedException: " + e.getMessage());
            mpsLog.markDataEnd();
            statsReporter.writeLog(mpsLog);
            task.setState(task.getOfflineState());
            return 1;
        } catch (PushParseException e) {
            LogUtil.error("DataState: msg purse Error", e);
            mpsLog.setErrType(MpsLog.ERR_TYPE_3);
            mpsLog.setErrorMsg("PushParseException: " + e.getMessage());
            mpsLog.markDataEnd();
            statsReporter.writeLog(mpsLog);
            return 80;
        } catch (IOException e) {
            closeSocket();
            LogUtil.error("DataState IOExcption : ", e);
            mpsLog.setErrType(MpsLog.ERR_TYPE_3);
            mpsLog.setErrorMsg("DataState IOException: " + e.getMessage());
            mpsLog.markDataEnd();
            statsReporter.writeLog(mpsLog);
            task.setState(task.getOfflineState());
            return 48;
        } catch (PushException e) {
            closeSocket();
            mpsLog.setErrType(MpsLog.ERR_TYPE_3);
            mpsLog.setErrorMsg("PushException: " + e.getMessage());
            mpsLog.markDataEnd();
            statsReporter.writeLog(mpsLog);
            LogUtil.error("DataState PushExcption : ", e);
            task.setState(task.getOfflineState());
            return 48;
        } finally {
            alarmManager.cancelAlarm(2);
            alarmManager.cancelAlarm(3);
            task.decreaseSmartLevel();
            task.cancelHeartBeatTimeout();
            preferences.setMPSLastActiveTime(System.currentTimeMillis());
            closeSocket();
            // Unless the trigger-inactive flag is set, alarm 5 is armed to first fire 600000 ms
            // (ten minutes) from now, with the same value as its interval argument.
            if (!preferences.isTriggerInActive()) {
                long checkAlarmFirstStartTime = SystemClock.elapsedRealtime() + 1000 * 60 * 10;
                alarmManager.setAlarm(5, 1000 * 60 * 10, checkAlarmFirstStartTime);
            }

            // The duration runs from the anchor set on entry to the active time written just
            // above. Only values above 3 s and below 1 h are stored: a 90000 ms session is kept,
            // while a 2000 ms one leaves the 0 set on entry.
            long duration = preferences.getMPSLastActiveTime() - task.getDataStateAnchor();
            if (duration > 3000 && duration < 1000 * 3600) {
                LogUtil.info("socket offline, duration= " + duration + "ms");
                preferences.setMPSDuration(duration);
            }

        }

    }

    private void closeSocket() {
        if (task.getSocketManager() != null) {
            task.getSocketManager().close();
        }
    }

    /**
     * Type 1 stores the command loggable flag, reads it back, and replies over the socket with
     * result 0 if the read-back matches the sent value, otherwise 1. Other types up to 100 do
     * nothing. Types above 100 are broadcast to the client as a ControlInfo with action 10004.
     */
    private void handleActionPacket(Packet packet) throws IOException {
        ActionPacket actionPacket = (ActionPacket) packet;
        // Types up to 100 are handled here; higher types are forwarded to the client app
        if (actionPacket.getType() <= 100) {
            if (actionPacket.getType() == 1) {
                int value = actionPacket.getValue();
                preferences.setCommandLoggableFlag(value);
                int commandLoggableFlag = preferences.getCommandLoggableFlag() ;
                LogUtil.verbose("setCommandLoggableFlag Result = " + commandLoggableFlag);
                int result = 1;
                if (value == commandLoggableFlag) {
                    result = 0;
                }
                ActionFeedbackMessage actionFBMessage = new ActionFeedbackMessage(
                        actionPacket.getType(), value, result);
                try {
                    BinMessage actionFBBinMessage = actionFBMessage.toBinMessage();

                    // A send failure propagates to run and ends the data state through its
                    // IOException handler.
                    task.getSocketManager().send(actionFBBinMessage);
                    LogUtil.debug("socket->send: " + actionFBMessage);
                } catch (IOException e) {
                    throw e;
                }
            }
        } else {
            LogUtil.debug("控制指令大于100，透传给客户端处理");
            ControlInfo controlInfo = new ControlInfo();
            controlInfo.setType(actionPacket.getType());
            controlInfo.setValue(actionPacket.getValue());
            Intent intent = new Intent();
            intent.setPackage(task.getPushService().getPackageName());
            intent.putExtra("action", 10004);
            intent.putExtra("KEY_MSG_COMMAND_INFO", controlInfo);
            intent.setAction("com.sina.push.msg.broadcast." + preferences.getAppid());
            task.getPushService().sendBroadcast(
                    intent);

        }
    }

    private void handleHeartBeat(Packet packet) {
        if (task != null) {
            task.dealHeartBeat((HeartBeatPacket) packet);
        }
    }

    /**
     * The packet goes to the push service first. A feedback message with the message id and the
     * aid is sent only when the feedback flag equals 1, and a failed send ends the data state.
     */
    private void handlePushMessage(Packet packet) throws IOException {
        PushMsgPacket pushMsg = (PushMsgPacket) packet;
        task.getPushService().handlePushPacket(pushMsg);
        if (1 == pushMsg.getFeedbackFlag()) {
            PushMsgFeedbackMessage msg = new PushMsgFeedbackMessage(
                    String.valueOf(pushMsg.getMsgId()), preferences.getAid());
            try {
                BinMessage pushFBBinMsg = msg.toBinMessage();
                task.getSocketManager().send(pushFBBinMsg);
                LogUtil.debug("socket->send: " + msg);
            } catch (IOException e) {
                throw e;
            }
        }
    }

    /**
     * Sleeps closeWait seconds, closes the socket, writes the log and cancels both heartbeat
     * alarms. A reconnectWait of -1 returns 64 at once; any other value sleeps that many seconds
     * and returns 0, and both paths go offline. For example, closeWait 2 and reconnectWait 5 sleep
     * 2000 ms, then 5000 ms, and return 0.
     */
    private int handleDisconnect(Packet packet) throws InterruptedException {
        try {
            DisconnectPacket disPacket = (DisconnectPacket) packet;
            int closeWait = disPacket.getCloseWait();
            int reconnectWait = disPacket.getReconnectWait();
            Thread.sleep(closeWait * 1000);
            task.getSocketManager().close();
            mpsLog.setErrType(MpsLog.ERR_TYPE_3);
            mpsLog.setErrorMsg("Receive Disconnect Packet");
            mpsLog.markDataEnd();
            statsReporter.writeLog(mpsLog);
            alarmManager.cancelAlarm(2);
            alarmManager.cancelAlarm(3);
            int i;
            if (-1 == reconnectWait) {
                task.setState(task.getOfflineState());
                i = 64;
            } else {
                Thread.sleep(reconnectWait * 1000);
                task.setState(task.getOfflineState());
                i = 0;
            }
            return i;
        } catch (InterruptedException e) {
            throw e;
        }
    }

    /**
     * Result 0 drops the pending click feedback for the message id. Result 1 removes it and queues
     * it again through insertClickFeedBack. Other results, and ids not in the map, change nothing.
     */
    private void handleClickFeedBack(Packet packet) {
        ClickResultPacket clickPacket = (ClickResultPacket) packet;
        LogUtil.debug("ClickFeedBack received result : " + clickPacket.getResult());
        if (clickPacket.getResult() == 0) {
            if (task.getClickFeedBackMessages().containsKey(clickPacket.getMsgId())) {
                task.getClickFeedBackMessages().remove(clickPacket.getMsgId());
                LogUtil.debug("ClickFeedBack received result = 0 and remove msgid from hashMap. ");
            }
        } else if (clickPacket.getResult() == 1) {
            if (task.getClickFeedBackMessages().containsKey(clickPacket.getMsgId())) {
                ClickFeedBackMessage feedBackMsg = task.getClickFeedBackMessages().get(clickPacket.getMsgId());
                task.getClickFeedBackMessages().remove(clickPacket.getMsgId());
                task.insertClickFeedBack(feedBackMsg);
            }
        }
    }

    private void handleSyncPacket(Packet packet) {
        SyncMsgPacket syncPacket = (SyncMsgPacket) packet;
        // Goes through the controller's push service rather than task.getPushService().
        config.getPushService().handleWesyncPacket(syncPacket);
    }

    private void handleNoticePacket(Packet packet) {

        if (task != null) {
            task.dealHeartBeatAlarm((ReverseHeartbeatPacket) packet);
        }

    }


    private void handleExtraPacket(Packet packet) {
        if (task != null) {
            task.dealSmartHeartBeat((SmartHeartbeatPacket) packet);
        }

    }

    @Override
    public String toString() {

        return "DataState";
    }

    @Override
    public boolean canEnterFrom(PushState state) {
        // Entry is allowed only from a state whose id is 3, which is this state's own id.
        return 3 == state.getStateId();
    }

    @Override
    public int getStateId() {

        return 3;
    }
}
