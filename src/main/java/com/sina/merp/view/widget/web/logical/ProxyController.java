/*
 * Holds the proxy login state in static fields and builds the loopj HTTP clients that send it.
 * requestToken posts the bound user's email plus PIN-and-passcode to the auth endpoint. On status
 * 0, doGetToken stores the returned hashed username, password and expiry, persists them to
 * SharedPreferences and starts a ProxyRefreshThread that repeats the request 30 seconds before
 * expiry. The client getters attach a Basic header built by getAuthBasic from that pair, plus the
 * MERPPROXY cookie captured by SessionController, a request id and device information. doCheck
 * probes a heart-check url and, on 401, fetches a fresh token before reporting.
 */
package com.sina.merp.view.widget.web.logical;

import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.config.Url;
import com.sina.merp.data.DataController;
import com.sina.merp.helper.AccessLogHelper;
import com.sina.merp.helper.ConfigHelper;
import com.sina.merp.helper.PhoneStatHelper;
import com.sina.merp.helper.SSLTrustHelper;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.PasscodeRefresher;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.vdun.internal.bean.BindInfo;

import org.apache.http.Header;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.json.JSONObject;

public class ProxyController {
    private static final String AUTH_PAIR_USERNAME = "AUTH_PAIR_USERNAME";
    private static final String AUTH_PAIR_PASSWORD = "AUTH_PAIR_PASSWORD";
    /**
     * Hashed username returned by the auth endpoint; null until a token response sets it or
     * checkIfLoadFromData loads it from preferences.
     */
    private static String hashUsername;
    private static String crsfToken = null;

    private static String hashPassword = null;
    private static String username;

    /**
     * Only the most recent refresh thread is kept, so readyForNextRequest can stop it before
     * starting another.
     */
    private static ProxyRefreshThread lastThread;
    /**
     * Token lifetime in seconds from the last successful auth response; the refresh thread sleeps
     * for expire minus 30 seconds.
     */
    private static int expire = -1;
    private static AsyncHttpClient client;
    private static SyncHttpClient SyncClient;
    private static AsyncHttpClient proxyClient;
    /**
     * Single shared instance that getLoginPair overwrites and returns on each call.
     */
    private static Pair upPair = new Pair();

    /**
     * Fetches a token with no callback, so the result shows only through the stored fields and the
     * refresh thread.
     */
    public static void init() {

        requestToken(null);
    }

