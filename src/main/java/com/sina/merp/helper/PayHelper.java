/*
 * Decides whether a URL is a WeChat or Alipay pay request and, if so, splits its query string into
 * parameters and starts the matching payment SDK. Alipay runs on an RxJava IO thread and its
 * result comes back on the main thread. WeChat only sends its request here and keeps the in-flight
 * flag and redirect_uri in the singleton for later use. Both paths end in loadPayResult, which
 * logs the result through CommonUtils.simaEvent and passes it to every registered
 * PayResultListener. releaseHelper cancels pending Alipay subscriptions and drops all listeners.
 */
package com.sina.merp.helper;

import android.app.Activity;
import android.content.Context;

import com.alipay.sdk.app.PayTask;
import com.sina.merp.MerpApplication;
import com.sina.merp.utils.CommonUtils;
import com.sina.vdun.internal.utils.ToastUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mortbay.util.MultiMap;
import org.mortbay.util.UrlEncoded;

public class PayHelper {

    /**
     * Lazily created by getInstance; volatile so the double-checked lock hands other threads a
     * fully built instance.
     */
    private static volatile PayHelper mPayHelper;
    /**
     * Notified in insertion order by loadPayResult; emptied by releaseHelper but never set to null
     * after construction.
     */
    private ArrayList<PayResultListener> mListenerGroup;
    /**
     * Holds the Alipay subscriptions so releaseHelper can cancel a payment whose result has not
     * arrived yet; replaced by a fresh container after each release.
     */
    private CompositeDisposable mCompositeDisposable;
    /**
     * Pay-mode codes passed to loadPayResult and on to listeners; any other value takes the
     * error-toast branch there.
     */
    public static int ALI_PAY = 1;
    public static int WX_PAY = 2;
    /**
     * Set to true when a WeChat request starts and reset by loadPayResult in WX_PAY mode; also
     * readable and writable from outside through the accessors below.
     */
    private boolean isBeginWXPay;
    /**
     * redirect_uri of the most recent WeChat request, kept on the instance because sendReq returns
     * before the payment finishes.
     */
    private String mWXCallBackUrl;

    private PayHelper(){
        mCompositeDisposable = new CompositeDisposable();
        mListenerGroup = new ArrayList<>();
    }

    public static PayHelper getInstance(){
        if (mPayHelper == null){
            synchronized (PayHelper.class){
                if (mPayHelper == null)
                    mPayHelper = new PayHelper();
            }
        }
        return mPayHelper;
    }

    public boolean isBeginWXPay() {
        return isBeginWXPay;
    }

    public void setBeginWXPay(boolean beginWXPay) {
        isBeginWXPay = beginWXPay;
    }

    public String getWXCallBackUrl() {
        return mWXCallBackUrl;
    }

    /**
     * 根据url判断是否是支付相关处理
     * @param url
     * @return true if pay url, false if not
     */
    public boolean isPayUrl(String url){
        boolean isPay;
        Pattern payPattern = Pattern.compile("http://wechat/?\\?.*");
        Matcher urlMatcher = payPattern.matcher(url);
        if (urlMatcher.matches()){
            isPay = true;
        }else {
            //支付宝
            payPattern =  Pattern.compile("http://alipay/?\\?.*");
            urlMatcher = payPattern.matcher(url);
            isPay = urlMatcher.matches();
        }

        return isPay;
    }

    /**
     * 调起处理支付相关操作
     */
    public void deal2Pay(String url, Context context){
        // Uses the same two patterns as isPayUrl; a URL matching neither is ignored, with no
        // listener call.
        Pattern payPattern = Pattern.compile("http://wechat/?\\?.*");
        Matcher urlMatcher = payPattern.matcher(url);
        if (urlMatcher.matches()){
            //微信处理
            sendReqWeChatPay(deCodeUrl(url), context);
        }else {
            //支付宝
            payPattern =  Pattern.compile("http://alipay/?\\?.*");
            urlMatcher = payPattern.matcher(url);
            if (urlMatcher.matches()){
                sendReqAliPay(deCodeUrl(url), context);
            }
        }
    }

    /**
     * 拆解url参数
     * @param urlStr
     * @return
     */
    private MultiMap deCodeUrl(String urlStr){
        // On a malformed URL the exception is only logged and this empty map is returned, so
        // callers then read null for every parameter.
        MultiMap resultMap = new MultiMap();

        URL url;
        try {
            url = new URL(urlStr);
            // Splits the query into name/value pairs and percent-decodes them as UTF-8; e.g.
            // "order=a%3Db&redirect_uri=x" yields order "a=b".
            UrlEncoded.decodeTo(url.getQuery(), resultMap, "UTF-8");

        }catch (MalformedURLException e){
            e.printStackTrace();
        }

        return resultMap;
    }

