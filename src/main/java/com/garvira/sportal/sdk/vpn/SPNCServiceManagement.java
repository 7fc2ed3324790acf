package com.garvira.sportal.sdk.vpn;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garvira.comm.net.SPInetAddress;
import com.garvira.sportal.entry.SPUserDataInfo;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.service.PortalSession;

/**
 * 启停 NC（全局VPN）服务 SPNCService。需在登录成功且 VpnService.prepare 得到用户同意后启动。
 */
public class SPNCServiceManagement {

    /**
     * @return 0 未连接，1 连接中，2 已连接，3 连接失败
     */
    public static int getNCState() {
        return SPNCService.getTunState();
    }

    public static void startOrStopNC(Context context, boolean start, boolean autoLogin, boolean toastMsg) {
        startOrStopNC(context, start, autoLogin, toastMsg, 0);
    }

    /**
     * @param autoLogin  掉线（票据失效）时是否自动重新认证
     * @param toastMsg   是否以 Toast 提示连接过程
     * @param errorTimes 允许的连接失败次数（0 为不限）
     */
    public static void startOrStopNC(Context context, boolean start, boolean autoLogin, boolean toastMsg, int errorTimes) {
        if (!start) {
            SPNCService.setRunning(false);
            return;
        }
        PortalSession session = PortalSession.instance(context);
        SPUserInfo me = session.me();
        SPUserDataInfo ud = session.userdata();

        SPNCDataInfo ncdata = new SPNCDataInfo();
        ncdata.vpn_ip = TextUtils.isEmpty(ud.vpn_ip) ? PortalSession.vpnHost() : ud.vpn_ip;
        ncdata.vpn_port = PortalSession.vpnPort();
        ncdata.username = me.username;
        ncdata.ticket = me.ticket;
        ncdata.errorTimes = errorTimes;
        ncdata.svcList.addAll(ud.ncSvcList);
        ncdata.smxEncryptAlgorithm = ud.smxEncryptAlgorithm;
        ncdata.inetBlockingEnable = ud.policy.inetBlockingEnable;
        ncdata.inetBlockingBlackList.addAll(ud.policy.inetBlockingBlackList);
        ncdata.bypassPkgNames.addAll(PortalSession.bypassPkgNames);
        for (SPInetAddress addr : PortalSession.bypassAddresses) {
            ncdata.bypassIPs.add(addr.ip);
        }
        ncdata.autoLogin = autoLogin;
        ncdata.toastMsg = toastMsg;

        Intent intent = new Intent(context, SPNCService.class);
        intent.setAction(SPNCService.START_SERVICE);
        intent.putExtra(SPNCService.NC_DATA, ncdata);
        context.startService(intent);
    }
}
