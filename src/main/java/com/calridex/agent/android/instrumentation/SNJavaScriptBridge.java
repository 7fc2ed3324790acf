/*
 * Receives calls from page JavaScript and turns them into agent records. logJsError builds a
 * JSAction from a script error report and hands it to HarvestSima.send. logJsResult logs a typed
 * result string and passes the page-metric type to parsePageData. parsePageData reads timestamps
 * from a JSON object, derives durations by subtracting pairs of them, then fills and sends a
 * WebViewTransaction. parseAjax and parseResource read JSON arrays of request entries into
 * ActionData objects with per-entry timings. Each parse runs inside a catch, so malformed input is
 * logged or dropped rather than thrown back to the caller as an exception.
 */
package com.calridex.agent.android.instrumentation;

import android.webkit.JavascriptInterface;

import com.calridex.agent.android.harvest.HarvestSima;
import com.calridex.agent.android.instrumentation.webview.ActionData;
import com.calridex.agent.android.instrumentation.webview.HttpLibType;
import com.calridex.agent.android.instrumentation.webview.JSAction;
import com.calridex.agent.android.instrumentation.webview.RequestMethodType;
import com.calridex.agent.android.instrumentation.webview.WUtil;
import com.calridex.agent.android.instrumentation.webview.WebViewTransaction;
import com.calridex.agent.android.logging.ALog;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is the interface for javaScriptEngine
 */

public class SNJavaScriptBridge {
    /**
     * Type keys compared with logJsResult's typeKey; only CURRENT_PG_METRIC leads to a parser
     * call.
     */
    private static final String CURRENT_PG_METRIC = "current_pg_metric";
    private static final String AJAX_METRIC = "ajax_metric";
    private static final String RESOURCE_METRIC = "resource_metric";

    /**
     * Pairs the raw type key and payload of one logJsResult call.
     */
    public static class NBSWebViewResult {
        public String resultType;
        public String resultData;
    }

    /**
     * This method is used to receive logs from js
     * @param debug
     */
    @JavascriptInterface
    public void logDebug(String debug) {
        ALog.webview(debug);
    }

