/*
 * Turns agent measurements into SIMACommonEvent records tagged "apm": HTTP transactions, HTTP
 * errors and exceptions, ANRs, WebView page timings, JavaScript errors, crashes and network
 * diagnostics. Each send overload first checks the global APM switch on
 * SinaAppAgent.agentConfiguration. It then checks a per-kind switch, or for the HTTP overloads a
 * URL keyword filter, and samples with Math.random against that kind's configured sampleRate.
 * Surviving events get kind-specific custom attributes; a config rule of "instant" picks
 * sendtoAll, and any other rule picks sendtoAllNonInstant, except crashes, which are saved to
 * InstantTable or NonInstantTable. The three HTTP overloads share the helpers for URL inclusion,
 * server IP resolution and local DNS lookup.
 */
package com.calridex.agent.android.harvest;

import android.text.TextUtils;

import com.sina.simasdk.cache.db.table.InstantTable;
import com.sina.simasdk.cache.db.table.NonInstantTable;
import com.sina.simasdk.event.SIMACommonEvent;
import com.calridex.agent.android.ApmConfig;
import com.calridex.agent.android.SinaAppAgent;
import com.calridex.agent.android.anr.ANRData;
import com.calridex.agent.android.harvest.crash.Crash;
import com.calridex.agent.android.instrumentation.NetDiagno;
import com.calridex.agent.android.instrumentation.RouteTracer;
import com.calridex.agent.android.instrumentation.webview.JSAction;
import com.calridex.agent.android.instrumentation.webview.WebViewTransaction;
import com.calridex.agent.android.measurement.http.HttpTransactionMeasurement;
import com.calridex.agent.android.util.Util;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Holds no instance state; every member is static, and each call reads the shared agent
 * configuration at the moment it runs.
 */
public class HarvestSima {


    /**
     * Reports a completed HTTP transaction as a "_network" event, using the network config for
     * both sampling and the delivery rule.
     */
    public static void send(HttpTransactionMeasurement data){

        if(!SinaAppAgent.agentConfiguration.isAPMEnable()){
            return;
        }

        // data.getUrl() must be non-null whenever the configured keyword set is non-empty, because
        // isIncludedUrl calls contains on it.
        if(!isIncludedUrl(data.getUrl())){
            return;
        }

        double sampleRange = Math.random();

        // Math.random returns a value in [0, 1), so this keeps roughly sampleRate of the calls:
        // with sampleRate 0.2, a draw of 0.35 returns early and a draw of 0.1 continues. A rate of
        // 1.0 or more keeps every event.
        if(sampleRange > SinaAppAgent.agentConfiguration.getNetworkConfig().sampleRate){
            return;
        }

        SIMACommonEvent e = new SIMACommonEvent("_network", "apm");

        e.setEventMethod("sys");

        e.setCustomAttribute("request_stime", data.getStartTime());
        e.setCustomAttribute("request_etime", data.getRequestEndTime());

        // DNS, TCP and SSL phases are always reported as 0 here; only the request, upload,
        // first-package and receipt times come from the measurement.
        e.setCustomAttribute("dns_stime", 0);
        e.setCustomAttribute("dns_etime", 0);

        e.setCustomAttribute("tcp_stime", 0);
        e.setCustomAttribute("tcp_etime", 0);

        e.setCustomAttribute("ssl_stime", 0);
        e.setCustomAttribute("ssl_etime", 0);

        e.setCustomAttribute("upload_stime", data.getUploadStartTime());
        e.setCustomAttribute("upload_etime", data.getUploadEndTime());

        e.setCustomAttribute("firstpackage_time", data.getFirstPackageTime());
        e.setCustomAttribute("receipt_etime", data.getEndTime());

        e.setCustomAttribute("request_url", data.getUrl());
        e.setCustomAttribute("data_size", data.getBytesReceived());
        e.setCustomAttribute("dnsaddress", data.getHost());
        // getServerIp performs a DNS lookup through InetAddress, which can block the calling
        // thread until resolution finishes or fails.
        e.setCustomAttribute("serverip", getServerIp(data.getHost()));

        String pingIp = RouteTracer.getInstance().getByHost(data.getHost());

        // Falls back to the request host when RouteTracer has no address recorded for it, so
        // "pingip" is never null or empty as long as the host isn't.
        if(pingIp == null || "".equals(pingIp)){
            pingIp = data.getHost();
        }

        e.setCustomAttribute("pingip", pingIp);

        // Client IP and server time are read from the configuration when this method runs, not
        // when the request was made.
        e.setCustomAttribute("clientip", SinaAppAgent.agentConfiguration.getClientIp());

        e.setCustomAttribute("servertime", SinaAppAgent.agentConfiguration.getServerTime());

        // Any exception while building the JSONObject, such as header text that isn't JSON, makes
        // the attribute an empty string, so the event is still sent.
        try{
            JSONObject responseHeaderObj = new JSONObject(data.getResponseHeader());
            e.setCustomAttribute("response_header", responseHeaderObj);
        }catch(Exception exception){
            e.setCustomAttribute("response_header", "");
        }

        e.setCustomAttribute("local_dns",getLocalDns());

        // "instant".equals tolerates a null rule; null or any other value takes the non-instant
        // path.
        if("instant".equals(SinaAppAgent.agentConfiguration.getNetworkConfig().rule)){
            e.sendtoAll();
        }else {
            e.sendtoAllNonInstant();
        }
    }

