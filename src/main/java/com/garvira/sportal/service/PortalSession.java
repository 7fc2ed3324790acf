package com.garvira.sportal.service;

import android.content.Context;
import android.text.TextUtils;

import com.garvira.comm.app.SPApplication;
import com.garvira.comm.net.SPInetAddress;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPUserDataInfo;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.gateway.msg.LoginReq;
import com.garvira.sportal.jni.SPLibBridge;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 登录会话：网关地址、当前用户（票据）、用户数据，以及登录时提交的认证信息（用于免密重登）。
 */
public class PortalSession {

    private static PortalSession _instance = null;

    private static String sVpnHost = "";
    private static int sVpnPort = 443;
    private static String sVpnSNI = "";

    /** 本机硬件标识，随主机绑定/用户数据请求提交 */
    public static String hwaddr = "";
    /** 不经过隧道的应用包名 */
    public static final List<String> bypassPkgNames = new CopyOnWriteArrayList<String>();
    /** 不经过隧道的地址 */
    public static final List<SPInetAddress> bypassAddresses = new CopyOnWriteArrayList<SPInetAddress>();

    private SPUserInfo mUser = new SPUserInfo();
    private SPUserDataInfo mUserData = new SPUserDataInfo();

    /** 登录时使用的认证服务器、用户名（证书认证时为证书 base64）、口令 */
    public SPAuthServerInfo authsvr = new SPAuthServerInfo();
    public String username = "";
    public String password = "";
    public SPLiteBundle extras = new SPLiteBundle();

    private PortalSession() {
    }

    public static synchronized PortalSession instance(Context context) {
        if (_instance == null) {
            _instance = new PortalSession();
        }
        if (context != null) {
            SPApplication.setAppContext(context);
        }
        if (TextUtils.isEmpty(hwaddr)) {
            hwaddr = SPDeviceUtil.getDeviceInfo(context).get("devid");
        }
        return _instance;
    }

    public static String vpnHost() {
        return sVpnHost;
    }

    public static int vpnPort() {
        return sVpnPort;
    }

    public static String vpnSNI() {
        return sVpnSNI;
    }

    /**
     * 设置网关地址并告知底层库。sni 为空时用 host。
     */
    public static void setVpnAddress(String host, int port, String sni) {
        sVpnHost = (host == null) ? "" : host.trim();
        sVpnPort = (port > 0) ? port : 443;
        sVpnSNI = TextUtils.isEmpty(sni) ? sVpnHost : sni;
        SPLibBridge.setVpnAddress(sVpnHost, sVpnPort, sVpnSNI);
    }

    public SPUserInfo me() {
        return mUser;
    }

    public SPUserDataInfo userdata() {
        return mUserData;
    }

    public synchronized void setLogin(SPUserInfo user, SPAuthServerInfo authsvr, String username, String password, SPLiteBundle extras) {
        mUser = (user == null) ? new SPUserInfo() : user;
        this.authsvr = (authsvr == null) ? new SPAuthServerInfo() : authsvr;
        this.username = (username == null) ? "" : username;
        this.password = (password == null) ? "" : password;
        this.extras = (extras == null) ? new SPLiteBundle() : extras;
    }

    public synchronized void setUserdata(SPUserDataInfo userdata) {
        mUserData = (userdata == null) ? new SPUserDataInfo() : userdata;
    }

    /** 注销后清空用户、用户数据与认证信息 */
    public synchronized void clear() {
        setLogin(null, null, null, null, null);
        setUserdata(null);
    }

    /**
     * 重新生成本次登录提交的认证 JSON（LoginRenewReq 会把 Renew 置 1）。
     */
    public String makeLoginJSon() {
        return LoginReq.makeLoginJSon(authsvr.id, authsvr.sub_id, authsvr.sub_type, username, password,
                vpnHost(), true, mUser.ticketstr, extras);
    }
}
