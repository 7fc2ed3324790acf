/*
 * Runs the one-tap connect flow without a screen of its own, using AppManager's top activity as
 * host. ConnectVpn checks the network and NC state, then starts the tunnel through startNC, stops
 * it, or shows a toast. startNC applies the activity's passcode comparison and reports through
 * Callback1, which ConnectVpn forwards to the caller's Callback. When consent is already held, it
 * hands RESULT_OK to a new Entrance and reports success at once. When consent is needed, it opens
 * the consent screen on the host and reports nothing further.
 */
package com.sina.vpn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;

import com.garvira.sportal.sdk.SPSDKClient;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;
import com.sina.merp.AppManager;
import com.sina.merp.Entrance;
import com.sina.merp.MerpApplication;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.PasscodeRefresher;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.vdun.internal.bean.BindInfo;
import com.sina.vdun.internal.utils.ToastUtils;

import java.util.Properties;

public class VpnController {
    private int VPN_STATE = 0;


    private final int INSIDE_NET = 1;
    private final int OUTSIDE_NET = 2;

    public void ConnectVpn(final Callback callback) {
        // The top activity receives the consent screen's result and is passed to stopNC.
        Activity aty = AppManager.create().topActivity();
        if (CommonUtils.checkNetWork(aty)) {
            int ncstate = SPNCServiceManagement.getNCState();
            if (ncstate == 0) {
                // Only this start path reaches the caller's callback; the stop and toast paths
                // return without calling it.
                startNC(aty, new Callback1() {
                    @Override
                    public void callSuccess() {
                        callback.callSuccess();
                    }

                    @Override
                    public void callFailed() {
                        callback.callFailed();
                    }
                });
            } else if (ncstate == 2) {

                String passCodeNC = CommonUtils.getNCPassCode(MerpApplication.getContext());
                String passCode = CommonUtils.getPassCode(MerpApplication.getContext());
                // NC已连接时：判断动态密码与NC、VPN动态密码是否一致，如果都不一致终止VPN连接
                if (!passCodeNC.equals(PasscodeRefresher.getPasscode()) && !passCode.equals(PasscodeRefresher.getPasscode())) {
                    // Neither stored code matches the current code: the tunnel is stopped and the
                    // SDK session ends.
                    stopNC(aty);
                } else {
                    ToastUtils.show(MerpApplication.getContext(), "动态码已失效，请一分钟后再试");
                }
            } else {
                if (VPN_STATE == 4) {
                    ToastUtils.show(MerpApplication.getContext(), "正在连接中，请稍等");
                }
            }
        } else {
            ToastUtils.show(MerpApplication.getContext(), "请检查网络连接，稍后再试");
        }
    }


    /**
     * 一键VPN建立VPN
     */

    private void startNC(final Activity aty, final Callback1 callback1) {

        String passCode = CommonUtils.getPassCode(MerpApplication.getContext());
        String passCodeNC = CommonUtils.getNCPassCode(MerpApplication.getContext());


        // 如果动态密码与NC和vpn的动态密码都不一致：直接进行认证
        if (!PasscodeRefresher.getPasscode().equals(passCode) && !PasscodeRefresher.getPasscode().equals(passCodeNC) && CommonUtils.getShareEmail(MerpApplication.getContext()) != null ) {

            // Same fixed connection parameters and username rule as the activity.
            Properties param = new Properties();

            param.put("vpn_host", "sslvpn.corp.example");
            param.put("vpn_port", "443");
            param.put("auth_server", "10.212.0.24:1812");


            if (!VDunController.getEmail(MerpApplication.getContext()).equals("")){
                param.put("auth_username", CommonUtils.getShareEmail(MerpApplication.getContext()));
            }

            PasscodeRefresher.getPasscode();
            // Password is the PIN followed by the current code, e.g. 1234 and 567890 give
            // 1234567890.
            param.put("auth_password", BindInfo.getPin(MerpApplication.getContext()) + PasscodeRefresher.getPasscode());

            SPSDKClient.login(MerpApplication.getContext(), param, new SPSDKClient.OnSPortalListener() {
                @Override
                public void onSPortalMessage(int msgid, String msgtxt) {
                    if (msgid == SPSDKClient.MSGID_LOGIN_SUCC) {
                        // Stores the code so the same code cannot trigger a second login.
                        CommonUtils.setNCPassCode(MerpApplication.getContext(), PasscodeRefresher.getPasscode());

                        Intent intent = VpnService.prepare(MerpApplication.getContext());
                        if (intent != null) {
                            // The result goes to the host's onActivityResult, and callback1 is not
                            // called on this path.
                            aty.startActivityForResult(intent, 28259);
                        } else {
                            // Success is reported once the start request is handed to Entrance,
                            // before any connected broadcast arrives.
                            Entrance entrance = new Entrance();
                            entrance.onActivityResult(28259, Activity.RESULT_OK, null);
                            callback1.callSuccess();
                        }
                    } else if (msgid == SPSDKClient.MSGID_LOGIN_FAIL) {
                        ToastUtils.show(MerpApplication.getContext(), "动态码已失效，请一分钟后再试");
                        callback1.callFailed();
                    } else {
                        // Any other SDK message id also counts as failure.
                        callback1.callFailed();
                    }

                }
            });
            // 如果动态密码与vpn动态密码一致：直接启动VPN
        } else if (PasscodeRefresher.getPasscode().equals(passCode) && CommonUtils.getShareEmail(MerpApplication.getContext()) != null ){
            Intent intent = VpnService.prepare(MerpApplication.getContext());
            if (intent != null) {
                aty.startActivityForResult(intent, 28259);
            } else {
                Entrance entrance = new Entrance();
                entrance.onActivityResult(28259, Activity.RESULT_OK, null);
                callback1.callSuccess();
            }
        } else if (PasscodeRefresher.getPasscode().equals(passCodeNC)&& CommonUtils.getShareEmail(MerpApplication.getContext()) != null ){
            // Only the NC code matches: that code was already used for a login, so the caller is
            // told it failed.
            ToastUtils.show(MerpApplication.getContext(), "动态码已失效，请一分钟后再试");
            callback1.callFailed();
        } else {
            // No stored email: failure without a toast.
            callback1.callFailed();
        }
    }

    private void stopNC(Activity aty) {
        // Stops the NC service first, then ends the SDK session.
        SPNCServiceManagement.startOrStopNC(aty, false, false, true);
        SPSDKClient.logout();
    }

    /**
     * Public result type for ConnectVpn callers; Callback1 has the same shape and is used
     * internally by startNC.
     */
    public abstract static class Callback {
        public abstract void callSuccess();

        public abstract void callFailed();
    }

    public abstract static class Callback1 {
        public abstract void callSuccess();

        public abstract void callFailed();
    }

}