    /**
     * Reports an HTTP error whose status code and detail the caller supplies; sampling and the
     * delivery rule come from the error config, not the network config.
     */
    public static void send(HttpTransactionMeasurement data,int code, String detail){

        if(!SinaAppAgent.agentConfiguration.isAPMEnable()){
            return;
        }

        if(!isIncludedUrl(data.getUrl())){
            return;
        }

        double sampleRange = Math.random();

        if(sampleRange > SinaAppAgent.agentConfiguration.getErrorConfig().sampleRate){
            return;
        }

        SIMACommonEvent e = new SIMACommonEvent("_error", "apm");

        e.setEventMethod("sys");

        e.setCustomAttribute("request_stime", data.getStartTime());
        e.setCustomAttribute("request_etime", data.getRequestEndTime());

        e.setCustomAttribute("dns_stime", 0);
        e.setCustomAttribute("dns_etime", 0);

        e.setCustomAttribute("tcp_stime", 0);
        e.setCustomAttribute("tcp_etime", 0);

        e.setCustomAttribute("ssl_stime", 0);
        e.setCustomAttribute("ssl_etime", 0);

        e.setCustomAttribute("upload_stime", data.getUploadStartTime());
        e.setCustomAttribute("upload_etime", data.getUploadEndTime());

        e.setCustomAttribute("firstpackage_time", data.getFirstPackageTime());
        e.setCustomAttribute("receipt_etime", data.getEndTime());

        e.setCustomAttribute("request_url", data.getUrl());
        e.setCustomAttribute("data_size", data.getBytesReceived());
        e.setCustomAttribute("dnsaddress", data.getHost());
        e.setCustomAttribute("serverip", getServerIp(data.getHost()));

        String pingIp = RouteTracer.getInstance().getByHost(data.getHost());

        if(pingIp == null || "".equals(pingIp)){
            pingIp = data.getHost();
        }

        e.setCustomAttribute("pingip", pingIp);

        e.setCustomAttribute("clientip", SinaAppAgent.agentConfiguration.getClientIp());

        e.setCustomAttribute("servertime", SinaAppAgent.agentConfiguration.getServerTime());

        try{
            JSONObject responseHeaderObj = new JSONObject(data.getResponseHeader());
            e.setCustomAttribute("response_header", responseHeaderObj);
        }catch(Exception exception){
            e.setCustomAttribute("response_header", "");
        }

        e.setCustomAttribute("local_dns",getLocalDns());

        // The code is stringified as given, so 0 or a negative value is sent as "0" or "-1",
        // unlike the exception overload, which blanks non-positive codes.
        e.setCustomAttribute("http_code",String.valueOf(code));

        // error_type is left empty because no exception is available in this overload.
        e.setCustomAttribute("error_type","");

        e.setCustomAttribute("detail",detail);

        if("instant".equals(SinaAppAgent.agentConfiguration.getErrorConfig().rule)){
            e.sendtoAll();
        }else{
            e.sendtoAllNonInstant();
        }
    }

