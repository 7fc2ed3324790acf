/*
 * Connecting state of the push task's state machine: it opens a socket to a gateway, trying the
 * host slots in order until one connects, then sends one connection message, reads one reply and
 * closes the socket. An AuthResultPacket reply is handed to task.handleLoginResponse, whose result
 * becomes the return code; any other reply, or a parse, IO or push error after connecting,
 * switches the task to its offline state and returns 49 or 48. Failures fill in the MpsLog and are
 * written through the task's message sender. The third host slot is replaced on each run by a
 * backup address, and the test environment and verbose debug settings can replace all slots and
 * the port.
 */
package com.sina.push.control.state;

import com.sina.push.control.SocketPushTask;
import com.sina.push.datacenter.PushSettings;
import com.sina.push.exception.PushException;
import com.sina.push.exception.PushParseException;
import com.sina.push.message.ConnectionMessage;
import com.sina.push.gdid.NetworkStatus;
import com.sina.push.net.transport.BinMessage;
import com.sina.push.net.transport.SocketConnection;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.AuthResultPacket;
import com.sina.push.response.Packet;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.DebugConfig;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.MpsLog;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogger;
import com.sina.push.utils.PushUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

/**
 * ConnectionState
 */
public class ConnectionState implements PushState {

    private SinaPushService service;

    /**
     * Slot 2 is overwritten on every run, and all three slots in test or verbose mode, so only
     * slots 0 and 1 keep these defaults.
     */
    private String gatewayHosts[] = {"gateway.example", "gateway.example",
            "gateway.example"};
    /**
     * Only the verbose debug configuration changes the port; the test environment sets the same
     * value.
     */
    private int gatewayPort = 4828;
    /**
     * Replaced in the constructor by the number of host slots, 3, so there is one attempt per
     * slot.
     */
    private int maxAttempts = 3;
    private SocketPushTask task;
    private PreferenceUtil preferences;
    /**
     * The task's message sender, used here only to write the MpsLog after a failure.
     */
    private PushLogger connectionInfo;
    private MpsLog mpsLog;

    /**
     * Constructor
     *
     * @param pushTask
     */
    public ConnectionState(SocketPushTask pushTask) {
        this.task = pushTask;
        this.preferences = task.getPreferenceUtil();
        this.connectionInfo = task.getMessageSender();
        this.mpsLog = preferences.getMPSLog();
        this.maxAttempts = gatewayHosts.length;
        this.service = this.task.getPushService();
    }