    /**
     * Unlike the other getters, builds a new client on every call and replaces proxyClient, so
     * headers set on an earlier instance don't carry over.
     */
    public static AsyncHttpClient getMerpProxyClient() {
        SchemeRegistry setting = new SchemeRegistry();
        setting.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        try {
            // If the certificate-based socket factory can't be built, the exception is printed and
            // the registry keeps only the http scheme.
            setting.register(new Scheme("https", SSLTrustHelper.get("sina.com.cn.cer"), 443));
        } catch (Exception e) {
            e.printStackTrace();
        }
        proxyClient = new AsyncHttpClient(setting);
        proxyClient.setTimeout(60);

        // Headers are read at call time, so a token refreshed later reaches this client only when
        // a getter is called again.
        proxyClient.addHeader("Authorization", "Basic "
                + ProxyController.getAuthBasic());
        proxyClient.addHeader(
                "RequestId",
                CommonUtils.getShareRequestIdInfo(MerpApplication.getContext()));
        String cookie = SessionController.getCookie("MERPPROXY");
        proxyClient.addHeader("Cookie", cookie);
        Log.e("ZX","client cookie :" + (cookie == null ? "none" : "present"));
        try {
            proxyClient.addHeader(
                    "device",
                    PhoneStatHelper.getDeviceInformation());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return proxyClient;
    }
    /**
     * Creates the synchronous client once and reuses it; its headers are added again on every call
     * from the current credentials and cookie.
     */
    public static AsyncHttpClient getMerpProxySyncClient() {
        if (SyncClient == null) {
            SchemeRegistry setting = new SchemeRegistry();
            setting.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            try {
                setting.register(new Scheme("https", SSLTrustHelper.get("sina.com.cn.cer"), 443));
            } catch (Exception e) {
                e.printStackTrace();
            }
            SyncClient = new SyncHttpClient(setting);
            SyncClient.setTimeout(60);
        }
        SyncClient.addHeader("Authorization", "Basic "
                + ProxyController.getAuthBasic());
        SyncClient.addHeader(
                "RequestId",
                CommonUtils.getShareRequestIdInfo(MerpApplication.getContext()));
        String cookie = SessionController.getCookie("MERPPROXY");
        SyncClient.addHeader("Cookie", cookie);
        Log.e("ZX","client cookie :" + (cookie == null ? "none" : "present"));
        try {
            SyncClient.addHeader(
                    "device",
                    PhoneStatHelper.getDeviceInformation());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return SyncClient;
    }
    /**
     * Shared asynchronous client used by doCheck and doGetToken; it is created lazily once, and
     * its headers are added on every call.
     */
    public static AsyncHttpClient getHttpClient() {
        if (client == null) {
            SchemeRegistry setting = new SchemeRegistry();
            setting.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            try {
                setting.register(new Scheme("https", SSLTrustHelper.get("sina.com.cn.cer"), 443));
            } catch (Exception e) {
                e.printStackTrace();
            }
            client = new AsyncHttpClient(setting);
            client.setTimeout(60);
        }
        client.addHeader("Authorization", "Basic "
                + ProxyController.getAuthBasic());
        client.addHeader(
                "RequestId",
                CommonUtils.getShareRequestIdInfo(MerpApplication.getContext()));
        // Here the cookie and device headers share one try, so an exception from either skips the
        // rest of the block.
        try {
            String cookie = SessionController.getCookie("MERPPROXY");
            client.addHeader("Cookie", cookie);
            client.addHeader("device",PhoneStatHelper.getDeviceInformation());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return client;
    }

    /**
     * Result of a token request: call runs on a status 0 response; callFailed runs on a transport
     * failure, a non-zero status or a parse error.
     */
    public static abstract class Callback {
        public abstract void call();

        public abstract void callFailed();
    }

    /**
     * Outcome of doCheck: call when the check passes, callFailed on a non-401 failure, and
     * callResetToken when a 401 was followed by a new token.
     */
    public static abstract class CheckCallback {
        public abstract void call();

        public abstract void callFailed();

        public abstract void callResetToken();
    }

    /**
     * Shows the loading block and requests a token, then hides the block and opens url in the web
     * view whichever way the request ends. requestToken skips the request when the user isn't
     * bound, and then neither callback runs.
     */
    public static void doRequestLogin(final String url) {
        AccessLogHelper.doRecord("js发起请求Token原页面：" + url, "/log.txt");

        ViewHandler
                .getInstance()
                .obtainMessage(
                        ViewHandler.BLOCK_VISIBLE,
                        MerpApplication
                                .getContext()
                                .getResources()
                                .getString(R.string.str_block_pageloading))
                .sendToTarget();
        requestToken(new Callback() {
            @Override
            public void callFailed() {
                ViewHandler.getInstance()
                        .obtainMessage(ViewHandler.BLOCK_GONE)
                        .sendToTarget();
                AccessLogHelper.doRecord("js发起请求Token失败","/log.txt");
                ViewHandler.getInstance()
                        .obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM, url)
                        .sendToTarget();
            }

            @Override
            public void call() {
                ViewHandler.getInstance()
                        .obtainMessage(ViewHandler.BLOCK_GONE)
                        .sendToTarget();
                AccessLogHelper.doRecord("js发起请求Token成功："+ url, "/log.txt");
                ViewHandler.getInstance()
                        .obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM, url)
                        .sendToTarget();
            }
        });
    }

    /**
     * Requests a token and ignores the outcome; on success the stored fields and the refresh
     * thread are still updated.
     */
    public static void doRequestLogin() {
        requestToken(new Callback() {
            @Override
            public void callFailed() {
            }

            @Override
            public void call() {
            }
        });
    }

    /**
     * Posts to the heart-check url with the current Basic header. A 401 triggers a token request:
     * a new token reports callResetToken and a failed token request reports call. Any other
     * failure reports callFailed.
     */
    public static void doCheck(final CheckCallback callback) {
        String url = Url.HEART_CHECK;
        AsyncHttpClient client = getHttpClient();
        client.post(url, null, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    byte[] responseBody, Throwable error) {
                if (statusCode == 401) {
                    requestToken(new Callback() {
                        @Override
                        public void call() {
                            callback.callResetToken();
                        }

                        @Override
                        public void callFailed() {
                            callback.call();
                        }
                    });
                } else {
                    callback.callFailed();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    byte[] responseBody) {

                String res = new String(responseBody);
                callback.call();
            }

        });
    }