    /**
     * Reports a failed HTTP transaction caused by an exception; the status code is taken from the
     * measurement itself.
     */
    public static void send(HttpTransactionMeasurement data, Exception error){

        if(!SinaAppAgent.agentConfiguration.isAPMEnable()){
            return;
        }

        if(!isIncludedUrl(data.getUrl())){
            return;
        }

        double sampleRange = Math.random();

        if(sampleRange > SinaAppAgent.agentConfiguration.getErrorConfig().sampleRate){
            return;
        }

        SIMACommonEvent e = new SIMACommonEvent("_error", "apm");

        e.setEventMethod("sys");

        e.setCustomAttribute("request_stime", data.getStartTime());
        e.setCustomAttribute("request_etime", data.getRequestEndTime());

        e.setCustomAttribute("dns_stime", 0);
        e.setCustomAttribute("dns_etime", 0);

        e.setCustomAttribute("tcp_stime", 0);
        e.setCustomAttribute("tcp_etime", 0);

        e.setCustomAttribute("ssl_stime", 0);
        e.setCustomAttribute("ssl_etime", 0);

        e.setCustomAttribute("upload_stime", data.getUploadStartTime());
        e.setCustomAttribute("upload_etime", data.getUploadEndTime());

        e.setCustomAttribute("firstpackage_time", data.getFirstPackageTime());
        e.setCustomAttribute("receipt_etime", data.getEndTime());

        e.setCustomAttribute("request_url", data.getUrl());
        e.setCustomAttribute("data_size", data.getBytesReceived());
        e.setCustomAttribute("dnsaddress", data.getHost());
        e.setCustomAttribute("serverip", getServerIp(data.getHost()));

        String pingIp = RouteTracer.getInstance().getByHost(data.getHost());

        if(pingIp == null || "".equals(pingIp)){
            pingIp = data.getHost();
        }

        e.setCustomAttribute("pingip", pingIp);

        e.setCustomAttribute("clientip", SinaAppAgent.agentConfiguration.getClientIp());

        e.setCustomAttribute("servertime", SinaAppAgent.agentConfiguration.getServerTime());

        try{
            JSONObject responseHeaderObj = new JSONObject(data.getResponseHeader());
            e.setCustomAttribute("response_header", responseHeaderObj);
        }catch(Exception exception){
            e.setCustomAttribute("response_header", "");
        }

        e.setCustomAttribute("local_dns",getLocalDns());

        int code = data.getStatusCode();

        // Only positive codes are sent: 404 becomes "404", while 0 becomes "".
        e.setCustomAttribute("http_code", (code > 0 ? String.valueOf(code) : ""));

        // Uses the exception's simple class name, e.g. "SocketTimeoutException" without its
        // package.
        e.setCustomAttribute("error_type",error.getClass().getSimpleName());

        // A null exception message is sent as "" rather than null.
        e.setCustomAttribute("detail",error.getMessage() == null ? "" : error.getMessage());

        if("instant".equals(SinaAppAgent.agentConfiguration.getErrorConfig().rule)){
            e.sendtoAll();
        }else{
            e.sendtoAllNonInstant();
        }
    }


    /**
     * Substrings tested by isExcludedUrl with contains, so "crashlytics" matches any URL that
     * contains that word anywhere. The public, mutable set is filled once by an instance
     * initializer in an anonymous HashSet subclass.
     */
    public static final HashSet<String> EXCLUDED_URLS = new HashSet<String>() {
        {
            add("crashlytics");
            add("http://newsapi.example/?resource=log");
        }
    };