    @JavascriptInterface
    public static void logJsError(double timeStamp, String msg, int line,
                                  int colono, String fileName, String stack,
                                  String moduleName, int errorCache, String href) {

        String msgInfo =
                "timeStamp:" + timeStamp
                        + ", msg:" + msg
                        + ", line:" + line
                        + ", colono:" + colono
                        + ", fileName:" + fileName
                        + ", stack:" + stack
                        + ", moduleName:" + moduleName
                        + ", errorCache:" + errorCache;

        ALog.webview(msgInfo);
        try {
            JSAction ajax = new JSAction();

            //step1:check valid URL and sanitization
            String formatedUrl = ajax.formatRequestUrl(fileName);
            // The request method is set to GET for every script error report.
            ajax.setRequestMethod(RequestMethodType.GET);

            // A rejected URL still produces a report; only the URL-parameter parsing and reset are
            // skipped. parsePageData and SNJavaScriptBridge2.logView instead send nothing in that
            // case.
            if (formatedUrl == null) {
                ALog.webview("logJsError-->url is unSanitize, continue collect");
            } else {
                //step2:set Url
                WUtil.parseUrlParams(ajax);
                WUtil.reset(ajax);
            }

            // populate runs after the URL branch, so the message, position, file name, stack and
            // href are set whether or not the URL passed the check.
            ajax.populate(msg, line, colono, fileName, stack, href);

            //step3: collect JSAction
            HarvestSima.send(ajax);
            ALog.webview(ajax.toString());
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public static void logJsResult(String typeKey, String JsResult) {
        NBSWebViewResult nbsWebViewResult = new NBSWebViewResult();
        nbsWebViewResult.resultType = typeKey;
        nbsWebViewResult.resultData = JsResult;
        ALog.webview("resultType: " + typeKey + ", JsResult:" + JsResult);

        ALog.webview("-------------------------");
        if (CURRENT_PG_METRIC.equals(typeKey)) {
            parsePageData(JsResult);
        } else if (RESOURCE_METRIC.equals(typeKey)) {
        } else if (AJAX_METRIC.equals(typeKey)) {
        }
    }

    public static void parseAjax(final String ajax_metric){
        // Null or empty input returns before any JSON work.
        if (ajax_metric == null || ajax_metric.length() <= 0) {
            return;
        }

        try {
            // The payload must be JSON array text; anything else makes the constructor throw, and
            // the catch below logs it.
            JSONArray array = new JSONArray(ajax_metric);
            int len = array.length();
            if (array == null || len <= 0) {
                return;
            }

            for (int idx = 0; idx < len; idx++) {
                // Each element must be a JSON object. Otherwise the cast throws, the catch logs
                // it, and the elements after it are not processed.
                JSONObject item = (JSONObject) array.get(idx);
                // Get Ajax Method
                String md = item.getString("md");
                // Get host
                String hf = item.getString("hf");
                // Get url
                String ul = item.getString("ul");
                // Get dr
                int dr = item.getInt("dr");
                // Get rt
                item.getInt("rt");
                // Get sc
                int sc = item.getInt("sc");
                // Get ec
                int ec = item.getInt("ec");
                // Get rsz
                int rsz = item.getInt("rsz");
                // Get rqz
                int rqz = item.getInt("rqz");
                // Get st
                item.getLong("st");
                // Get ed
                item.getLong("ed");

                // The reads with no target (rt, st, ed) still make those keys required, because
                // getInt and getLong throw when a key is missing, which ends the loop.
                ActionData actionData = new ActionData();
                // The URL is the plain concatenation of hf and ul, e.g. hf "host" and ul "/api"
                // give "host/api".
                actionData.setUrl(hf + ul);
                actionData.setStatusCode(sc);
                actionData.setErrorCode(ec);
                actionData.setTotalTime(dr);
                actionData.setBytesReceived(rsz);
                actionData.setBytesSent(rqz);
                actionData.setAppData(null);
                // The timestamp is the device time at parsing, not the entry's own start value.
                actionData.setTimestamp(System.currentTimeMillis());
                actionData.setUrlParams(null);
                actionData.setRequestMethod(WUtil.parseRequestMethod(md));
                actionData.setHttpLibType(HttpLibType.WebviewAJAX);
                // Connection-phase timings are set to zero and the IP to empty, since none of the
                // fields read above supply them.
                actionData.setTime_to_connect(0);
                actionData.setTime_first_package(0);
                actionData.setTime_ssl_handshake(0);
                actionData.setTime_to_dns(0);
                actionData.setIP("");
            }
        }catch (Exception e){
            ALog.d("parseAjax error "+e);
        }
    }

    public static void parseResource(String resourceStr){
        if (resourceStr == null || resourceStr.length() <= 0) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(resourceStr);
            Iterator keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // Only the "res" key is processed; every other top-level key is iterated past.
                if (key.equals("res")) {
                    // A non-array value under res throws ClassCastException, which ends the whole
                    // parse in the catch below.
                    JSONArray array = (JSONArray) jsonObject.get(key);
                    if (array == null || array.length() <= 0) {
                        continue;
                    }

                    int len = array.length();
                    for (int idx = 0; idx < len; idx++) {
                        JSONObject item = (JSONObject) array.get(idx);

                        // Get o
                        item.getLong("o");
                        // Get rt
                        item.getString("rt");
                        // Get url
                        String ul = item.getString("n");
                        // Get dr
                        long dr = item.getLong("dr");
                        // Get fs
                        item.getLong("f");
                        // Get ds
                        long ds = item.getLong("ds");
                        // Get de
                        long de = item.getLong("de");
                        // Get cs
                        long cs = item.getLong("cs");
                        // Get ce
                        long ce = item.getLong("ce");
                        // Get sls
                        long sls = item.getLong("sl");
                        // Get qs
                        long qs = item.getLong("qs");
                        // Get rs
                        long rs = item.getLong("rs");
                        // Get re
                        item.getLong("re");
                        // Get rds
                        item.getLong("rds");
                        // Get rde
                        item.getLong("rde");

                        ActionData actionData = new ActionData();
                        actionData.setUrl(ul);
                        // Status 200, error 0 and zero byte counts are fixed values, as the fields
                        // read for the entry carry no status or sizes.
                        actionData.setStatusCode(200);
                        actionData.setErrorCode(0);
                        actionData.setTotalTime((int)dr);
                        actionData.setBytesReceived(0L);
                        actionData.setBytesSent(0L);
                        actionData.setAppData(null);
                        actionData.setTimestamp(System.currentTimeMillis());
                        actionData.setUrlParams(null);
                        actionData.setRequestMethod(RequestMethodType.GET);
                        actionData.setHttpLibType(HttpLibType.Webview);
                        // Each duration is a difference of the entry's timestamps. For example, cs
                        // 100, sl 130 and ce 180 give connect 80 and SSL 50; qs 200 and rs 260
                        // give first package 60; ds 40 and de 70 give DNS 30. The (int) casts keep
                        // the low 32 bits of each long difference.
                        actionData.setTime_to_connect((int) (ce - cs));
                        actionData.setTime_first_package((int) (rs - qs));
                        actionData.setTime_ssl_handshake((int) (ce - sls));
                        actionData.setTime_to_dns((int) (de - ds));
                        actionData.setIP("");
                    }
                }
            }
        }catch (Exception e){
            ALog.d("parse resource error "+e);
        }
    }

