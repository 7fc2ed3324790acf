/*
 * Static SDK entry point for the gateway. login marks SDK mode, starts the tunnel service and sets
 * up PortalSession and a main-looper Handler. It then runs an SPLoginTask on a LoginThread that
 * reports to the single OnSPortalListener. After a successful login the Handler repeats a
 * heartbeat every HEARTBEAT_TIMEOUT that broadcasts ACTION_RUNTIME_ERROR when the native last
 * error matches, until logout or the next login clears it. The other methods wrap SPLibBridge and
 * PortalSession: local proxy access, bypass lists, file encryption, SSL fingerprints and tunnelled
 * sockets opened with an HTTP CONNECT through the loopback proxy.
 */
package com.garvira.sportal.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.net.SPInetAddress;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPWebViewUtil;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPortalConf;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.app.SPLoginTask;
import com.garvira.sportal.sdk.app.SPLogoutTask;
import com.garvira.sportal.sdk.app.SPTunnelService;
import com.garvira.sportal.service.PortalSession;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SDK客户端
 */
public class SPSDKClient {

    /**
     * Delay in milliseconds before the first heartbeat and between later ones.
     */
    private static final long HEARTBEAT_TIMEOUT = 10000;

    /**
     * msgid values passed to OnSPortalListener.onSPortalMessage.
     */
    public static final int MSGID_LOGIN_SUCC = 0;
    public static final int MSGID_LOGIN_FAIL = 1;

    /**
     * Local broadcast sent by heartBeat; its extras are KEY_ERR_CODE (int) and KEY_ERR_MSG (text).
     */
    public static final String ACTION_RUNTIME_ERROR = "com.garvira.sdk.runtime_error";
    public static final String KEY_ERR_CODE = "KEY_error.code";
    public static final String KEY_ERR_MSG  = "KEY_error.message";

    // internal message id
    private static final int MSGID_RUNTIME_ERROR= 0x0201;

    /**
     * Only one listener is kept: each login replaces it, and LoginThread and MsgTask read it when
     * they deliver.
     */
    private static OnSPortalListener sdkListener = null;
    /**
     * Created on the first login and reused afterwards; it runs on the main looper.
     */
    private static Handler  mainHandler = null;
    /**
     * Set to true by login; nothing here sets it back, so isSDK stays true after a logout.
     */
    private static AtomicBoolean _ISSDK = new AtomicBoolean(false);

    /**
     * 登录Gateway网关
     * 
     * @param context	活动环境
     * @param param		参数设置
     * @param listener	登录结果回调
     */
    public static void login(Context context, Properties param, OnSPortalListener listener) {
        // Delegates with sync false, so the listener is called on the main thread.
        login(context, SPortalConf.parse(param), listener, false);
    }

