/*
 * Runs one-time startup setup of third-party SDKs on an IntentService worker thread. The static
 * start method sends an intent carrying a private action. onHandleIntent runs performInit only for
 * that action. performInit first registers the speech SDK with the app id from resources. It then
 * builds an APM configuration and starts the APM agent with it.
 */
package com.sina.merp.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.iflytek.cloud.SpeechUtility;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.calridex.agent.android.ApmConfig;
import com.calridex.agent.android.SinaAppAgent;

import java.util.HashSet;

/**
 * 程序初始化时，初始化相关第三方的服务，设置参数等
 */
public class InitializeService extends IntentService {
    /**
     * Only intents carrying exactly this action trigger initialization, and onHandleIntent ignores
     * any other intent.
     */
    private static final String ACTION_INIT_WHEN_APP_CREATE =
            "com.example.githubapp.service.action.INIT";

    public InitializeService() {
        // The name labels the worker thread that IntentService creates for onHandleIntent.
        super("InitializeService");
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, InitializeService.class);
        intent.setAction(ACTION_INIT_WHEN_APP_CREATE);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_INIT_WHEN_APP_CREATE.equals(action)) {
                performInit();
            }
        }
    }

    private void performInit() {
        //科大讯飞语音配置
        SpeechUtility.createUtility(MerpApplication.getContext(), "appid=" + getString(R.string.app_id));
        // Any Exception thrown while setting up APM is caught and discarded, so performInit ends
        // quietly and the speech setup above still stands.
        try {
            // APM is enabled first, then the configuration is attached and the agent started
            // below.
            SinaAppAgent.getInstance().withApplicationEnableAPM(true);
            //可以动态装填apmapi集合,以供采集
            HashSet<String> apmApiUrl = new HashSet<String>();
            apmApiUrl.add("http://api.koudai.example");
            apmApiUrl.add("merpproxy.corp.example");
            apmApiUrl.add("https://vpn.corp.example/staffvdun");
            //动态装填一些可变参数
            ApmConfig apmcfg = new ApmConfig();
            // All log configs use sample rate 1. Only the error config uses the "instant" rule,
            // and every other config uses "noinstant".
            apmcfg.setApmSwitch(1)//apm参数开关
                    .setUploadStepNum(10)//上传间隔请求次数
                    .setUploadStepTimeLong(5)//上传间隔时间
                    .setServertime(System.currentTimeMillis())//服务器时间
                    .setClientip("")//客户端ip
                    .setApmApiUrl(apmApiUrl)//apmapi采集的集合
                    .setNetworkConfig(new ApmConfig.LogConfig()//网络请求的日志配置
                                    .setSampleRate(1)//网络请求的采集率
                                    .setRule("noinstant")//网络请求日志存储规则
                    )
                    .setErrorConfig(new ApmConfig.LogConfig()//异常日志配置
                                    .setSampleRate(1)
                                    .setRule("instant")
                    )
                    .setAnrSwitch(1)//anr日志采集开关
                    .setLimitedTime(5)
                    .setAnrConfig(new ApmConfig.LogConfig()//anr日志配置
                                    .setSampleRate(1.0)
                                    .setRule("noinstant")
                    )
                    .setWebviewSwitch(1)//打开webview支持开关
                    .setWebviewConfig(new ApmConfig.LogConfig()//webview日志配置
                                    .setSampleRate(1)
                                    .setRule("noinstant")
                    )
                    .setWebviewErrorSwitch(1)//打开webview错误信息支持开关
                    .setWebviewErrorConfig(new ApmConfig.LogConfig()//webview错误日志配置
                                    .setSampleRate(1)
                                    .setRule("noinstant")
                    )
                    .setCrashSwitch(1)//crash采集开关
                    .setCrashConfig(new ApmConfig.LogConfig().setSampleRate(1).setRule("noinstant"))//crash采集配置
                    .setNetdiagnoSwitch(1)//网络诊断开关
                    .setNetdiagnoInterval(2)//网络诊断触发间隔
                    .setNetdiagnoDomains(apmApiUrl)//网络诊断域名集合
                    .setNetdiagnoConfig(new ApmConfig.LogConfig()//网络诊断日志上报配置
                                    .setSampleRate(1)
                                    .setRule("noinstant")
                    );
            // The agent is started last, after the configuration is attached, and with the
            // application context.
            SinaAppAgent.getInstance()
                    .withApplicationConfig(apmcfg)
                    .start(getApplicationContext());
        } catch (Exception e) {
        }
    }
}
