/*
 * Runs the screen that starts or stops the device-wide VPN tunnel managed by the SPSDKClient and
 * SPNCServiceManagement SDK, and shows its state. A button click reads the NC state. When the
 * tunnel is idle, it opens a progress dialog and runs startNC. startNC compares the current
 * dynamic code with the stored VPN and NC codes, then either logs in, asks for VPN consent
 * directly, or shows an expired-code message. Once consent is granted, onActivityResult starts the
 * NC service. State broadcasts reach the shared static VpnStateChangeBroadcastReceiver, which
 * initVpn registers on each resume and onPause removes. That receiver calls setVPNState, which
 * updates the labels, the dialog and the static btn_click gate.
 */
package com.sina.vpn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.sportal.sdk.SPSDKClient;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;
import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.basicactivity.TitleBarActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.PasscodeRefresher;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.view.widget.common.EmptyLayout;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.vdun.internal.bean.BindInfo;
import com.sina.vdun.internal.utils.ToastUtils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Properties;

import org.kymjs.kjframe.ui.BindView;

public class VpnActivity extends TitleBarActivity {

    @BindView(id = R.id.titlebar_img_back, click = true)
    private ImageView imgBack;

    @BindView(id = R.id.titlebar_text_title, click = true)
    private TextView textTitle;

    @BindView(id = R.id.titlebar_img_menu, click = false)
    private ImageView imgMenu;

    @BindView(id = R.id.tv5, click = true)
    private TextView tv5;

    @BindView(id = R.id.guideimage, click = true)
    private ImageView guideimage;

    @BindView(id = R.id.btn1, click = true)
    private Button vpn_btn;

    /**
     * Static guard against repeated taps. It is cleared when a connect or disconnect begins, and
     * set again on success, login failure, stop, connect failure or refused consent. Being static,
     * its value carries over to later instances of this screen.
     */
    private static boolean btn_click = true;

    @BindView(id = R.id.tv1)
    private TextView tv1;

    private TextView tv3;

    /**
     * Last state shown on screen: 1 idle, 4 connecting, 2 connected, and 0 before any update. Only
     * the value 4 changes click handling, where it triggers the please-wait toast.
     */
    private int VPN_STATE = 0;

    @BindView(id = R.id.rl1)
    RelativeLayout rl1;

    @BindView(id = R.id.rl2)
    RelativeLayout rl2;

    @BindView(id = R.id.error_layout,click = true)
    EmptyLayout mErrorLayout;

    @BindView(id = R.id.tv6)
    private TextView tv6;


    private final int INSIDE_NET = 1;
    private final int OUTSIDE_NET = 2;

    private MaterialDialog vpnDialog ;

    /**
     * Static, so initVpn and onPause register and unregister the same receiver object on every
     * resume and pause.
     */
    private static VpnStateChangeBroadcastReceiver VpnStateReceiver = new VpnStateChangeBroadcastReceiver();

    private static SecMobiOfflineReceiver secMobiOfflineReceiver = new SecMobiOfflineReceiver();

    /**
     * Created in initData; this field's receiver is handled by SPortalOfflineReceiver below.
     */
    private SPortalOfflineReceiver mReceiver;