    /**
     * Only a bound user with an available context gets a token request; otherwise this just logs
     * and the callback is never invoked.
     */
    public static void requestToken(final Callback callback) {
        if (MerpApplication.getContext() != null && BindInfo.isUserBinded(MerpApplication.getContext())) {
            doGetToken(callback);
        } else {
            Log.i("info","userBinded");
        }
    }

    /**
     * Sends the bound email, and the PIN followed by the current passcode, as form fields.
     */
    public static void doGetToken(final Callback callback) {
        RequestParams params = new RequestParams();
        username = VDunController.getEmail(MerpApplication.getContext());
        String pwd = BindInfo.getPin(MerpApplication.getContext())
                + PasscodeRefresher.getPasscode();

        params.add("username",username);
        params.add("password",pwd);

        AccessLogHelper.doRecord("doGetToken_:"+ username,"/log.txt");
        AsyncHttpClient client = getHttpClient();
        // The auth request must not carry the old Basic header, so it is removed from the shared
        // client; the next getHttpClient call adds it back.
        client.removeHeader("Authorization");
        String url = ConfigHelper.convertUrl("https://merpproxy.example/api/auth/");
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    byte[] responseBody, Throwable error) {
                AccessLogHelper.doRecord("doGetTokenfailed","/log.txt");
                Log.e("doGetToken", "获取token失败");
                if (callback != null) {
                    callback.callFailed();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    byte[] responseBody) {
                String res = new String(responseBody);
                // Set once a callback has been chosen, so an exception thrown afterwards, for
                // example by the callback itself or by readyForNextRequest, doesn't also trigger
                // callFailed.
                boolean answered = false;
                try {
                    JSONObject json = new JSONObject(res);
                    // Only status 0 counts as success; on any other status or a parse exception
                    // before a callback ran, callFailed runs.
                    if (json.getInt("status") == 0) {
                        JSONObject resData = json.getJSONObject("data");
                        hashPassword = resData.getString("password");
                        expire = resData.getInt("expire");
                        hashUsername = resData.getString("username");
                        AccessLogHelper.doRecord("doGetTokensucceed_:" + hashUsername + "_" + expire,"/log.txt");
                        // Persisted before the callback runs, so getAuthBasic and getLoginPair
                        // find the new pair in preferences even after a restart.
                        SaveToData();
                        answered = true;
                        if (callback != null) {
                            callback.call();
                        }
                        // Schedules the next refresh from the expire value just stored.
                        readyForNextRequest();
                    } else {
                        AccessLogHelper.doRecord("doGetTokenerror_:" + json.getString("message") + "_" + json.getInt("status"),"/log.txt");
                        answered = true;
                        if (callback != null) {
                            callback.callFailed();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (!answered && callback != null) {
                        callback.callFailed();
                    }
                }
            }
        });
    }

    /**
     * Stops the previous refresh thread if it is still running, so only one refresh is pending; a
     * stopped thread still wakes from its sleep but skips the request.
     */
    protected static void readyForNextRequest() {
        if (lastThread != null && lastThread.isAlive()) {
            lastThread.setStop();
        }
        lastThread = new ProxyRefreshThread();
        lastThread.start();
    }

    /**
     * Requests a new token 30 seconds before the current one expires, unless stopped.
     */
    private static class ProxyRefreshThread extends Thread {
        private boolean stop = false;