    /**
     * 发送阿里支付请求
     */
    public void sendReqAliPay(MultiMap param, Context context){
        // order goes unchanged to the Alipay SDK; redirect_uri is only passed on to the listeners.
        final String order = param.getString("order");
        final String callBackUrl = param.getString("redirect_uri");
        Map<String, Object> simaMap = new HashMap<>();
        simaMap.put("payType", "alipay");
        // Logs the whole decoded parameter map, not just the order string.
        simaMap.put("order", param.toString());
        CommonUtils.simaEvent("KDPay", simaMap);

        // The empty string only starts the chain; observeOn(io) moves flatMap to a background
        // thread because payV2 blocks until the Alipay flow returns.
        Observable.just("")
                .observeOn(Schedulers.io())
                .flatMap(new Function<String, ObservableSource<Map<String,String>>>() {
                    @Override
                    public ObservableSource<Map<String, String>> apply(@NonNull String s) throws Exception {
                        // The cast needs an Activity; any other Context throws here, and RxJava
                        // routes that to onError, which reports an empty result.
                        PayTask alipay = new PayTask((Activity) context);
                        Map<String,String> payResult = alipay.payV2(order, true);
                        // A null SDK result becomes an empty map so onNext always receives a map.
                        if (payResult == null)
                            payResult = new HashMap<String,String>();
                        return Observable.just(payResult);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Map<String,String>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        // Registering the subscription lets releaseHelper dispose it; once
                        // disposed, no result reaches loadPayResult.
                        mCompositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(@NonNull Map<String,String> result) {
                        MultiMap resultF = new MultiMap();
                        // Copies the SDK's string map into a MultiMap so listeners get the same
                        // type for both pay modes.
                        resultF.putAll(result);
                        loadPayResult(resultF, callBackUrl, ALI_PAY);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // Errors still notify listeners, with an empty map rather than null, so a
                        // failure shows up as missing keys.
                        loadPayResult(new MultiMap(), callBackUrl, ALI_PAY);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * 发送微信支付请求
     */
    public void sendReqWeChatPay(MultiMap param, Context context){
        isBeginWXPay =true;
        // A new API object is created and registered on every request.
        IWXAPI wxapi = WXAPIFactory.createWXAPI(context, null);
        wxapi.registerApp("YOUR_WECHAT_APP_ID");

        // When WeChat is not installed only a toast is shown; no listener is called and the flag
        // set above stays true.
        if (wxapi.isWXAppInstalled()){
            try {
                // Read first so that the catch block below can still pass the redirect URL to
                // listeners if a later step throws.
                mWXCallBackUrl = param.getString("redirect_uri");
                String packageValue = param.getString("package");
                PayReq req = new PayReq();
                req.appId = param.getString("appid");
                req.partnerId = param.getString("partnerid");
                req.prepayId = param.getString("prepayid");
                // Decoded a second time on top of the query split, so a value encoded twice in the
                // URL, e.g. Sign%253DWXPay, ends as Sign=WXPay.
                req.packageValue = URLDecoder.decode(packageValue, "UTF-8");
                req.nonceStr = param.getString("noncestr");
                req.timeStamp = param.getString("timestamp");
                req.sign = param.getString("sign");
                // Only hands the request to WeChat; the payment outcome is not returned through
                // this method.
                wxapi.sendReq(req);
                Map<String, Object> simaMap = new HashMap<>();
                simaMap.put("payType", "weixin");
                simaMap.put("order", param.toString());
                CommonUtils.simaEvent("KDPay", simaMap);
            }catch (Exception e){
                e.printStackTrace();
                // Any exception reports a null result in WX_PAY mode, which clears the in-flight
                // flag, skips the result logging and still notifies listeners.
                loadPayResult(null, mWXCallBackUrl, WX_PAY);
            }
        }else {
            ToastUtils.show(context,"微信未安装");
        }
    }

    /**
     * 处理支付返回结果
     * @param result
     * @param callbackUrl
     * @param payMode
     */
    public void loadPayResult(MultiMap result, String callbackUrl, int payMode){

        // WX_PAY clears the in-flight flag even when result is null.
        if (payMode == WX_PAY){
            isBeginWXPay = false;
            if (result!= null){
                // WeChat_Code must be present and stored as an Integer; a missing key or another
                // type throws here before any listener runs. A value of -1 shows the login-state
                // toast.
                int code = (int) result.get("WeChat_Code");
                if (code == -1){
                    ToastUtils.show(MerpApplication.getContext(),"微信支付失败，请确认登录状态");
                }

                Map<String,Object> simaMap = new HashMap<>();
                simaMap.put("winxin", result.toString());
                CommonUtils.simaEvent("KDPayResult",simaMap);
            }

        }else if (payMode == ALI_PAY){
            if (result != null){
                String memo = result.getString("result");
                String resultStatus = result.getString("resultStatus");
                Map<String,Object> simaMap = new HashMap<>();
                simaMap.put("alipay", result.toString());
                CommonUtils.simaEvent("KDPayResult",simaMap);
            }
        }else {
            // Listeners are still notified after this toast, with the unknown mode passed through
            // unchanged.
            ToastUtils.show(MerpApplication.getContext(),"支付方式异常");
        }

        // Every listener gets the same arguments, including a null result from the WeChat failure
        // path; null entries in the list are skipped.
        for (PayResultListener payResultListener : mListenerGroup){
            if (payResultListener != null){
                payResultListener.payResult(result, callbackUrl, payMode);
            }
        }
    }

    /**
     * No duplicate check: adding the same listener twice makes it fire twice for each result.
     */
    public void addPayResultListener(PayResultListener listener){
        if (mListenerGroup != null){
            mListenerGroup.add(listener);
        }
    }

    public void releaseHelper(){

        // Disposing cancels any pending Alipay chain; the new container created below lets later
        // payments register their subscriptions again.
        if (mCompositeDisposable != null){
            mCompositeDisposable.dispose();
            mCompositeDisposable = null;
        }

        mCompositeDisposable = new CompositeDisposable();

        // Drops all listeners, so callers must add theirs again after a release.
        if (mListenerGroup != null && mListenerGroup.size()>0){
            mListenerGroup.clear();
        }
    }


    /**
     * data is null or empty on the failure paths; callbackUrl is the redirect_uri taken from the
     * pay URL.
     */
    public interface PayResultListener{
        void payResult(MultiMap data, String callbackUrl, int payMode);
    }
}