    /**
     * 连接网关
     *
     * @return 状态ID
     */
    @Override
    public int run() {
        String mDNS;
        int returnCode;

        SocketConnection socket = null;
        LogUtil.info("PushTask.ConnectionState");
        System.nanoTime();
        long startMs = System.currentTimeMillis();
        // The start time is saved and marked before any attempt, so failure logs also carry it.
        preferences.setMPSConnectStartTime(startMs);
        mpsLog.markConnectStart();

        int i = 0;

        // APN types 1, 2 and 3 each pin one fixed backup address in slot 2; any other type picks
        // one at random.
        if (NetworkStatus.getApnType(service) == 1) {
            LogUtil.info("ConnectionState: set backup ip to CMCC");
            gatewayHosts[2] = "203.0.113.10";
        } else if (NetworkStatus.getApnType(service) == 2) {
            LogUtil.info("ConnectionState: set backup ip to CUCC");
            gatewayHosts[2] = "203.0.113.20";
        } else if (NetworkStatus.getApnType(service) == 3) {
            LogUtil.info("ConnectionState: set backup ip to CT");
            gatewayHosts[2] = "203.0.113.30";
        } else {
            // 随机获取一个备用IP
            int randomBackupIp = Math.abs(new Random(System.currentTimeMillis()).nextInt() % 3);

            // nextInt() % 3 lies between -2 and 2 and Math.abs folds it into 0..2, e.g. -7 % 3 =
            // -1 becomes 1, so one of the three cases always matches.
            switch (randomBackupIp) {
                case 0:
                    gatewayHosts[2] = "203.0.113.10";
                    break;
                case 1:
                    gatewayHosts[2] = "203.0.113.20";
                    break;
                case 2:
                    gatewayHosts[2] = "203.0.113.30";
                    break;
                default:
                    break;
            }
        }

        if (PushUtils.isTestEnvironment(this.task.getPushService())) {
            gatewayHosts[0] = "203.0.113.40";
            gatewayHosts[1] = "203.0.113.40";
            gatewayHosts[2] = "203.0.113.40";
            gatewayPort = 4828;
        }
        // Verbose mode is checked after the test environment, so its debug address and port win
        // when both apply.
        if (PushSettings.verboseEnabled) {
            gatewayHosts[0] = DebugConfig.ip;
            gatewayHosts[1] = DebugConfig.ip;
            gatewayHosts[2] = DebugConfig.ip;
            gatewayPort = DebugConfig.port;
        }
        LogUtil.info("mConnDNS:" + Arrays.toString(gatewayHosts));
        LogUtil.info("mConnPort:" + gatewayPort);

        // Each pass tries slot i and breaks out on success; a failed attempt falls through to i++
        // and the next slot.
        while (i < maxAttempts) {
            try {
                mDNS = gatewayHosts[i];
                mpsLog.setConnectRetryTime(i);
                // The retry index is 0-based, while the DNS and IP entries use 1-based slot
                // numbers.
                mpsLog.putConnectDns((i + 1), mDNS + ":" + gatewayPort);

                LogUtil.info("ConnectionState: isProxy = " + SocketPushTask.isProxy()
                        + ", isProxyEnabled = " + preferences.isProxyEnabled());
                socket = new SocketConnection(mDNS, gatewayPort, this.task.getPushService(),
                        SocketPushTask.isProxy() && preferences.isProxyEnabled());
                mpsLog.putConnectIp(i + 1, socket.getSocket().getInetAddress().getHostAddress() + ":"
                        + gatewayPort);
                break;
            } catch (IOException ioe) {
                LogUtil.error("Conn IOException:" + ioe.getMessage());
                // Only a failure on the last slot ends the run, returning 48 without switching the
                // task to offline.
                if (i >= maxAttempts - 1) {
                    LogUtil.error("ConnectionState: io Error", ioe);
                    // A "NoSignalException" message writes the log without setting an error type
                    // or message.
                    if (!"NoSignalException".equals(ioe.getMessage())) {
                        mpsLog.setErrType(MpsLog.ERR_TYPE_1);
                        mpsLog.setErrorMsg("IOException when establish Socket : "
                                + ioe.getMessage());
                        connectionInfo.writeLog(mpsLog);
                    } else {
                        connectionInfo.writeLog(mpsLog);
                    }
                    returnCode = 48;
                    return returnCode;
                }
            } catch (PushException pse) {
                LogUtil.error("Conn IOException:" + pse.getMessage());
                if (i >= maxAttempts - 1) {
                    LogUtil.error("ConnectionState: Data Error", pse);
                    mpsLog.setErrType(MpsLog.ERR_TYPE_1);
                    mpsLog.setErrorMsg("PushException when establish Socket : " + pse.getMessage());
                    connectionInfo.writeLog(mpsLog);
                    returnCode = 48;
                    return returnCode;
                }
            }
            i++;
        }

        BinMessage nbnMessage;

        try {
            String gw_id = preferences.getGateWay_ID();

            // The appid must be numeric text because it is parsed with Integer.parseInt; a
            // NumberFormatException is not among the caught types and leaves run().
            String appId = preferences.getAppid();

            // 建立与MPS的连接
            ConnectionMessage connMessage = new ConnectionMessage(preferences.getAid(), gw_id,
                    preferences.getClient_ua(), Integer.parseInt(appId), preferences.getGsid(),
                    preferences.getUid(), "", 0);

            nbnMessage = connMessage.build();

            LogUtil.info("发送连接信息::" + connMessage);

            // 获取返回消息
            BinMessage resultMsg = socket.sendAndReceive(nbnMessage);
            // The socket serves one request and one reply and is closed before parsing, so the
            // error paths below may close it a second time.
            socket.close();

            // 解析消息
            Packet packetTemp = BinMessageParser.parse(resultMsg);
            LogUtil.info("接收到连接信息::" + packetTemp);

            // Only an AuthResultPacket counts as a login reply; any other packet type ends in the
            // offline state with code 49.
            if (packetTemp instanceof AuthResultPacket) {
                // 连接成功
                returnCode = task.handleLoginResponse((AuthResultPacket) packetTemp);
            } else {
                // 连接错误
                closeSocket(socket);
                task.setState(task.getOfflineState());
                returnCode = 49;
            }
        } catch (PushParseException pse1) {
            // Every failure after connecting follows the same steps: close the socket, record the
            // error, go offline and return 48.
            closeSocket(socket);
            LogUtil.error("CoonnetionState: msg purse Error", pse1);
            mpsLog.setErrType(MpsLog.ERR_TYPE_1);
            mpsLog.setErrorMsg("PushParseException when connect : " + pse1.getMessage());
            connectionInfo.writeLog(mpsLog);
            task.setState(task.getOfflineState());
            returnCode = 48;
        } catch (IOException ioe1) {
            closeSocket(socket);
            LogUtil.error("CoonnetionState: io Error:", ioe1);
            mpsLog.setErrType(MpsLog.ERR_TYPE_1);
            mpsLog.setErrorMsg("IOException when connect : " + ioe1.getMessage());
            connectionInfo.writeLog(mpsLog);
            task.setState(task.getOfflineState());
            returnCode = 48;
        } catch (PushException pse2) {
            closeSocket(socket);
            mpsLog.setErrType(MpsLog.ERR_TYPE_1);
            mpsLog.setErrorMsg("PushException when connect : " + pse2.getMessage());
            connectionInfo.writeLog(mpsLog);
            LogUtil.error("ConnetionState: Data Error:", pse2);
            task.setState(task.getOfflineState());
            returnCode = 48;
        }

        return returnCode;
    }

    private void closeSocket(SocketConnection socket) {
        // Guards against a null socket before closing it.
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public String toString() {
        return "ConnectionState";
    }

    @Override
    public boolean canEnterFrom(PushState compareState) {
        // Entry is accepted only from a state whose id is 1, the same id this state reports for
        // itself.
        return 1 == compareState.getStateId();
    }

    @Override
    public int getStateId() {
        return 1;
    }
}