        @Override
        public void run() {
            try {
                // For example, expire 3600 gives a sleep of 3570000 ms, which ends 30 seconds
                // before the token lapses.
                Thread.sleep((expire - 30) * 1000L);
            } catch (InterruptedException e) {
                // An interrupt ends the sleep early, and the refresh still runs unless stop was
                // set.
                e.printStackTrace();
            }
            if (stop == false) {
                // loopj's async client refuses a request from a thread without a Looper: ask from the app's handler
                ViewHandler.getInstance().post(new Runnable() {
                    public void run() {
                        requestToken(null);
                    }
                });
                super.run();
            }
        }

        public void setStop() {
            stop = true;
        }
    }

    /**
     * Drops every default header, the Basic auth header included, from whichever clients exist;
     * each getter adds its headers again on its next call.
     */
    public static void clearCookie() {
        if(client != null){
            client.removeAllHeaders();
        }
        if(SyncClient != null){
            SyncClient.removeAllHeaders();
        }
        if(proxyClient != null){
            proxyClient.removeAllHeaders();
        }


    }

    /**
     * Encodes hashUsername:hashPassword in Base64 for a Basic header, first loading the pair from
     * preferences if it isn't in memory. Base64.DEFAULT inserts line breaks, which are stripped so
     * the header stays on one line.
     */
    public static String getAuthBasic() {

        checkIfLoadFromData();

        String ret = "";
        try {
            byte[] bytes = Base64.encode((hashUsername + ":" + hashPassword)
                    .getBytes("UTF-8"), Base64.DEFAULT);
            ret = new String(bytes, "UTF-8").replace("\n", "");
        } catch (Exception e) {
            // If encoding fails, the raw password is returned instead of an encoded pair.
            ret = hashPassword;
            e.printStackTrace();
        }
        return ret;
    }

    public static void debugWrongBasicAuth() {
        hashUsername = "1";
        hashPassword = "2";
    }

    public static class Pair {
        public String username;
        public String password;
    }

    /**
     * Returns the shared upPair filled with the current pair, so a caller holding an earlier
     * result sees it change.
     */
    public static Pair getLoginPair() {
        checkIfLoadFromData();
        upPair.username = hashUsername;
        upPair.password = hashPassword;
        return upPair;
    }

    /**
     * commit writes synchronously, so the pair is stored before the token callback runs.
     */
    private static void SaveToData() {
        SharedPreferences sp = DataController
                .getSharedPreferences(MerpApplication.getContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(AUTH_PAIR_USERNAME, hashUsername);
        editor.putString(AUTH_PAIR_PASSWORD, hashPassword);
        editor.commit();
    }

    private static void clearAuth() {
        SharedPreferences sp = DataController
                .getSharedPreferences(MerpApplication.getContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(AUTH_PAIR_USERNAME, hashUsername);
        editor.putString(AUTH_PAIR_PASSWORD, hashPassword);
        editor.commit();
    }

    /**
     * Loads only while hashUsername is null; missing preferences give empty strings, and after
     * that the pair is not reloaded here.
     */
    private static void checkIfLoadFromData() {
        if (hashUsername == null) {
            SharedPreferences sp = DataController
                    .getSharedPreferences(MerpApplication.getContext());
            hashUsername = sp.getString(AUTH_PAIR_USERNAME, "");
            hashPassword = sp.getString(AUTH_PAIR_PASSWORD, "");
        }
    }
    /**
     * Always reads from preferences and overwrites the in-memory hashUsername with the stored
     * value.
     */
    public static String getAuthUserName(){
    	SharedPreferences sp = DataController
                .getSharedPreferences(MerpApplication.getContext());
    	hashUsername = sp.getString(AUTH_PAIR_USERNAME, "");
    	return hashUsername;
    }
    
    /**
     * Always reads from preferences and overwrites the in-memory hashPassword with the stored
     * value.
     */
    public static String getAuthPassWord(){
    	SharedPreferences sp = DataController
                .getSharedPreferences(MerpApplication.getContext());
    	hashPassword = sp.getString(AUTH_PAIR_PASSWORD, "");
    	return hashPassword;
    }
}