    // An empty url counts as excluded.
    private static boolean isExcludedUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            // Returns on the first entry found inside the URL; HashSet iteration order doesn't
            // affect the result, since any match gives true.
            for (String excludedUrl : EXCLUDED_URLS) {
                if (url.contains(excludedUrl)) {
                    return true;
                }
            }
            return false;
        }

        return true;
    }

    private static boolean isIncludedUrl(String url){

        Set<String> urlSet = SinaAppAgent.agentConfiguration.getApmApiUrl();

        if(urlSet == null || urlSet.size() == 0){
            return false;
        }

        for(String keyword : urlSet){
            if (url.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    // Resolves the host and joins all its addresses with "|"; falls back to the host itself.
    private static String getServerIp(String dnsaddress){
        try {
            StringBuilder sb = new StringBuilder();

            InetAddress[] addresses = InetAddress.getAllByName(dnsaddress);

            for (InetAddress add : addresses) {

                sb.append(add.getHostAddress()).append("|");
            }
            // The length check strips the trailing "|" only when at least one address was
            // appended; otherwise the host name is kept.
            if (sb.length() > 1) {
                dnsaddress = sb.substring(0, sb.length() - 1).toString();
            }
        }catch(Exception e){
        }

        // Returns the original host if resolution threw, because the catch leaves dnsaddress
        // unchanged.
        return dnsaddress;
    }

    /**
     * Reads the two system DNS properties by running getprop through Util.execCmd and joins them:
     * "a" and "b" give "a,b", "a" with an empty dns2 gives "a", and when dns1 is empty the result
     * is whatever dns2 returned, possibly empty.
     */
    private static String getLocalDns(){
        String dns1 = Util.execCmd("getprop net.dns1");
        String dns2 = Util.execCmd("getprop net.dns2");

        String localDns = "";

        if (TextUtils.isEmpty(dns1))
            localDns = dns2;
        else if (TextUtils.isEmpty(dns2))
            localDns = dns1;
        else
            localDns = dns1 + "," + dns2;

        return localDns;
    }

    /**
     * Reports an ANR as an "_anr" event, gated by both the APM switch and the ANR switch.
     */
    public static void send(ANRData data){

        if(!SinaAppAgent.agentConfiguration.isAPMEnable()){
            return;
        }

        if(!SinaAppAgent.agentConfiguration.isANREnable()){
            return;
        }

        ApmConfig.LogConfig anrConfig = SinaAppAgent.agentConfiguration.getAnrConfig();

        // With no ANR config, sampling is skipped entirely, so every ANR passes.
        if(anrConfig != null){
            double sampleRange = Math.random();

            if(sampleRange > anrConfig.sampleRate){
                return;
            }
        }

        SIMACommonEvent e = new SIMACommonEvent("_anr", "apm");

        e.setEventMethod("sys");

        e.setCustomAttribute("memory_consume", data.getMemoryConsume());
        // limited_time carries the configured timeout interval as a string, not a value measured
        // from the ANR.
        e.setCustomAttribute("limited_time", String.valueOf(SinaAppAgent.agentConfiguration.getTimeoutInterval()));
        e.setCustomAttribute("thread_stack", data.getThread());
        e.setCustomAttribute("detail", data.getDetail());

        if(anrConfig != null){
            if("instant".equals(anrConfig.rule)){
                e.sendtoAll();
            }else{
                e.sendtoAllNonInstant();
            }
        }else{
            // A missing ANR config defaults to instant delivery, unlike the WebView,
            // JavaScript-error and network-diagnosis overloads, which default to non-instant.
            e.sendtoAll();
        }
    }

    /**
     * Reports WebView page timings; a null transaction returns before any configuration is read.
     */
    public static void send(WebViewTransaction data){

        if(data == null){
            return;
        }

        if(!SinaAppAgent.agentConfiguration.isAPMEnable()){
            return;
        }

        if(!SinaAppAgent.agentConfiguration.isWebviewEnable()){
            return;
        }

        ApmConfig.LogConfig webviewConfig = SinaAppAgent.agentConfiguration.getWebviewConfig();

        if(webviewConfig != null){
            double sampleRange = Math.random();

            if(sampleRange > webviewConfig.sampleRate){
                return;
            }
        }

        SIMACommonEvent e = new SIMACommonEvent("_webview", "apm");

        e.setEventMethod("sys");

        e.setCustomAttribute("request_url", data.getUrl());
        // Negative timings are clamped to 0 before stringifying, e.g. a response time of -1 is
        // sent as "0", so unset phases never appear as negative values.
        e.setCustomAttribute("response_time", String.valueOf(data.getResponseTime() < 0 ? 0 : data.getResponseTime()));
        e.setCustomAttribute("load_time", String.valueOf(data.getPageLoadTime() < 0 ? 0 : data.getPageLoadTime()));
        e.setCustomAttribute("dns_time", String.valueOf(data.getResolveDNSTime() < 0 ?0 : data.getResolveDNSTime()));
        e.setCustomAttribute("tcp_time", String.valueOf(data.getConnectTime() < 0 ? 0 : data.getConnectTime()));
        // ssl_time is always the integer 0, not a string like the neighboring timing attributes.
        e.setCustomAttribute("ssl_time", 0);
        e.setCustomAttribute("firstpackage_time", String.valueOf(data.getFirstPacketTime() < 0 ? 0 : data.getFirstPacketTime()));
        e.setCustomAttribute("dom_time", String.valueOf(data.getLoadDomTime() < 0 ? 0 : data.getLoadDomTime()));
        e.setCustomAttribute("render_time", String.valueOf(data.getBrowserRenderTime() < 0 ? 0 : data.getBrowserRenderTime()));

        if(webviewConfig != null){
            if("instant".equals(webviewConfig.rule)){
                e.sendtoAll();
            }else{
                e.sendtoAllNonInstant();
            }
        }else{
            e.sendtoAllNonInstant();
        }
    }

    /**
     * Reports a JavaScript error from a WebView as a "_webview_error" event, gated by the
     * WebView-error switch.
     */
    public static void send(JSAction data){

        if(data == null){
            return;
        }

        if(!SinaAppAgent.agentConfiguration.isAPMEnable()){
            return;
        }

        if(!SinaAppAgent.agentConfiguration.isWebviewErrorEnable()){
            return;
        }

        ApmConfig.LogConfig webviewErrorConfig = SinaAppAgent.agentConfiguration.getWebviewErrorConfig();

        if(webviewErrorConfig != null){
            double sampleRange = Math.random();

            if(sampleRange > webviewErrorConfig.sampleRate){
                return;
            }
        }

        SIMACommonEvent e = new SIMACommonEvent("_webview_error", "apm");

        e.setEventMethod("sys");

        e.setCustomAttribute("request_url", data.getUrl());
        // Line and column are sent as strings, and a null message becomes "".
        e.setCustomAttribute("line", String.valueOf(data.getLine()));
        e.setCustomAttribute("col", String.valueOf(data.getColumn()));
        e.setCustomAttribute("detail", data.getMessage() == null ? "" : data.getMessage());

        if(webviewErrorConfig != null){
            if("instant".equals(webviewErrorConfig.rule)){
                e.sendtoAll();
            }else{
                e.sendtoAllNonInstant();
            }
        }else{
            e.sendtoAllNonInstant();
        }
    }

    /**
     * Records a crash as a "_crash" event; a null crash returns before any configuration is read.
     */
    public static void send(Crash data){

        if(data == null){
            return;
        }

        if(!SinaAppAgent.agentConfiguration.isAPMEnable()){
            return;
        }

        if(!SinaAppAgent.agentConfiguration.isCrashEnable()){
            return;
        }

        ApmConfig.LogConfig crashConfig = SinaAppAgent.agentConfiguration.getCrashConfig();

        // With no crash config, sampling is skipped and every crash is recorded.
        if(crashConfig != null){
            double sampleRange = Math.random();

            if(sampleRange > crashConfig.sampleRate){
                return;
            }
        }

        SIMACommonEvent e = new SIMACommonEvent("_crash", "apm");

        e.setEventMethod("sys");

        e.setCustomAttribute("memory_consume", data.getMemoryConsume());
        // data.getExceptionInfo() must be non-null, since both its class name and its message are
        // read here.
        e.setCustomAttribute("name", data.getExceptionInfo().getClassName());
        e.setCustomAttribute("cause", data.getExceptionInfo().getMessage());
        e.setCustomAttribute("thread_stack", data.getStack());
        e.setCustomAttribute("servertime", SinaAppAgent.agentConfiguration.getServerTime());

        // Crash events are stored directly instead of being sent.
        if(crashConfig != null){
            if("instant".equals(crashConfig.rule)){
                InstantTable.getInstance().save(e);
            }else{
                NonInstantTable.getInstance().save(e);
            }
        }else{
            // A missing crash config falls back to the non-instant table.
            NonInstantTable.getInstance().save(e);
        }
    }

    /**
     * Reports a network-diagnosis result (ping and traceroute output for a domain) as a
     * "_netdiagno" event.
     */
    public static void send(NetDiagno data) {

        if(data == null){
            return;
        }

        if(!SinaAppAgent.agentConfiguration.isAPMEnable()){
            return;
        }

        if(!SinaAppAgent.agentConfiguration.isNetdiagnoEnable()){
            return;
        }

        ApmConfig.LogConfig netdiagnoConfig = SinaAppAgent.agentConfiguration.getNetdiagnoConfig();

        // With no diagnosis config, sampling is skipped and the event is always delivered,
        // defaulting to non-instant.
        if(netdiagnoConfig != null){
            double sampleRange = Math.random();

            if(sampleRange > netdiagnoConfig.sampleRate){
                return;
            }
        }

        SIMACommonEvent e = new SIMACommonEvent("_netdiagno", "apm");

        e.setEventMethod("sys");

        e.setCustomAttribute("domain", data.getDomain());
        e.setCustomAttribute("ping_small", data.getPingSmall());
        e.setCustomAttribute("ping_big", data.getPingBig());
        e.setCustomAttribute("traceroute", data.getTraceroute());

        if(netdiagnoConfig != null){
            if("instant".equals(netdiagnoConfig.rule)){
                e.sendtoAll();
            }else{
                e.sendtoAllNonInstant();
            }
        }else{
            e.sendtoAllNonInstant();
        }
    }
}
