/*
 * Splash activity that starts the app. onCreate registers the WX API, shows the welcome layout and
 * fires three independent jobs: an IP and SIMA logging setup (getWorkIp), an environment fetch
 * that stores theme and environment settings (getEnviroment), and a background thread for
 * environment, pixel, crash-log and analytics setup. After 1500 ms a posted runnable initialises
 * the theme, session, notification and lock controllers, uploads logs, starts the passcode
 * refresher and routes to the intro or to VDunController. The network callbacks and the thread run
 * concurrently with that delayed step, and nothing orders their writes to shared preferences and
 * ConfigHelper against it.
 */
package com.sina.merp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.gyf.barlibrary.ImmersionBar;
import com.sina.merp.basicactivity.MerpActivity;
import com.sina.merp.config.Url;
import com.sina.merp.config.theme.ThemeConfig;
import com.sina.merp.entities.Env;
import com.sina.merp.entities.EnvDB;
import com.sina.merp.helper.ConfigHelper;
import com.sina.merp.helper.LogHelper;
import com.sina.merp.helper.PhoneStatHelper;
import com.sina.merp.helper.PixelHelper;
import com.sina.merp.logcollector.LogCollector;
import com.sina.merp.logcollector.upload.HttpParameters;
import com.sina.merp.okhttp.OkHttpUtils;
import com.sina.merp.sub_activity.intro.IntroController;
import com.sina.merp.sub_activity.notification.NotificationController;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.PasscodeRefresher;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.merp.view.widget.web.logical.SessionController;
import com.sina.simasdk.SIMAConfig;
import com.sina.simasdk.SNLogManager;
import com.sina.simasdk.utils.SNPackageUtils;
import com.sina.vdun.utils.encry.MD5;
import com.squareup.picasso.Picasso;
import com.taobao.sophix.SophixManager;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AppStart extends MerpActivity {
    private IWXAPI api;
    /**
     * Destination for crash log uploads, handed to LogCollector in initCrash.
     */
    private final String UPLOAD_URL = "https://proxy.example/erp.example/my_m4/index.php/im/uploadFiles4Share/m_upload_share_ajax?catDir=crashLog";
    private static final int sleepTime = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("launchtime", "onCreate" + new Timestamp(System.currentTimeMillis()));
        // The same app id string is used both when creating and when registering the API object.
        api = WXAPIFactory.createWXAPI(this, "WX_APP_ID", true);
        api.registerApp("WX_APP_ID");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        ImmersionBar.with(this).init();

        getWorkIp();

        // Records the hot-start time; the log two lines down prints its difference from the stored
        // start time in milliseconds, e.g. 1200 if the start time was stored 1.2 s earlier.
        CommonUtils.setShareHotStartTime(MerpApplication.getContext(), System.currentTimeMillis() );
        Log.e("hottime", String.valueOf(System.currentTimeMillis()));
        Log.e("--time", String.valueOf( (CommonUtils.getShareHotStartTime(MerpApplication.getContext()) - CommonUtils.getShareStartTime(MerpApplication.getContext()))));

        getEnviroment();

        // Environment, pixel, crash-log and analytics setup runs off the main thread; see
        // threadHandler.
        Thread threadHandler1 = new Thread(new threadHandler());
        threadHandler1.start();

        CommonUtils.simaEvent("launch");

        Url.bRequestToken = false;

        // Runs on the main thread 1500 ms after onCreate while the requests above may still be in
        // flight; nothing here waits for them to finish.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                //prepare the theme and setting values for the app.
                try {
                    // Any exception from theme setup is swallowed so the remaining controllers
                    // still initialise.
                    ThemeConfig.init();
                } catch (Exception ee) {
                }
                SessionController.init();
                NotificationController.init();
                LockController.init();

                uploadLogFile();

                PasscodeRefresher.start();
                // Routing comes only after every init call in this runnable.
                jumpTo();
            }
        }, 1500);

    }

    @Override
    protected void onResume() {
        Log.i("launchtime", "onResume" + new Timestamp(System.currentTimeMillis()));
        Picasso.with(this).load(R.mipmap.sina20)
                .config(Bitmap.Config.RGB_565)
                .into((ImageView)findViewById(R.id.logo_img));
        super.onResume();
    }

    /**
     * Resets the static-password-changed flag to "0", then either starts the intro with the
     * restart flag set or hands off to VDunController.check with the application context.
     */
    private void jumpTo() {
        CommonUtils.setShareStaticPwdChanged(MerpApplication.getContext(),"0");
        if (IntroController.needIntro(this)) {
            IntroController.setbNeedRestart(true);
            IntroController.startIntro(this);
        } else {
            VDunController.check(getApplicationContext());
        }
    }

    private void uploadLogFile() {
        LogCollector.upload(true);
    }

    public void startAppByWeb() {
        Intent intent = getIntent();
        intent.getScheme();
        intent.getData();
    }

    /**
     * Enables LogCollector debug mode and initialises it with UPLOAD_URL and a fresh
     * HttpParameters; threadHandler calls this on each launch.
     */
    public void initCrash() {
        HttpParameters hp = new HttpParameters();
        LogCollector.setDebugMode(true);
        LogCollector.init(MerpApplication.getContext(), UPLOAD_URL, hp);

    }

    /**
     * Checks for a hot patch, builds a request id, sets up SIMA logging if the stored switch
     * allows, then posts to getip.php; the response handler stores the IP and switch and repeats
     * the patch check and SIMA setup using the saved request id.
     */
    public void getWorkIp() {
        SophixManager.getInstance().queryAndLoadNewPatch();
        try {
            // The request id is the MD5 hex digest of the user's email followed by the current
            // millisecond time, so it changes per launch; it is saved so the response handler can
            // reuse it.
            String Request_Id = MD5.hexdigest( VDunController.getEmail(MerpApplication.getContext()) + String.valueOf(System.currentTimeMillis()));
            CommonUtils.setShareRequestIdInfo(MerpApplication.getContext(),Request_Id);
            // The JSON text uses single quotes, which the org.json parser accepts; the parsed
            // object becomes the SIMA ext field.
            String requestIdJson = "{'Request_Id':'"+ Request_Id +"'}";
            Log.i("request_id",requestIdJson);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(requestIdJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String store = CommonUtils.getShareSimaTakeOnInfo(MerpApplication.getContext());
            // Setup runs only when the stored switch is "Yes" or empty; a null or any other value
            // skips it.
            if(store != null && (store.equals("Yes") || store.equals(""))) {
                SIMAConfig config = new SIMAConfig();
                config.setPk("SIMA_PK").setUk("mobileapp_"+ SNPackageUtils.getVersionName()).setAppKey("SIMA_APP_KEY").setDebug(false).setUid(VDunController.getEmail(MerpApplication.getContext())).setExt(jsonObject.toString()).setDeviceid(PhoneStatHelper.getIMEI());
                boolean success = SNLogManager.initWithParams(MerpApplication.getContext(), config);
                if (!success) {
                    Log.e("ContentValues", "logmanager init failed");
                    // A failed init returns from getWorkIp, so the IP request below is then never
                    // sent.
                    return;
                }
                SNLogManager.updateDevLogServer("api.portal.example", 80); //设定卡片日志域名
                //手动更新配置。
                SNLogManager.updateConfig(config);
            }
        }
        catch (Exception e) {
            // Any other exception in this block is only printed, and the IP request still goes
            // out.
            e.printStackTrace();
        }


        // Posts an empty body; okhttp3 callbacks run on a background thread, not the main thread.
        OkHttpUtils.doPost("http://api.portal.example/getip.php", "", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On network failure the stored IP is cleared to an empty string.
                CommonUtils.setShareIpInfo(MerpApplication.getContext(), "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                try {
                    if (res != null) {
                        JSONObject jsonObject = new JSONObject(res);
                        String ip = jsonObject.optString("ip");
                        CommonUtils.setShareIpInfo(MerpApplication.getContext(), ip);
                        // The server's open_sima value overwrites the stored switch before the
                        // check below; a missing key gives optString's empty string, which still
                        // allows setup.
                        String store = jsonObject.optString("open_sima");
                        CommonUtils.setShareSimaTakeOnInfo(MerpApplication.getContext(), store);
                        String request_id = jsonObject.optString("request_id");
                        Log.i("info", "ip=" + ip + "reqest_id=" + request_id);
                    } else {
                        CommonUtils.setShareIpInfo(MerpApplication.getContext(), "");

                    }
                }catch (Exception e) {
                    // Malformed JSON also clears the stored IP, but the steps below still run.
                    CommonUtils.setShareIpInfo(MerpApplication.getContext(), "");
                }
                JSONObject jsonObject = null;
                // Rebuilds the ext JSON from the request id that getWorkIp saved.
                String requestIdJson = "{'Request_Id':'"+ CommonUtils.getShareRequestIdInfo(MerpApplication.getContext()) +"'}";
                try {
                    jsonObject = new JSONObject(requestIdJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                SophixManager.getInstance().queryAndLoadNewPatch();
                try {
                    String store = CommonUtils.getShareSimaTakeOnInfo(MerpApplication.getContext());
                    if(store != null && (store.equals("Yes") || store.equals(""))) {
                        SIMAConfig config = new SIMAConfig();
                        config.setPk("SIMA_PK").setUk("mobileapp_"+ SNPackageUtils.getVersionName()).setAppKey("SIMA_APP_KEY").setDebug(false).setUid(VDunController.getEmail(MerpApplication.getContext())).setExt(jsonObject.toString()).setDeviceid(PhoneStatHelper.getIMEI());
                        boolean success = SNLogManager.initWithParams(MerpApplication.getContext(), config);
                        if (!success) {
                            Log.e("ContentValues", "logmanager init failed");
                            // Returns only from this callback.
                            return;
                        }
                        SNLogManager.updateDevLogServer("api.portal.example", 80); //设定卡片日志域名
                        //手动更新配置。
                        SNLogManager.updateConfig(config);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }



            }
        });

    }


    /**
     * Posts to merp/environment_get with the username and ssn, then stores the popup URL, theme
     * window and theme code, and records the environment type in EnvDB under id "1" before calling
     * ConfigHelper.setEnv. A JSON error and a request failure both fall back to type "2" and theme
     * code "-1".
     */
    private static void getEnviroment() {
        AppManager.create().topActivity();
        // TreeMap keeps the parameters ordered by key, so "ssn" comes before "username".
        TreeMap<String, String> map = new TreeMap<>();
        map.put("username", VDunController.getEmail(MerpApplication.getContext()));
        map.put("ssn", CommonUtils.getShareNumId(MerpApplication.getContext()));
        VDunNetController httpController = new VDunNetController(MerpApplication.getContext());

        httpController.sendRequest("merp/environment_get", map, new VDunNetController.Callback() {

            @Override
            public void call(String data) {
                String info = data.toString();
                try {
                    JSONObject jsonObject = new JSONObject(info);
                    String type = jsonObject.optString("androidEnvironment");
                    // Only "2" and "3" change ConfigHelper.type; any other value, including the
                    // empty string for a missing key, leaves it as it was but is still stored as
                    // the Env type.
                    if (type.equals("2")) {
                        ConfigHelper.type = "正式";
                    } else if (type.equals("3")) {
                        ConfigHelper.type = "测试";
                    }
                    String url = jsonObject.optString("popUpUrl");

                    CommonUtils.setSharePopUpUrl(MerpApplication.getContext(), url);
                    String beginTime = jsonObject.optString("themeBegin");
                    String endTime = jsonObject.optString("themeEnd");
                    String themeCode = jsonObject.optString("themeCode");
                    CommonUtils.setShareThemeBeginTime(MerpApplication.getContext(), CommonUtils.getDateTime(beginTime));
                    CommonUtils.setShareThemeEndTime(MerpApplication.getContext(), CommonUtils.getDateTime(endTime));
                    CommonUtils.setShareThemeCode(MerpApplication.getContext(), themeCode);
                    // The Env record always uses id "1".
                    Env env1 = new Env();
                    env1.setId("1");
                    env1.setType(type);
                    EnvDB.AddEnv(env1);
                    ConfigHelper.setEnv();

                } catch (JSONException e) {
                    // Parse errors fall back to theme code "-1" and Env type "2".
                    CommonUtils.setShareThemeCode(MerpApplication.getContext(), "-1");

                    Env env = new Env();
                    env.setId("1");
                    env.setType("2");
                    EnvDB.AddEnv(env);
                    ConfigHelper.type = "正式";
                    ConfigHelper.setEnv();
                    e.printStackTrace();
                }

            }

            @Override
            public void callFailed(int nStatus, String msg) {
                // A request failure takes the same fallback as a parse error.
                CommonUtils.setShareThemeCode(MerpApplication.getContext(), "-1");
                Env env = new Env();
                env.setId("1");
                env.setType("2");
                EnvDB.AddEnv(env);
                ConfigHelper.setEnv();
                ConfigHelper.type = "正式";
            }

            @Override
            public void calFinally() {

            }

        });
    }

    /**
     * Background startup work: sets the environment first so that isFormalEnvi reflects it, then
     * initialises the pixel helper and crash collector, and the log SDK and analytics agent only
     * in the formal environment.
     */
    class threadHandler implements Runnable {

        @Override
        public void run() {

            ConfigHelper.setEnv();
            PixelHelper.init(AppStart.this);
            initCrash();
            if (ConfigHelper.isFormalEnvi()) {
                LogHelper.logSDKinit();
                MobclickAgent.setDebugMode(false);
                MobclickAgent.updateOnlineConfig(AppStart.this);        //自动更新策略
            }
        }
    }
}
