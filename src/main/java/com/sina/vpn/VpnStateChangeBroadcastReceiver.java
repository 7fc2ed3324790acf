/*
 * Receives the SDK's NC state broadcast: state 1 connecting, 2 connected, 3 failed, and anything
 * else, including a missing extra read as 0, counts as stopped. It stores a connected or stopped
 * flag through CommonUtils, passes a label to VpnActivity.setVPNState when that screen is on top,
 * and logs a summary.
 */
package com.sina.vpn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.easemob.chatuidemo.DemoHXSDKHelper;
import com.garvira.sportal.sdk.SPSDKClient;
import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.utils.CommonUtils;

/**
 * Update the state of NC.
 */
public class VpnStateChangeBroadcastReceiver extends BroadcastReceiver {
    /**
     * Values saved by setNCState: "1" after connect, "2" after stop. States 1 and 3 leave the
     * saved value unchanged.
     */
    private final String NC_Connecte = "1";
    private final String NC_Stop = "2";
    @Override
    public void onReceive(Context context, Intent intent) {

        // Only the top activity is updated; a VpnActivity lower in the stack gets no label change.
        Activity aty = AppManager.create().topActivity();

        StringBuilder msg = new StringBuilder("NC状态变化 ");
        int state = intent.getIntExtra("com.garvira.sportal.sdk.vpn.MSG_EXTRA_STATE", 0);
        if (state == 1) {
            msg.append("连接中");
            if(aty instanceof VpnActivity) {
                ((VpnActivity) aty).setVPNState("连接中");
            }

        } else if (state == 2) {
            CommonUtils.setNCState(context, NC_Connecte);
            msg.append("已连接");
            if(aty instanceof VpnActivity) {
                ((VpnActivity) aty).setVPNState("已连接");
            } else {
                // Connected while another screen is on top: logs into chat with the stored id and
                // email.
                DemoHXSDKHelper demoHXSDKHelper = new DemoHXSDKHelper();
                demoHXSDKHelper.loginIM(CommonUtils.getShareNumId(MerpApplication.getContext()),CommonUtils.getShareEmail(MerpApplication.getContext()));
            }

        } else if(state == 3){
            if(aty instanceof VpnActivity) {
                ((VpnActivity) aty).setVPNState("连接失败");
            }
        }else {
            CommonUtils.setNCState(context, NC_Stop);
            msg.append("已停止");
            if(aty instanceof VpnActivity) {
                ((VpnActivity) aty).setVPNState("未连接");
            }
            // Logout runs on every stop broadcast, whichever screen is on top.
            SPSDKClient.logout();
        }

        // State 3 appends nothing, so its log line shows only the prefix.
        Log.d("demo", msg.toString());
    }

}
