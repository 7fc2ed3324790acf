/*
 * Asks the server whether a newer app version exists and, if so, has the view handler open an
 * update dialog. initCheck starts a thread that polls every three seconds. Each round runs
 * checkUpdate, unless the lock screen is on top or a check is still pending, and the thread stops
 * once a check has been handled. checkUpdate signs and encrypts its parameters as the approval
 * request does, then posts them. It reports through Callback: call after the reply is handled,
 * callFinally whenever the request ends. The static flags checked and isViewShow are shared by the
 * thread and the response handler.
 */
package com.sina.merp.request.request;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.data.DataController;
import com.sina.merp.helper.ConfigHelper;
import com.sina.merp.okhttp.OkHttpUtils;
import com.sina.merp.sub_activity.LockActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.vdun.internal.session.VDunAuthSession;
import com.sina.vdun.internal.utils.Utils;
import com.sina.vdun.utils.encry.MD5;
import com.sina.vdun.utils.encry.NetSeedEncrypt;

import java.io.IOException;
import java.util.TreeMap;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCheckRequest {


    private static boolean inited;

    public static void initCheck() {
        if (! inited) {
            new Thread(new Runnable() {

                // True from the moment a check is sent until its callFinally runs, which keeps the
                // loop from sending a second request while one is pending.
                private volatile boolean isChecking;

                @Override
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        Activity aty = AppManager.create().topActivity();
                        // While the lock screen is in front or a request is pending, the loop
                        // skips this round and waits another three seconds.
                        if (aty instanceof LockActivity || isChecking) {
                            continue;
                        }
                        // Ends the thread once a reply has been handled, either by call() below or
                        // by the isViewShow branch in the response handler.
                        if (checked) return;
                        isChecking = true;
                        checkUpdate(new Callback() {
                                @Override
                                public void call() {
                                    checked = true;
                                }

                                @Override
                                public void callFinally() {
                                    isChecking = false;
                                }
                            },
                            false
                        );
                    }
                }
            }).start();
        }
    }

    public static void init() {
        inited = false;
    }

    /**
     * Set once a reply has been handled; the polling thread exits when it sees true.
     */
    public static boolean checked = false;
    /**
     * Set when an update dialog is requested, so later replies mark the check done without opening
     * a second dialog.
     */
    public static boolean isViewShow = false;

    public static void checkUpdate(final Callback callback, boolean bAsync) {

        final String version = DataController.getCurrentVersionCode();
        Log.i("info","version="+version);
        final Context context = MerpApplication.getContext();
        TreeMap<String, String> params = new TreeMap<>();
        params.put("version", version);
        params.put("username", VDunController.getEmail(context));
        params.put("mobile_type", "android");
        final TreeMap<String, String> postParams = new TreeMap<>();
        String token;
        try {
            token = VDunAuthSession.getInstance(context).getAccessToken().getAccessToken();
        } catch (Exception e) {
            token = getTokenFromFile();
            e.printStackTrace();
        }

        final String k = MD5.hexdigest(Utils.getDeviceId(context));
        // Five minutes ahead in whole seconds: 1,700,000,000,000 ms becomes 1,700,000,300.
        long time = (System.currentTimeMillis() + 5 * 60 * 1000) / 1000;
        String t = String.valueOf(time);
        // Replaces the version entry put earlier, so the signed value is name/code, for example
        // 2.1.0/210 for name 2.1.0 and code 210.
        params.put("version", DataController.getCurrentVersion()+"/"+DataController.getCurrentVersionCode());
        params.put("mobile_type", "android");
        //add time
        params.put("t", t);

        NetSeedEncrypt enc = new NetSeedEncrypt(token);
        String strPara = "";
        JSONObject jsonParams = null;
        try {
            jsonParams = new JSONObject();

            // Keys come out sorted (mobile_type, t, username, version), so the &-joined string
            // that is signed has a fixed order. The same pairs plus sign and k make up the JSON
            // that is then encrypted.
            for (String key : params.keySet()
                    ) {
                String value = params.get(key);
                jsonParams.put(key, value);
                strPara += (strPara.equals("") ? "" : "&") + key + "=" + value;
            }

            String sign = enc.getSign(strPara);
            jsonParams.put("sign", sign);
            jsonParams.put("k", k);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String jsonStr = jsonParams.toString();
        String data = enc.getEncString(jsonStr);
        String envMethod = ConfigHelper.convertMethod("merp/version_needUpdate");
        String url = "https://vpn.corp.example/staffvdun/" + envMethod;

        Log.i("info", "url=" + url);
        // add post params
        postParams.put("data", data);
        postParams.put("k", k);
        postParams.put("Request-Id", CommonUtils.getShareRequestIdInfo(MerpApplication.getContext()));
        Log.i("info", "okHttpUrl=" + url);
        OkHttpUtils.doPost(url, postParams, new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                // A network failure only clears the pending flag; checked stays false, so the
                // polling thread tries again.
                if (null != callback) {
                    callback.callFinally();
                }
            }
            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {

                try {
                final String res = response.body().string();

             

                try {
                    JSONObject obj = new JSONObject(res);
                    String info = obj.optString("data");

                    JSONObject objInfoData = new JSONObject(info);
                    try {
                        // If a dialog was already requested, the check is marked done and call()
                        // is skipped; the finally block still runs callFinally.
                        if(isViewShow){
                            checked = true;
                            return;
                        }
                        Log.i("info","data="+objInfoData.toString());
                        boolean needUpdate = false;
                        // Any update_status other than "0" means an update, and "2" makes it
                        // forced. If update_status is missing, the exception skips call(), so the
                        // thread retries.
                        if (!"0".equals(objInfoData.getString("update_status"))) {
                            needUpdate = true;
                        }
                        //强制更新/选择性更新
                        if (needUpdate) {

                            boolean force = "2".equals(objInfoData.optString("update_status"));

                            isViewShow = true;


                            // download_url and msg are required. If either is missing, the
                            // exception skips the dialog and call(). isViewShow is already true by
                            // then, so the next reply just marks the check done.
                            String downloadUrl = objInfoData.getString("download_url");
                            String releaseDate = objInfoData.getString("msg");

                            Message msg = new Message();
//							设置字符串取值键值对
                            Bundle bundle = new Bundle();
                            bundle.putString("download_url", downloadUrl);
                            bundle.putString("info", releaseDate);
                            bundle.putBoolean("force",force);
                            msg.setData(bundle);
                            msg.what = ViewHandler.OPEN_UPDATE_DIALOG;
                            ViewHandler.getInstance().sendMessage(msg);
                        } else if (null == callback) {
                        }

                        if (null != callback) {
                            callback.call();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                } finally {
                    // Runs for every reply, including unparseable ones and the early return, so
                    // the polling thread's pending flag is cleared after each reply.
                    if (null != callback) {
                        callback.callFinally();
                    }
                }
            }
        });

    }
    protected static String getTokenFromFile() {
        SharedPreferences share = DataController.getSharedPreferences(MerpApplication.getContext());
        return share.getString("LAST_TOKEN", "");
    }

    /**
     * call signals a handled reply; callFinally signals the end of the request, whether it
     * succeeded or not.
     */
    public static abstract class Callback {

        public abstract void call();


        public abstract void callFinally();

    }

}
