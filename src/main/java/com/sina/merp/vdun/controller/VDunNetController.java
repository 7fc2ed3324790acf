/*
 * Sends signed, encrypted requests to the VDun service one at a time. sendRequest drops the call
 * when the user is not bound, otherwise enqueues the instance in the static waitList; addOne
 * starts the head when nothing is sending, and onSucceed or onFailed calls doNext to remove the
 * finished instance and start the next. doSend adds version, platform and timestamp parameters,
 * signs the sorted parameter string, encrypts the JSON with the access token and posts it.
 * Token-expiry statuses trigger refreshToken, which saves the new token and resends.
 */
package com.sina.merp.vdun.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sina.merp.data.DataController;
import com.sina.merp.helper.ConfigHelper;
import com.sina.vdun.internal.bean.BindInfo;
import com.sina.vdun.internal.bean.NetInfo;
import com.sina.vdun.internal.net.VDunRestClient;
import com.sina.vdun.internal.session.VDunAuthSession;
import com.sina.vdun.internal.utils.Utils;
import com.sina.vdun.utils.encry.MD5;
import com.sina.vdun.utils.encry.NetSeedEncrypt;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class VDunNetController {

    /**
     * Access token used for signing and encryption; read from the session on each doSend, falling
     * back to the last saved one.
     */
    private String token = "";

    /**
     * Number of doSend attempts on this instance; a third attempt fails at once, so at most one
     * token refresh is retried.
     */
    private int count = 0;

    private TreeMap<String,String> params;
    private String method;

    private Callback callback;

    private Context context;

    /**
     * Shared queue of pending controllers; index 0 is the one being sent. isSending stays true
     * from the first addOne until doNext empties the list.
     */
    public static List<VDunNetController> waitList;

    private static boolean isSending;

    public static void addOne(VDunNetController controller) {
        if (waitList == null) {
            waitList = new ArrayList<VDunNetController>();
        }
        waitList.add(controller);
        if (!isSending) {
            isSending = true;
            waitList.get(0).doPreSend();
        }
    }

    private static void doNext(VDunNetController controller){
        waitList.remove(controller);
        if (waitList.isEmpty()) {
            isSending = false;
        }
        else {
            waitList.get(0).doPreSend();
        }
    }

    public VDunNetController(Context context) {
        this.context = context;
    }

    /**
     * When the user is not bound, or the bind check throws, only calFinally is called: neither
     * call nor callFailed runs and nothing is queued. params is kept by reference and gains
     * version, mobile_type and t in doSend.
     */
    public void sendRequest(String method, TreeMap<String, String> params, Callback callback) {
        try {
            if(!BindInfo.isUserBinded(context)){
                callback.calFinally();
                return;
            }
        } catch (Exception e) {
            callback.calFinally();
            e.printStackTrace();
            return;
        }

        this.params = params;
        this.method = method;
        this.callback = callback;
        addOne(this);
    }

    /**
     * doSend runs at once on the calling thread; it does not wait for the one-second thread.
     */
    private void doPreSend() {
        Thread thread = new Thread() {
            public void run() {
                try {
                    Thread.sleep(1 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (waitList.contains(VDunNetController.this)) {
                }
            }
        };
        thread.start();
        doSend();
    }

    /**
     * Example: the first call raises count to 1 and sends; after a token refresh the second call
     * raises it to 2; a further refresh arrives with count 2 > 1 and fails with status 0.
     */
    private void doSend(){
        if(count > 1){
            // 重刷token失败
            onFailed(0,"");
            return;
        }
        count++;
        try {
            // Without a usable session token, the one saved by saveTokenToFile is used, or an
            // empty string when none was saved.
            token = VDunAuthSession.getInstance(context).getAccessToken().getAccessToken();
        } catch (Exception e) {
            token = getTokenFromFile();
            e.printStackTrace();
        }
        String k = MD5.hexdigest(Utils.getDeviceId(context));
        // Timestamp in seconds five minutes ahead of now: 1,000,000 ms gives
        // (1,000,000+300,000)/1000 = 1300.
        long time = (System.currentTimeMillis()+300000)/1000;
        String t = String.valueOf(time);

        params.put("version", DataController.getCurrentVersion()+"/"+DataController.getCurrentVersionCode());
        params.put("mobile_type", "android");
        params.put("t", t);

        // Because params is a TreeMap, keys are joined in sorted order, e.g.
        // mobile_type=android&t=1300&username=x&version=..., and the sign covers that string only;
        // sign and k are added to the JSON afterwards.
        String strPara = "";
        NetSeedEncrypt enc = new NetSeedEncrypt(token);
        JSONObject jsonParams = null;
        try {
            jsonParams = new JSONObject();
            Set<String> keyset = params.keySet();
            for (String key : keyset) {
                String value = params.get(key);
                jsonParams.put(key, value);
                strPara += (strPara.equals("") ? "" : "&") + key + "=" + value;
            }
            String sign = enc.getSign(strPara);
            jsonParams.put("sign", sign);
            jsonParams.put("k", k);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        String jsonStr = jsonParams.toString();
        // The whole JSON, sign included, is encrypted with the token; k is sent both inside it and
        // in clear beside the data.
        String data = enc.getEncString(jsonStr);


        ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList.add(new BasicNameValuePair("data", data));
        paramList.add(new BasicNameValuePair("k", k));

        Log.i("method","method="+method);
        String envMethod = ConfigHelper.convertMethod(method);
        String url = "https://vpn.corp.example/staffvdun/" + envMethod;
        Log.i("info","url="+url);
        RequestParams newparams = new RequestParams();
        newparams.put("data", data);
        newparams.put("k", k);
        Log.e("url","扫码开始"+url);
        // Only status 0 passes data to call; 10801, 10802 and 10901 go to refreshToken without
        // ending the request, so the queue waits for the resend; any other status, a parse error
        // or an exception thrown from call itself ends in onFailed.
        VDunRestClient.post(url, newparams, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                String res = new String(responseBody);
                Log.i("info","res length=" + res.length());
                try {
                    JSONObject jo = new JSONObject(res);
                    NetInfo info = NetInfo.create(jo);
                    if(info.status == 0) {
                        callback.call(info.data);
                        onSucceed();
                    } else if(info.status == 10801) {
                        /* token 超时 */
                        refreshToken();
                    } else if(info.status == 10901){
                        /* token 超时 */
                        refreshToken();
                    }else if(info.status == 10802){
                        /* token 超时 */
                        refreshToken();
                    }else if(info.status == 201){
                        onFailed(info.status, info.msg);
                    } else {
                        onFailed(info.status, info.msg);
                    }
                } catch (Exception e) {
                    onFailed(0,"");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error){
                onFailed(0,"");
            }
        });
    }

    /**
     * On success the new token is saved and doSend runs again on this instance, which keeps its
     * place at the head of the queue.
     */
    private void refreshToken() {
        VDunAuthSession.getInstance(context).getAuthAccessToken(context, new VDunAuthSession.RefreshTokenHandler() {
            @Override
            public void onSuccess() {
                saveTokenToFile();
                VDunNetController.this.doSend();
            }
            @Override
            public void onFailure() {
                onFailed(0,"");
            }
        });
    }

    protected void saveTokenToFile(){
        String token = VDunAuthSession.getInstance(context).getAccessToken().getAccessToken();
        SharedPreferences sp = DataController.getSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("LAST_TOKEN", token);
        editor.commit();
    }

    /**
     * Empty string when no token has been saved.
     */
    protected String getTokenFromFile(){
        SharedPreferences sp = DataController.getSharedPreferences(context);
        return sp.getString("LAST_TOKEN", "");
    }

    /**
     * Each queued request ends here or in onFailed; both call calFinally and then doNext, so the
     * next request starts only after the callbacks return.
     */
    private void onSucceed(){
        callback.calFinally();
        doNext(this);
    }

    private void onFailed(int nStatus, String msg){
        callback.callFailed(nStatus, msg);
        callback.calFinally();
        doNext(this);
    }

    /**
     * call receives only the data field of a status-0 reply; on failure callFailed precedes
     * calFinally; calFinally runs on every path, the unbound early return included.
     */
    public static abstract class Callback {
        public abstract void call(String data);
        public abstract void callFailed(int nStatus, String msg);
        public abstract void calFinally();
    }
}