    public static void parsePageData(final String jsStr){
        try {
            // Text that is not a JSON object, or any missing key below, throws before anything is
            // built, and the outer catch only logs it.
            JSONObject obj = new JSONObject(jsStr);
            if(obj != null){
                // Get ns
                long ns = obj.getLong("ns");
                // Get ul
                String ul = obj.getString("ul");
                // Get fs
                long fs = obj.getLong("f");
                // Get qs
                obj.getLong("qs");
                // Get rs
                long rs = obj.getLong("rs");
                // Get re
                long re = obj.getLong("re");
                // Get uls
                obj.getLong("uls");
                // Get ule
                obj.getLong("ule");
                // Get os
                obj.getLong("os");
                // Get oe
                long ose = obj.getLong("oe");
                // Get oi
                obj.getLong("oi");
                // Get oc
                obj.getLong("oc");
                // Get ls
                obj.getLong("ls");
                // Get le
                long lee = obj.getLong("le");
                // Get doml
                obj.getLong("doml");
                // Get tp
                obj.getLong("tp");
                // Get rdc
                obj.getLong("rdc");
                // Get cs
                long cs = obj.getLong("cs");
                // cs, ce, ds, de and sl feed the connection, SSL and DNS durations computed below.
                long ce = obj.getLong("ce");
                long ds = obj.getLong("ds");
                long de = obj.getLong("de");
                long sls = obj.getLong("sl");

                WebViewTransaction transaction = new WebViewTransaction();

                //step1:check valid URL and sanitization
                String formatedUrl = transaction.formatRequestUrl(ul);
                // A null result means the URL was rejected, and then no transaction is sent.
                if (formatedUrl == null) {
                    //url is not sanitized
                } else {
                    try {
                        //step2:set Url
                        WUtil.parseUrlParams(transaction);
                        WUtil.reset(transaction);
                        //step3: add reqMethod
                        RequestMethodType reqMethod = RequestMethodType.GET;
                        transaction.setRequestMethod(reqMethod);

                        //step4: populateTransaction
                        int resTime = (int) (re - ns);
                        // Every duration subtracts two timestamps from the page object. For
                        // example, ns 1000, rs 1200, re 1300, oe 1500 and le 1800 give response
                        // 300, page load 800, first packet 200, DOM load 300 (oe − rs), render 300
                        // (le − oe) and front end 600.
                        int pageLoadTime = (int) (lee - ns);
                        int dnsTime = (int) (de - ds);
                        int connTime = (int) (ce - cs);
                        int sslTime = (int) (ce - sls);
                        int fetchCacheTime = (int) (re - fs);
                        int firstPacketTime = (int) (rs - ns);
                        int loadDomTime = (int) (ose - rs);
                        int browserRenderTime = (int) (lee - ose);
                        // Values with no source in the payload are passed as -1.
                        int serverQueueingTime = -1;
                        int appServerTime = -1;
                        int netWorkTime = -1;
                        // Front-end time is clamped to zero when le precedes rs; no other duration
                        // is clamped, so the others can come out negative.
                        int frontEndTime = (int)(lee - rs) < 0 ? 0 : (int)(lee - rs);
                        int jsErrors = 0;
                        int httpStatuscode = 0;
                        String appData = "";

                        // jsErrors 0, status 0 and an empty appData are fixed values, and the
                        // literal 0 fills the error-code position.
                        transaction.populateTransaction(ul,
                                resTime, pageLoadTime, dnsTime, connTime, sslTime, fetchCacheTime, firstPacketTime, loadDomTime,
                                browserRenderTime, serverQueueingTime, appServerTime,
                                netWorkTime, frontEndTime, jsErrors, httpStatuscode, 0, appData);
                        //step5: collect transaction
                        HarvestSima.send(transaction);

                        ALog.webview("logView--->create new webViewTransaction:" + transaction.toJsonString());

                    } catch (Throwable e) {
                        // Throwable is caught so that even errors from building or sending the
                        // transaction are logged here rather than escaping to the script.
                        ALog.webview("logView-->create new webViewTransaction occur an Error,", e);
                    }
                }
            }

        } catch (Exception e) {
            ALog.d("parsePageData error "+e);
        }
    }
}
