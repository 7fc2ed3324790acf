/*
 * Opens a socket connection to the task's gateway, sends one login message and parses the single
 * reply. A login result of 0 moves the task to the data state and returns 0. Every failure closes
 * the socket, moves the task to the offline state and returns a code: 33 for a rejected or
 * unexpected reply, 49 for an unknown host, and 48 for parse, IO or push errors. Entry is allowed
 * only from a state with id 2, this state's own id.
 */
package com.sina.push.control.state;

import com.sina.push.control.SocketPushTask;
import com.sina.push.exception.PushException;
import com.sina.push.exception.PushParseException;
import com.sina.push.message.LoginMessage;
import com.sina.push.message.NetLoginMessage;
import com.sina.push.gdid.NetworkStatus;
import com.sina.push.net.transport.BinMessage;
import com.sina.push.net.transport.SocketConnection;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.LoginResultPacket;
import com.sina.push.response.Packet;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.MpsLog;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushUtils;

import java.io.IOException;
import java.net.UnknownHostException;

public class LoginState implements PushState {

    private SocketPushTask task;
    private PreferenceUtil preferences;
    private MpsLog mpsLog;

    public LoginState(SocketPushTask task) {
        this.task = task;
        this.preferences = task.getPreferenceUtil();
        mpsLog = preferences.getMPSLog();
    }

    @Override
    public int run() {
        LogUtil.info("PushTask.LoginState");
        System.nanoTime();
        mpsLog.markConnectStart();
        Packet packet;
        BinMessage resultMsg;
        LoginMessage msg;
        BinMessage bm;
        int i;
        try {
            mpsLog.setLoginIp(task.getGateway() + ":" + task.getGatewayPort());
            // The connection is stored on the task before anything is sent, so closeSocket and the
            // data state reach it through task.getSocketManager(). A proxy is used only when both
            // the static flag and the preference allow it.
            task.setSocketManager(new SocketConnection(task.getGateway(),
                    task.getGatewayPort(), task.getPushService(),
                    SocketPushTask.isProxy() && preferences.isProxyEnabled()));
            String gw_id = preferences.getGateWay_ID();
            String appVersionName = preferences.getVersion();

            int net_status = NetworkStatus.getNetworkClass(task.getPushService());
            LogUtil.info("net_status:" + net_status);
            // A basic login carries the gateway id, the app id parsed as an int, the aid and 0.
            // Otherwise the extended message also carries the app version name and the network
            // class read above.
            if (PushUtils.useBasicLogin(task.getPushService())) {
                msg = new LoginMessage(gw_id, Integer.parseInt(preferences.getAppid()), preferences.getAid(), 0);
            } else {
                msg = new NetLoginMessage(gw_id, Integer.parseInt(preferences.getAppid()), preferences.getAid(), 0,
                        appVersionName, net_status);
            }


            LogUtil.info("發出登錄消息::" + msg);
            bm = msg.toBinMessage();
            resultMsg = task.getSocketManager().sendAndReceive(bm);

            packet = BinMessageParser.parse(resultMsg);
            LogUtil.debug("接收登錄消息::" + resultMsg);
            // The reply must parse to a LoginResultPacket; any other packet type is handled
            // as a failed login.
            if (packet instanceof LoginResultPacket && ((LoginResultPacket) packet).getResult() == 0) {
                task.setState(task.getDataState());
                i = 0;
            } else {
                // On a rejected login the socket is closed here, because the data state will not
                // run to close it.
                mpsLog.setErrType(MpsLog.ERR_TYPE_2);
                mpsLog.setErrorMsg("Login Failed");
                task.getMessageSender().writeLog(mpsLog);
                closeSocket();
                task.setState(task.getOfflineState());
                i = 33;
            }
        } catch (UnknownHostException e) {
            closeSocket();
            mpsLog.setErrType(MpsLog.ERR_TYPE_2);
            mpsLog.setErrorMsg("UnknownHostException: " + e.getMessage());
            task.getMessageSender().writeLog(mpsLog);
            task.setState(task.getOfflineState());
            i = 49;
        } catch (PushParseException e) {
            closeSocket();
            LogUtil.error("LoginState: msg purse Error", e);
            mpsLog.setErrType(MpsLog.ERR_TYPE_2);
            mpsLog.setErrorMsg("PushParseException: " + e.getMessage());
            task.getMessageSender().writeLog(mpsLog);
            task.setState(task.getOfflineState());
            i = 48;
        } catch (IOException e) {
            closeSocket();
            LogUtil.error("LoginState: io Error", e);
            // IO errors whose message is exactly NoSignalException are not written to the stats
            // log, but they still go offline with code 48.
            if (!"NoSignalException".equals(e.getMessage())) {
                mpsLog.setErrType(MpsLog.ERR_TYPE_2);
                mpsLog.setErrorMsg("IOException: " + e.getMessage());
                task.getMessageSender().writeLog(mpsLog);
            }
            task.setState(task.getOfflineState());
            i = 48;
        } catch (PushException e) {
            closeSocket();
            mpsLog.setErrType(MpsLog.ERR_TYPE_2);
            mpsLog.setErrorMsg("PushException: " + e.getMessage());
            task.getMessageSender().writeLog(mpsLog);
            LogUtil.error("LoginState: Data Error", e);
            task.setState(task.getOfflineState());
            i = 48;
        }

        return i;
    }

    private void closeSocket() {
        if (task.getSocketManager() != null) {
            task.getSocketManager().close();
        }
    }

    @Override
    public String toString() {
        return "LoginState";
    }

    @Override
    public boolean canEnterFrom(PushState state) {
        return 2 == state.getStateId();
    }

    @Override
    public int getStateId() {
        return 2;
    }

}
