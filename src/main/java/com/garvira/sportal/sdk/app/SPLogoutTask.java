/*
 * Clears the local session at once, then does the gateway and native logout on a new thread.
 */
package com.garvira.sportal.sdk.app;

import android.text.TextUtils;

import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.gateway.GatewayAgentAuth;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.service.PortalSession;

/**
 * 注销：向网关发送注销、清除底层库与本地会话。在后台线程执行，完成后在主线程执行 onFinished（可为 null）。
 */
public class SPLogoutTask {

    public static void logout(final Runnable onFinished) {
        final PortalSession session = PortalSession.instance(null);
        // The user is captured before clear() so the worker still has the ticket to send.
        final SPUserInfo user = session.me();
        session.clear();
        new Thread() {
            @Override
            public void run() {
                // With no ticket string there is nothing to send to the gateway, but the native
                // library is still logged out.
                if (!TextUtils.isEmpty(user.ticketstr)) {
                    GatewayAgentAuth.logout(PortalSession.vpnHost(), PortalSession.vpnPort(), PortalSession.vpnSNI(),
                            user.ticket, user.ticketstr);
                }
                SPLibBridge.logout();
                if (onFinished != null) SPIntentUtil.runOnMainThread(onFinished, 0);
            }
        }.start();
    }
}
