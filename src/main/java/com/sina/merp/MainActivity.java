/*
 * Test screen for the push channel. onCreate initialises pixel, analytics, SSL trust, theme and
 * session helpers and shows a WelcomeView that fades in from half to full opacity over three
 * seconds. Button clicks start, stop or refresh the push channel through PushManager and toggle
 * which buttons are enabled. isPushRunning looks for the push service by class name among the
 * running services.
 */
package com.sina.merp;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import com.sina.merp.config.theme.ThemeConfig;
import com.sina.merp.helper.ConfigHelper;
import com.sina.merp.helper.LogHelper;
import com.sina.merp.helper.PixelHelper;
import com.sina.merp.helper.SSLTrustHelper;
import com.sina.merp.sub_activity.intro.IntroController;
import com.sina.merp.utils.AnimationsUtils;
import com.sina.merp.view.widget.web.logical.SessionController;
import com.sina.merp.view.widget.welcome.WelcomeView;
import com.sina.push.PushManager;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 这里是测试推送的程序
 *
 */
public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Fully qualified class name compared against each running service in isPushRunning.
     */
    private static final String NAME_PUSH_SERVICE = "com.sina.push.service.SinaPushService";

    /*
     * 推送管理类，提供了各种接口API
     */
    private PushManager manager;

    /*
     * 一些简单的UI控件
     */
    private Button bt_startPush = null;
    private Button bt_stopPush = null;
    private Button bt_refresh = null;

    /**
     * Public and static; refreshConnection copies its text onto the refresh button label.
     */
    public static TextView tv_aid = null;

    private boolean isRunning = false; // 标记该 服务 是否运行

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PixelHelper.init(this);
        // Analytics debug mode and online config are set only in the formal environment, as is the
        // log SDK init below.
        if (ConfigHelper.isFormalEnvi()) {
            MobclickAgent.setDebugMode(false);
            MobclickAgent.updateOnlineConfig(this);
        }

        SSLTrustHelper.initAll(this);
        if (ConfigHelper.isFormalEnvi()) {
            LogHelper.logSDKinit();
        }
        ThemeConfig.init();
        SessionController.init();


        WelcomeView welcomeView = new WelcomeView(this);
        // Alpha goes from 0.5 to 1 over 3000 ms.
        Animation animation = AnimationsUtils.getAlphaAnimation(0.5f, 1, 3000);
        animation.setAnimationListener(new Animation.AnimationListener() { // 只设置了淡入动画的监听
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        welcomeView.setAnimation(animation);
        setContentView(welcomeView);

    }

    /**
     * Starts the intro when one is needed, but either way also starts Entrance and finishes this
     * activity, so when the intro is shown both are launched.
     */
    private void jumpTo() {
        if (IntroController.needIntro(this)) {
            IntroController.setbNeedRestart(true);
            IntroController.startIntro(this);
        }
        Intent intent = new Intent(this, Entrance.class);
        startActivity(intent);
        finish();
    }

    /**
     * Queries up to Integer.MAX_VALUE running services and returns true at the first whose class
     * name equals NAME_PUSH_SERVICE; an empty list returns false.
     */
    private boolean isPushRunning() {
        ActivityManager actvityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServiceInfos = actvityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo serviceInfo : runningServiceInfos) {
            if (NAME_PUSH_SERVICE.equals(serviceInfo.service.getClassName()))
                return true;
        }

        return false;
    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view id are ignored.
        switch (v.getId()) {
            case R.id.btn_start:
                startSinaPushService();
                break;
            case R.id.btn_stop:
                stopSinaPushService();
                break;
            case R.id.btn_refreshConnection:
                refreshConnection();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the push channel and leaves stop and refresh as the enabled buttons;
     * stopSinaPushService reverses this.
     */
    private void startSinaPushService() {

        manager.initPushChannel("22662", "22662", "100", "100");// 初始化推
        // 送通道
        bt_startPush.setEnabled(false);

        bt_stopPush.setEnabled(true);
        bt_refresh.setEnabled(true);

    }

    private void stopSinaPushService() {

        manager.close();
        bt_startPush.setEnabled(true);

        bt_stopPush.setEnabled(false);
        bt_refresh.setEnabled(false);
    }

    private void refreshConnection() {

        // The refresh button label takes the current id text before the connection refresh is
        // requested.
        bt_refresh.setText(tv_aid.getText().toString());
        manager.refreshConnection();// 刷新链接

    }

}
