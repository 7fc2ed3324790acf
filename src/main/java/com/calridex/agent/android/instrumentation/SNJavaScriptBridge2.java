/*
 * Exposes instance methods to page JavaScript that take every value as a string and convert it
 * before recording. javascriptError turns line and column text into non-negative ints and sends a
 * JSAction. logNetwork joins a relative URL to its path and fills a JSActionAjax with method, byte
 * counts, status, start and latency. logView converts a set of timing strings, using -1 as the
 * fallback, and sends a WebViewTransaction. These three each check the URL with formatRequestUrl
 * and wrap their work in a catch; logDebug and logInfo only forward text to the log.
 */
package com.calridex.agent.android.instrumentation;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.calridex.agent.android.harvest.HarvestSima;
import com.calridex.agent.android.instrumentation.webview.JSAction;
import com.calridex.agent.android.instrumentation.webview.JSActionAjax;
import com.calridex.agent.android.instrumentation.webview.RequestMethodType;
import com.calridex.agent.android.instrumentation.webview.WUtil;
import com.calridex.agent.android.instrumentation.webview.WebViewTransaction;
import com.calridex.agent.android.logging.ALog;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class SNJavaScriptBridge2 {

    public SNJavaScriptBridge2() {
        jExtraData.put("webview", true);//Marked as H5 incident
    }

    /**
     * Filters out only null, empty and the literal "undefined". Other non-numeric text passes, so
     * parseInt can still throw, and the surrounding catch then drops the whole report.
     */
    private boolean ifCanTurnNum(String str) {
        if (TextUtils.isEmpty(str))
            return false;
        if (str.equals("undefined"))
            return false;
        return true;
    }

    /**
     * Field initializers run before the constructor body, so this map already exists when the
     * constructor adds its webview flag, even though it is declared further down.
     */
    private HashMap<String, Object> jExtraData = new HashMap<String, Object>(1);

    @JavascriptInterface
    public void javascriptError(String url, String requestMethod, String message, String line,
                                String column, String description, String sourceUrl, String allStack) {
        try {
            int line1 = 0;
            // For example, "12" gives 12, while "-3" or "0" gives 0, and "undefined" leaves the
            // default 0.
            if (ifCanTurnNum(line)) {
                if (Integer.parseInt(line) > 0) {
                    line1 = Integer.parseInt(line);
                } else {
                    line1 = 0;
                }
            }
            int col = 0;
            if (ifCanTurnNum(column)) {
                if (Integer.parseInt(column) > 0) {
                    col = Integer.parseInt(column);
                } else {
                    col = 0;
                }
            }
            JSAction ajax = new JSAction();

            //step1:check valid URL and sanitization
            String formatedUrl = ajax.formatRequestUrl(url);
            // The method comes from the script's text, whereas SNJavaScriptBridge.logJsError
            // always uses GET.
            RequestMethodType reqMethod = WUtil.parseRequestMethod(requestMethod);
            ajax.setRequestMethod(reqMethod);

            // A rejected URL is logged at error level, but the report is still sent, only without
            // URL-parameter parsing and reset.
            if (formatedUrl == null) {
                ALog.e("logJsError-->url is unSanitize, continue collect");
            } else {
                //step2:set Url
                WUtil.parseUrlParams(ajax);
                WUtil.reset(ajax);
            }

            // url takes the position that SNJavaScriptBridge.logJsError gives to the script file
            // name, and sourceUrl takes the href position.
            ajax.populate(message, line1, col, url, allStack, sourceUrl);

            //step3: collect JSAction
            HarvestSima.send(ajax);
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public void logNetwork(String path, String url, String method, long start, String latency, String sent, String responseDataSize, String httpStatusCode, String xData) {
        ALog.webview("logNetwork-->method:" + method + ",path:" + path + ",url:" + url + ",latency:" + latency + ",httpstatuscode:" + httpStatusCode + ",responseDataSize:" + responseDataSize + ",sent:" + sent + ",start:" + start + ".");
        try {

            // A null url throws on equals and lands in the catch. A relative url is joined to
            // path, e.g. path "/app/" and url "api/list" give "/app/api/list". Any url containing
            // "://" is kept as it is.
            if (!TextUtils.isEmpty(path) && !url.equals("undefined")
                    && !path.equals("undefined") && !url.contains("://")) {
                url = path + url;
                ALog.webview("merge path and url,new url is :" + url);
            }

            JSActionAjax ajax = new JSActionAjax();

            //step1:check valid URL and sanitization
            String formatedUrl = ajax.formatRequestUrl(url);
            // A rejected URL stops all further filling of the record.
            if (formatedUrl == null) {
                ALog.webview("logNetwork-->url is unSanitize, stop collect");
            } else {
                //step2:set Url
                WUtil.parseUrlParams(ajax);
                WUtil.reset(ajax);
                //step3: add reqMethod
                RequestMethodType reqMethod = WUtil.parseRequestMethod(method);
                ajax.setRequestMethod(reqMethod);

                //step4:set sent,receive
                long sent_ = Long.parseLong(sent);
                // parseLong and parseInt throw on "undefined" or empty text. The catch then logs
                // the error, and the fields after the failing one stay unset.
                ajax.setBytesSent(sent_);
                long receive_ = Long.parseLong(responseDataSize);
                ajax.setBytesReceived(receive_);

                //step5:set http status
                int httpStatus = Integer.parseInt(httpStatusCode);
                WUtil.setHttpStatus(ajax, httpStatus);
                //step6: set start,latency
                ajax.setStartTime(Long.valueOf(start));
                int latency_ = Integer.parseInt(latency);
                ajax.setLatency(latency_);
            }

        } catch (Exception e) {
            ALog.webview("create new AjaxTransaction occur an Error,", e);
        }
    }

    @JavascriptInterface
    public void logView(String url, String requestMethod, String responseTime, String pageLoadTime,
                        String resolveDNSTime, String connectTime, String sslTime, String fetchCacheTime,
                        String firstPacketTime, String loadDomTime, String browserRenderTime,
                        String serverQueueingTime, String applicationTime, String networkTime, String frontEndTime,
                        String jsErrors, String httpStatusCode, String errorCode, String appData) {

        try {
            WebViewTransaction transaction = new WebViewTransaction();

            //step1:check valid URL and sanitization
            String formatedUrl = transaction.formatRequestUrl(url);
            // A rejected URL sends nothing and leaves only an info log.
            if (formatedUrl == null) {
                //url is not sanitized
                ALog.i("logView-->url is unSanitize, stop collect");
            } else {
                try {
                    //step2:set Url
                    WUtil.parseUrlParams(transaction);
                    WUtil.reset(transaction);
                    //step3: add reqMethod
                    RequestMethodType reqMethod = WUtil.parseRequestMethod(requestMethod);
                    transaction.setRequestMethod(reqMethod);

                    //step4: populateTransaction
                    int resTime = getResonableInt(responseTime);
                    // Every numeric field goes through getResonableInt, so a missing or
                    // non-integer value becomes -1 instead of aborting the record. For example,
                    // "350" gives 350 and "undefined" gives -1. appData passes through as text.
                    int pageLoad = getResonableInt(pageLoadTime);
                    int dnsTime = getResonableInt(resolveDNSTime);
                    int connTime = getResonableInt(connectTime);
                    int ssl = getResonableInt(sslTime);
                    int fetchCache = getResonableInt(fetchCacheTime);
                    int firstPacket = getResonableInt(firstPacketTime);
                    int loadDom = getResonableInt(loadDomTime);
                    int browserRender = getResonableInt(browserRenderTime);
                    int serverQueueing = getResonableInt(serverQueueingTime);
                    int appServerTime = getResonableInt(applicationTime);
                    int netWorkTime = getResonableInt(networkTime);
                    int frontEnd = getResonableInt(frontEndTime);
                    int jsErrorCount = getResonableInt(jsErrors);
                    int httpStatuscode = getResonableInt(httpStatusCode);
                    int errCode = getResonableInt(errorCode);

                    transaction.populateTransaction(url,
                            resTime, pageLoad, dnsTime, connTime, ssl, fetchCache, firstPacket, loadDom,
                            browserRender, serverQueueing, appServerTime,
                            netWorkTime, frontEnd, jsErrorCount, httpStatuscode, errCode, appData);
                    //step5: collect transaction
                    HarvestSima.send(transaction);

                    ALog.webview("logView--->create new webViewTransaction:" + transaction.toJsonString());

                } catch (Throwable e) {
                    // The inner catch takes Throwable, so errors from building or sending are
                    // logged here too.
                    ALog.webview("logView-->create new webViewTransaction occur an Error,", e);
                }
            }
        } catch (Exception e) {
        }
    }

    private int getResonableInt(String number) {
        // -1 is the result for null, empty, decimal (e.g. "12.5") or out-of-range text, because
        // parseInt throws for each of them and the catch keeps the initial value.
        int result = -1;
        try {
            result = Integer.parseInt(number);
        } catch (Exception e) {
        }
        return result;
    }

    private static synchronized HashMap<String, Object> JsonStringToExtraData(
            String jsontext) {

        HashMap<String, Object> extraData = new HashMap<String, Object>(2);
        if (jsontext == null || jsontext.length() <= 4
                || jsontext.equals("undefined"))
            return extraData;
        try {
            JSONObject obj = new JSONObject(jsontext);
            if (obj != null) {
                Iterator iterator = obj.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    Object object = obj.get(key);
                    extraData.put(key, object);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return extraData;
    }

    /**
     * This method is used to receive logs from js
     *
     * @param debug
     */
    @JavascriptInterface
    public void logDebug(String debug) {
        ALog.d("logDebug-->" + debug);
    }

    /**
     * Same forwarding as logDebug, but written at info level with a "logInfo->" prefix.
     */
    @JavascriptInterface
    public void logInfo(String debug) {
        ALog.i("logInfo->" + debug);
    }
}