    /**
     * With sync true the listener is called directly on the login thread. This method returns at
     * once in both cases, because the login always runs on a new thread.
     */
    public static void login(Context context, SPortalConf conf, OnSPortalListener listener, boolean sync) {
        _ISSDK.set(true);
        PLog.i("LOGIN");
        try {
            // Failures while collecting this log information are ignored so they cannot stop the
            // login.
            PLog.d("pid:%d, name:%s", android.os.Process.myPid(), SPApplication.getPkgName(context));
        }
        catch(Exception ex) {}

        SPApplication.setAppContext(context.getApplicationContext());
        SPTunnelService.spStart(context);

        // A null conf falls back to the configuration saved for this context.
        if(null==conf) {
            conf = SPortalConf.load(context);
        }

        PortalSession.instance(context);
        PortalSession.setVpnAddress(conf.vpn_host, conf.vpn_port, conf.vpn_sni);
        if(mainHandler == null) {
            // Handles the heartbeat message: it drops other queued copies, runs heartBeat and
            // schedules itself again, which forms a loop every HEARTBEAT_TIMEOUT. Returning false
            // also lets the Handler's default handleMessage run.
            mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if(msg.what == MSGID_RUNTIME_ERROR) {
                        mainHandler.removeMessages(msg.what);
                        heartBeat();
                        mainHandler.sendEmptyMessageDelayed(MSGID_RUNTIME_ERROR, HEARTBEAT_TIMEOUT);
                    }
                    return false;
                }
            });
        }
        // Clears a running heartbeat and any MsgTask still queued from an earlier login before the
        // new listener is set.
        mainHandler.removeCallbacksAndMessages(null);

        SPSDKClient.sdkListener = listener;

        // Ensures extras exists so the put below cannot throw.
        if(null==conf.extras) {
            conf.extras = new SPLiteBundle();
        }
        // bypass SECM
        conf.extras.put("secm", "0");
        SPLoginTask task = new SPLoginTask(context, null, conf.auth_emark, conf.auth_server, conf.auth_username, conf.auth_password, conf.extras, null);
        // The heartbeat starts only when this thread reports success.
        new LoginThread(sync, task).start();
    }

    public static boolean isSDK() {
        return _ISSDK.get();
    }

    /**
     * 注销Portal
     */
    public static void logout() {
        // Stops the heartbeat before logging out so no runtime error is broadcast afterwards.
        if(mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        SPLogoutTask.logout(null);
    }

    /**
     * 返回Gateway是否启动成功
     * 
     * @return <code>true</code> 启动成功
     * 	<code>false</code> 未启动或者启动失败
     */
    public static boolean isNetHooking() {
        return SPLibBridge.isNetHooking();
    }

    /**
     * 获得本地HTTP代理，以便使用Proxy代理
     * 
     * @return HTTP代理信息
     */
    public static Proxy getHttpProxy() {
        // Points at the local proxy on the loopback address, using the port the native layer
        // reports.
        SocketAddress sa = new InetSocketAddress("127.0.0.1", SPLibBridge.getProxyPort());
        return new Proxy(Proxy.Type.HTTP, sa);
    }

    /**
     * 获得代理服务使用的端口
     * 
     * @return 端口号
     */
    public static int getProxyPort() {
        return SPLibBridge.getProxyPort();
    }

    /**
     * 添加绕过网络拦截计划的包名，即包名内使用的应用不会经过Gateway隧道。
     * 包名为空时清除全部设置。
     * 
     * @param pkgName	包名
     */
    public static void addBypassPackageName(String pkgName) {
        // A null or empty name clears the whole set instead of adding.
        if(TextUtils.isEmpty(pkgName)) {
            PortalSession.bypassPkgNames.clear();
        }
        else {
            PortalSession.bypassPkgNames.add(pkgName);
        }
    }

    /**
     * 添加无需进行网络拦截计划的地址。
     * 
     * @param host 	IP地址，可使用域名。
     * @param fromPort 起始端口
     * @param toPort 结束端口
     * 当host为空时，fromPort、toPort为任意值即表示清除全部的地址设置
     * 当toPort小于fromPort时，结束端口取fromPort.
     */
    public static void addBypassAddress(String host, int fromPort, int toPort) {
        // Resolves the host to an IP now, which may perform a DNS lookup on the calling thread. A
        // failed lookup adds nothing and reports nothing. For example, fromPort 80 with toPort 0
        // stores the range 80 to 80.
        if(TextUtils.isEmpty(host)) {
            PortalSession.bypassAddresses.clear();
        }
        else {
            try {
                SPInetAddress addr = new SPInetAddress();
                addr.ip =  InetAddress.getByName(host).getHostAddress();
                addr.port1 = fromPort;
                addr.port2 = toPort>=fromPort ? toPort : fromPort;
                PortalSession.bypassAddresses.add(addr);
            }
            catch(Exception ignore) { }
        }
    }

    /**
     * 设置使用WebView组件WebKit引擎设置代理服务器
     * 
     * @param webview
     */
    public static void setWebViewProxy(WebView webview) {
        // The WebView proxy is set only while isNetHooking is false.
        if(!SPLibBridge.isNetHooking()) {
            SPWebViewUtil.setProxy(webview, "127.0.0.1", SPLibBridge.getProxyPort());
        }
    }

    /**
     * 获得Gateway的服务列表
     * 
     * @return
     * {@link SPServiceInfo}
     */
    public static List<SPServiceInfo> getServiceList() {
        // Builds a new list on each call, with proxy services first and then nc services.
        List<SPServiceInfo> svcList = new ArrayList<SPServiceInfo>();
        svcList.addAll(PortalSession.instance(SPApplication.appContext()).userdata().proxySvcList);
        svcList.addAll(PortalSession.instance(SPApplication.appContext()).userdata().ncSvcList);
        return svcList;
    }
    
    /**
     * 创建一个Socket
     * 
     * @param svcid
     * @return
     * @throws IOException
     */
    public static Socket getServiceSocket(int svcid) throws IOException {
        // The first service with a matching id is used, connecting to its ip_start and the start
        // of its first port range. An empty ports list throws IndexOutOfBoundsException.
        for(SPServiceInfo svc: getServiceList()) {
            if(svc.id == svcid) {
                return sconnect(svc.ip_start, svc.ports.get(0).from);
            }
        }
        throw new IOException("Service not fund");
    }
    
    /**
     * 建立到远端的连接
     * 
     * @param host
     * @param port
     * @return
     * @throws IOException
     */
    public static Socket sconnect(String host, int port) throws IOException {
        // Connects to the local proxy with a 60 s timeout and sends a CONNECT for host:port. It
        // reads at most 128 bytes in one read, and the trimmed result must equal exactly "HTTP/1.1
        // 200 OK". On success the open socket belongs to the caller, who must close it. On any
        // other reply or an IOException the socket is closed and an IOException is thrown.
        Socket conn = new Socket();
        try {
            conn.connect(getHttpProxy().address(), 60000);

            String request = "CONNECT " + host + ":" + port + " HTTP/1.1\r\n\r\n";
            conn.getOutputStream().write(request.getBytes());
            byte[] bytes = new byte[128];
            int len = conn.getInputStream().read(bytes);
            String response = len > 0 ? new String(bytes, 0, Math.min(len, bytes.length), "UTF-8").trim() : "";
            if(response.equals("HTTP/1.1 200 OK")) {
                return conn;
            }
        }
        catch(IOException e) {
            try {conn.close();}
            catch(Exception ignore) {}
            throw e;
        }

        try {conn.close();}
        catch(Exception ignore) {}
        throw new IOException("Connect failed");
    }
    
    /**
     * Start a local service, map a local port to the remote address.
     * 
     * @param host	Target ip address
     * @param port Target port number
     * @return Mapped port number
     */
    public static int getServiceLoopbackPort(String host, int port) {
        return SPLibBridge.openProxyMapping(0, host, port);
    }
    
    /**
     * 对文件进行加密
     * 
     * @param srcFile
     * @param dstFile
     * @param password
     * @return <code>true</code> 加密成功
     *         <code>false</code> 加密失败
     */
    public static boolean encryptFile(String srcFile, String dstFile, String password) {
        return SPLibBridge.encryptFile(true, srcFile, dstFile, password);
    }

    /**
     * 对文件进行解密
     * 
     * @param srcFile
     * @param dstFile
     * @param password
     * @return <code>true</code> 解密成功
     *         <code>false</code> 解密失败
     */
    public static boolean decryptFile(String srcFile, String dstFile, String password) {
        return SPLibBridge.encryptFile(false, srcFile, dstFile, password);
    }

    /**
     * 添加SSL服务器的指纹
     * 
     * @return <code>true</code> 添加成功
     *         <code>false</code> 添加失败
     */
    public static boolean putSSLFingerprint(String host, int port, String fingerprint) {
        // An empty host returns false without a native call; otherwise success means the native
        // call returned 0.
        return !TextUtils.isEmpty(host) && SPLibBridge.putSSLFingerprint(host, port, fingerprint) == 0;
    }

    /**
     * 删除SSL服务器的指纹
     */
    public static void clearSSLFingerprint() {
        // Null host, port 0 and an empty fingerprint are the arguments passed for clearing.
        SPLibBridge.putSSLFingerprint(null, 0, "");
    }

    public static boolean checkSSLFingerprint(String host, int port, String servername, String fingerprint) {
        return SPLibBridge.checkSSLFingerprint(host, port, servername, fingerprint);
    }

    private static void heartBeat() {
        // The low 16 bits select the case, and the message text is looked up with the low 28 bits.
        // For example, errno 0x20050410 gives msgid 0x0410 = 1040, which is broadcast with the
        // text for 0x00050410. No broadcast is sent when no app context is set.
        int errno = SPLibBridge.getLastError();
        int msgid=errno&0x0000FFFF;
        if(1040==msgid && SPApplication.appContext() != null) {
            Bundle b = new Bundle();
            b.putInt(KEY_ERR_CODE, msgid);
            b.putString(KEY_ERR_MSG,GatewayErrorText.getErrMsg(errno&0x0FFFFFFF));
            SPIntentUtil.sendLocalBroadcast(SPApplication.appContext(), ACTION_RUNTIME_ERROR, b);
        }
    }

    /**
     * SDK接口
     *
     * 最终监听消息返回给用户的接口，　如果需要通过登录/注销结果，需要实现此接口
     */
    public static interface OnSPortalListener {
        /**
         * onSPortalMessage
         *
         * @param msgid     消息类型  0：login success ;  1：login fail
         * @param msgtext   错误信息（　用户可直接用此内容显示弹框等　）
         */
        void onSPortalMessage(int msgid, String msgtext);
    }

    /**
     * Runs SPLoginTask.login off the caller's thread; a null or empty error string counts as
     * success.
     */
    private static class LoginThread extends Thread {
        private SPLoginTask task;
        private boolean sync;

        public LoginThread(boolean sync, SPLoginTask task) {
            this.sync = sync;
            this.task = task;
        }

        @Override
        public void run() {
            String err = this.task.login();
            if(TextUtils.isEmpty(err)) {
                fireMsg(MSGID_LOGIN_SUCC, "");
                if(mainHandler != null) {
                    mainHandler.sendEmptyMessageDelayed(MSGID_RUNTIME_ERROR, HEARTBEAT_TIMEOUT);
                }
            }
            else {
                fireMsg(MSGID_LOGIN_FAIL, err);
            }
        }

        /**
         * Delivers directly on this worker thread when sync is set or no Handler exists; otherwise
         * it posts to the main thread.
         */
        private void fireMsg(int msgid, String msgtext) {
            PLog.i("LOGIN RSP[%d, %s]", msgid, msgtext);
            if(sdkListener != null) {
                if(sync || mainHandler == null) {
                    sdkListener.onSPortalMessage(msgid, msgtext);
                }
                else {
                    mainHandler.post(new MsgTask(msgid, msgtext));
                }
            }
        }
    }

    /**
     * Reads sdkListener when it runs rather than when it was posted, so it reaches whichever
     * listener is current at that moment.
     */
    private static class MsgTask implements Runnable {
        private int msgid;
        private String msgtext;

        public MsgTask(int msgid, String msgtext) {
            this.msgid = msgid;
            this.msgtext = msgtext;
        }

        @Override
        public void run() {
            if(sdkListener != null) {
                sdkListener.onSPortalMessage(msgid, msgtext);
            }
        }
    }
}