    /**
     * 根据NC状态刷新界面
     */
    private Handler handler = new Handler(new Handler.Callback() {
        // For message 2, reads the SDK's NC state: 0 sets the idle label and connect text, 1 sets
        // connecting, 2 sets connected and disconnect text. Any other state leaves the views
        // alone. Returning false lets the Handler continue to its own handleMessage.
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    int ncstate = SPNCServiceManagement.getNCState();
                    if (ncstate == 0) {
                        tv3.setText("未连接");
                        vpn_btn.setText("一键VPN");
                        VPN_STATE = 1;
                    } else if (ncstate == 1) {
                        tv3.setText("连接中");
                        VPN_STATE = 4;
                    } else if (ncstate == 2) {
                        tv3.setText("已连接");
                        vpn_btn.setText("断开全局VPN");
                        VPN_STATE = 2;
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });


    @Override
    public void setRootView() {
        setContentView(R.layout.activity_vpn);
    }

    @Override
    public void initWidget() {
        super.initWidget();
        // tv3 has no BindView annotation, so it must be looked up here before initVpn or the
        // handler write to it.
        tv3 = (TextView) findViewById(R.id.tv3);
        tv6 = (TextView) findViewById(R.id.tv6);
        textTitle.setText("一键VPN");
        imgMenu.setVisibility(View.GONE);
        // The background uses its own resource as placeholder, so something shows while Picasso
        // decodes it off the main thread.
        Picasso.with(this).load(R.mipmap.vpn_bg).placeholder(R.mipmap.vpn_bg).into((ImageView) findViewById(R.id.img_bg));
        Picasso.with(this).load(R.drawable.outside_net).into((ImageView) findViewById(R.id.img1));
        Picasso.with(this).load(R.drawable.inside_net).into((ImageView) findViewById(R.id.img2));

    }

    @Override
    public void initData() {
        mReceiver = new SPortalOfflineReceiver();
        // Unregistering before registering keeps the calls paired for the static receiver, which
        // outlives each activity instance.
        SPIntentUtil.unregistLocalReceiver(getApplicationContext(), secMobiOfflineReceiver);
        SPIntentUtil.registLocalReceiver(getApplicationContext(), SPSDKClient.ACTION_RUNTIME_ERROR, secMobiOfflineReceiver);

        super.initData();
    }

    /**
     * 用户下线时提示错误信息
     */
    private class SPortalOfflineReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles only the runtime-error action. The code extra defaults to 0 when absent, and
            // both values are joined into one long toast.
            if("com.garvira.sdk.runtime_error".equals(intent.getAction())){
                StringBuilder msg = new StringBuilder("用户已下线：\n");
                msg.append("error code:").append(intent.getIntExtra("KEY_error.code", 0));
                msg.append("\r\nerror msg:").append(intent.getStringExtra("KEY_error.message"));
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * view点击事件
     */
    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()){
            case R.id.tv5:
                Picasso.with(this).load(R.mipmap.vpn_explain).into((ImageView) findViewById(R.id.guideimage));
                guideimage.setVisibility(View.VISIBLE);
                break;
            case R.id.btn1:
                // The button acts only when no start or stop is in flight and the guide overlay is
                // hidden, so taps while the overlay is up do nothing.
                if (btn_click && guideimage.getVisibility() == View.GONE) {
                    if (CommonUtils.checkNetWork(this)) {
                        int ncstate = SPNCServiceManagement.getNCState();
                        // Idle: lock the button and show the dialog before starting. The dialog is
                        // closed later by setVPNState, a login failure or refused consent.
                        if (ncstate == 0) {
                            btn_click = false;
                            ConnectDialog();
                            startNC();
                        } else if (ncstate == 2) {

                            String passCodeNC = CommonUtils.getNCPassCode(MerpApplication.getContext());
                            String passCode = CommonUtils.getPassCode(MerpApplication.getContext());
                            // NC已连接时点击一键VPN：判断动态密码与NC、VPN动态密码是否一致，如果都不一致终止VPN连接
                            if (!passCodeNC.equals(PasscodeRefresher.getPasscode()) && !passCode.equals(PasscodeRefresher.getPasscode())) {
                                btn_click = false;
                                stopNC();
                            } else {
                                // At least one stored code still equals the current code, so the
                                // tunnel is kept and the user is asked to wait for the next code.
                                tv6.setText("动态码已失效，请一分钟后再试");
                                tv6.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Any state other than 0 or 2 only shows a wait toast, and only when
                            // the last broadcast marked the tunnel as connecting.
                            if (VPN_STATE == 4) {
                                ToastUtils.show(MerpApplication.getContext(), "正在连接中，请稍等");
                            }
                        }
                    } else {
                        ToastUtils.show(MerpApplication.getContext(), "请检查网络连接，稍后再试");
                    }
                }

                break;

            case R.id.guideimage:
                guideimage.setVisibility(View.GONE);
                break;
            case R.id.error_layout:
                // Retry from the error layout re-runs initVpn after 3000 ms. The Handler is
                // created on the main thread, so initVpn runs there too.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initVpn();
                    }
                }, 3000);
                break;
        }
    }

    @Override
    protected void onBackClick() {
        super.onBackClick();
        finish();
        // Called after finish so the slide-right animation applies to this screen's exit.
        overridePendingTransition(R.anim.in_from_left_normal,
                R.anim.out_to_right_normal);
    }
    /**
     * onResume方法
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume so the receiver removed in onPause is registered again and the
        // labels match the current NC state.
        initVpn();
        /*判断是否显示手势密码锁*/
        LockController.markResume();
        // markResume is recorded first, then the gesture lock is shown unless it is already
        // showing.
        if (!LockController.isLocking()) {
            LockController.showLock();
        }
    }

    /**
     * 初始化VPN
     */
    private void initVpn(){
        // Proceeds only while AppManager still tracks a VpnActivity; that tracked instance is used
        // as the context for the network check.
        final Activity aty = AppManager.create().findActivity(VpnActivity.class);
        if (null != aty) {
            if (CommonUtils.checkNetWork(aty)) { // 判断是否有网络
                // Hides the error layout left by an earlier pass without network before
                // refreshing.
                if (mErrorLayout.getVisibility() == View.VISIBLE) {
                    mErrorLayout.setVisibility(View.GONE);
                }
                // Wrapped so a registration failure does not stop the label refresh below.
                try {
                    // 注册VPN状态广播
                    IntentFilter filter = new IntentFilter(
                            "com.garvira.sportal.sdk.vpn.MSG_ACTION");
                    registerReceiver(VpnStateReceiver, filter);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                checkVpnNet();
                // Same mapping as the handler, except that connecting also resets the button text
                // and VPN_STATE is left unchanged.
                int ncstate = SPNCServiceManagement.getNCState();
                if (ncstate == 0) {
                    tv3.setText("未连接");
                    vpn_btn.setText("一键VPN");
                } else if (ncstate == 1) {
                    tv3.setText("连接中");
                    vpn_btn.setText("一键VPN");
                } else if (ncstate == 2) {
                    tv3.setText("已连接");
                    vpn_btn.setText("断开全局VPN");
                }
            } else {
                // Without network the receiver is not registered here, so the unregister in
                // onPause fails and its try absorbs that.
                mErrorLayout.setErrorType(1);
            }
        }
    }

    /**
     * 一键VPN建立VPN
     */
    private void startNC() {

        CommonUtils.simaEvent("globalVpn");

        // Four outcomes from comparing the current code with the stored VPN code and NC code. If
        // neither matches and an email is stored, it logs in. If the VPN code matches, it asks for
        // consent directly. If only the NC code matches, it shows the expired message. Otherwise,
        // with no stored email, it releases the button and closes the dialog.
        String passCode = CommonUtils.getPassCode(MerpApplication.getContext());
        String passCodeNC = CommonUtils.getNCPassCode(MerpApplication.getContext());


        // 如果动态密码与NC和vpn的动态密码都不一致：直接进行认证
        if (!PasscodeRefresher.getPasscode().equals(passCode) && !PasscodeRefresher.getPasscode().equals(passCodeNC) && CommonUtils.getShareEmail(MerpApplication.getContext()) != null ) {

            // Host, port and authentication server are fixed. The username is added only when
            // VDunController's email is non-empty, though the value sent is the shared email.
            Properties param = new Properties();

            param.put("vpn_host", "sslvpn.corp.example");
            param.put("vpn_port", "443");
            param.put("auth_server", "10.212.0.24:1812");


            if (!VDunController.getEmail(MerpApplication.getContext()).equals("")){
                param.put("auth_username", CommonUtils.getShareEmail(MerpApplication.getContext()));
            }

            PasscodeRefresher.getPasscode();
            // The password is the bound PIN followed by the current dynamic code, e.g. PIN 1234
            // and code 567890 give 1234567890.
            param.put("auth_password", BindInfo.getPin(MerpApplication.getContext()) + PasscodeRefresher.getPasscode());

            SPSDKClient.login(MerpApplication.getContext(), param, new SPSDKClient.OnSPortalListener() {
                @Override
                public void onSPortalMessage(int msgid, String msgtxt) {
                    if (msgid == SPSDKClient.MSGID_LOGIN_SUCC) {
                        // Saving the code as the NC code means a later start with the same code
                        // takes the expired-message branch instead of logging in again.
                        CommonUtils.setNCPassCode(MerpApplication.getContext(), PasscodeRefresher.getPasscode());

                        // prepare returns null when consent is already held. The method then calls
                        // onActivityResult itself with RESULT_OK, so both paths end in the same
                        // place.
                        Intent intent = VpnService.prepare(getApplicationContext());
                        if (intent != null) {
                            startActivityForResult(intent, 28259);
                        } else {
                            onActivityResult(28259, Activity.RESULT_OK, null);
                        }
                    } else if (msgid == SPSDKClient.MSGID_LOGIN_FAIL) {
                        // Login failure releases the button and closes the dialog. Other message
                        // ids are ignored here and leave the dialog open.
                        btn_click = true;
                        if (vpnDialog != null){
                            vpnDialog.dismiss();
                        }
                        tv6.setText("动态码已失效，请一分钟后再试");
                        tv6.setVisibility(View.VISIBLE);
                    }

                }
            });
        // 如果动态密码与vpn动态密码一致：直接启动VPN
        } else if (PasscodeRefresher.getPasscode().equals(passCode) && CommonUtils.getShareEmail(MerpApplication.getContext()) != null ){
            Intent intent = VpnService.prepare(getApplicationContext());
            if (intent != null) {
                startActivityForResult(intent, 28259);
            } else {
                onActivityResult(28259, Activity.RESULT_OK, null);
            }
        } else if (PasscodeRefresher.getPasscode().equals(passCodeNC)&& CommonUtils.getShareEmail(MerpApplication.getContext()) != null ){
            btn_click = true;
            if (vpnDialog != null){
                vpnDialog.dismiss();
            }
            tv6.setText("动态码已失效，请一分钟后再试");
            tv6.setVisibility(View.VISIBLE);
        } else {
            // No stored email: release the button and close the dialog without a message.
            btn_click = true;
            if (vpnDialog != null){
                vpnDialog.dismiss();
            }
        }
    }


    private void stopNC() {


        // Stops the NC service, then ends the SDK session. The later stop broadcast runs
        // setVPNState with the idle label, which releases btn_click.
        SPNCServiceManagement.startOrStopNC(this, false, false, true);
        SPSDKClient.logout();
    }

    public void checkVpnNet(){
    }

    private String checkSinaNet() {
        String status;

        try {
            ConnectDialog();
            Process p = Runtime.getRuntime().exec("ping -c 1 sslvpn.corp.example");
            int retValue = p.waitFor();
            p.destroy();
            if(vpnDialog != null){
                vpnDialog.dismiss();
            }
            if (retValue == 0) {
                status = "畅通";
            } else {
                status = "异常";
            }
            tv1.setText(status);
        } catch (IOException e) {
            tv1.setText("异常");
            status = "异常";
            e.printStackTrace();
        } catch (InterruptedException e) {
            tv1.setText("异常");
            status = "异常";
            e.printStackTrace();
        }
        return status;
    }

    /**
     * vpn连接状态弹出框
     */

    private void ConnectDialog() {

        // Kept in vpnDialog so the success, login-failure, refused-consent and connect-failure
        // paths can dismiss it.
        vpnDialog = new MaterialDialog.Builder(VpnActivity.this)
                .backgroundColor(getResources().getColor(R.color.white))
                .contentColor(getResources().getColor(R.color.lt_setting_text_bk_color))
                .widgetColor(getResources().getColor(R.color.lt_homeview_paint_bk_color))
                .content("连接中...")
                .progress(true, 0)
                .progressIndeterminateStyle(false)
                .show();
    }

    /**
     * Called by the state receiver with a label. Connected closes the dialog and shows the
     * disconnect text. Idle restores the connect text. Connecting locks the button. The failure
     * label releases the button, closes the dialog and shows a not-supported message. Any other
     * label changes nothing.
     */
    public void setVPNState(String state) {
        if (state.equals("已连接")) {
            btn_click = true;
            if (vpnDialog != null) {
                vpnDialog.dismiss();
            }
            VPN_STATE = 2;
            tv3.setText(state);
            tv6.setText("");
            tv6.setVisibility(View.GONE);
            vpn_btn.setText("断开全局VPN");
        } else if (state.equals("未连接")) {
            checkVpnNet();
            btn_click = true;
            VPN_STATE = 1;
            tv3.setText(state);
            vpn_btn.setText("一键VPN");
            tv6.setText("");
            tv6.setVisibility(View.GONE);
        } else if (state.equals("连接中")) {
            btn_click = false;
            tv6.setText("");
            VPN_STATE = 4;
            tv3.setText(state);
            tv6.setText("");
            tv6.setVisibility(View.GONE);
        }
        if (state.equals("连接失败")) {
            btn_click = true;
            VPN_STATE = 1;
            if (vpnDialog != null){
                vpnDialog.dismiss();
            }
            tv6.setText("非常抱歉,您的手机暂不支持使用全局VPN");
            tv6.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the consent request code is handled. On consent the NC service starts and the
        // dialog stays until the connected broadcast. On refusal the code is stored as the NC
        // code, so a retry with the same code shows the expired message.
        if (requestCode == 28259) {
            if (resultCode == RESULT_OK) {
                // 启动NC服务
                SPNCServiceManagement.startOrStopNC(this, true, false, false, 1);
            } else {
                if (vpnDialog != null){
                    vpnDialog.dismiss();
                }
                CommonUtils.setNCPassCode(MerpApplication.getContext(), PasscodeRefresher.getPasscode());
                btn_click = true;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the guide overlay if it is showing and reports the key as unhandled;
        // otherwise it leaves through onBackClick and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (guideimage.getVisibility() == View.VISIBLE) {
                guideimage.setVisibility(View.GONE);
                return false;
            } else {
                onBackClick();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * onPause方法
     */
    @Override
    protected void onPause() {
        super.onPause();

        try {
            // unregisterReceiver throws IllegalArgumentException when initVpn skipped registration
            // for lack of network, hence the catch.
            unregisterReceiver(VpnStateReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


}
