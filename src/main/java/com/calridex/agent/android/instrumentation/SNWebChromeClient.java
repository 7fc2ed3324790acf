/*
 * Wraps an app's WebChromeClient so page script can send monitoring records through JavaScript
 * prompt calls, while the other overridden callbacks go to the wrapped client. onJsPrompt checks
 * the prompt message: five fixed messages each select a parser that reads a JSON body from the
 * default value and passes its fields to a bridge. Any other prompt is forwarded. The static
 * reflection helpers read the client already set on a WebView, choosing an internal path by API
 * level, so a caller can fetch that client and hand it to the constructor. The parsers are
 * synchronized on the wrapper, so records from one instance are handled one at a time.
 */
package com.calridex.agent.android.instrumentation;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.calridex.agent.android.logging.ALog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class SNWebChromeClient extends WebChromeClient {

    /**
     * Delegate for every callback this class does not consume. It may be null, in which case each
     * forwarding method returns false or null, or does nothing.
     */
    private WebChromeClient mWebChromeClient;
    /**
     * Receives view, network and script-error records. The two height-named messages go to static
     * methods of SNJavaScriptBridge instead.
     */
    private SNJavaScriptBridge2 mJavaScriptBridge;

    /**
     * Each wrapper owns its own bridge instance. The client is kept as given, including null.
     */
    public SNWebChromeClient(WebChromeClient client) {
        mJavaScriptBridge = new SNJavaScriptBridge2();
        mWebChromeClient = client;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // Super runs first and its return value is ignored; prompts that are not records are left
        // to the delegate.
        super.onJsPrompt(view, url, message, defaultValue, result);

        // Every prompt is logged with its full body, whether it is a record or not.
        ALog.e("onJsPrompt: url:" + url + ", message:" + message + ", defaultValue:" + defaultValue);

        // The message chooses the record kind and defaultValue carries its JSON body; an unknown
        // message is passed to the delegate, or to the WebView's default handling.
        if (message.equals("logView")) {
            parselogView(defaultValue);
        } else if (message.equals("network")) {
            parselogNetwork(defaultValue);
        } else if (message.equals("javascriptError")) {
            parsejavascriptError(defaultValue);
        } else if (message.equals("logJsErrorHight")) {
            parselogJsErrorHight(defaultValue);
        } else if (message.equals("logJsResultHight")) {
            parselogJsResultHeight(defaultValue);
        } else {
            // A non-record prompt returns the delegate's answer. With no delegate, false lets the
            // WebView show its own prompt dialog.
            return mWebChromeClient == null ? false : mWebChromeClient.onJsPrompt(view, url, message, defaultValue, result);
        }
        // A record prompt receives "ok", and returning true tells the WebView not to show
        // its own prompt dialog.
        result.confirm("ok");
        return true;
    }

    /**
     * Both MetricType and INFO are required. For {"MetricType":"a","INFO":"b"} this calls
     * logJsResult("a", "b"). A missing key throws inside getString and the record is dropped
     * silently, and invalid JSON is dropped the same way.
     */
    private synchronized void parselogJsResultHeight(String defaultValue) {
        try{
            JSONObject object = new JSONObject(defaultValue);
            if (object != null){
                String metricType = object.getString("MetricType");
                String info = object.getString("INFO");
                if (metricType != null && info != null){
                    SNJavaScriptBridge.logJsResult(metricType, info);
                }
            }
        }catch (Exception e){
            ;
        }
    }

    /**
     * Every field except ModuleName is required. ModuleName falls back to an empty string through
     * its own inner try, so a record without it is still logged. Line, Colono and ErrorCache go
     * through getInt, so 12.7 becomes 12, and a non-numeric string drops the whole record.
     */
    private synchronized void parselogJsErrorHight(String defaultValue) {
        ALog.e("NBSWebChromeClient parselogJsErrorHight : " + defaultValue);
        try{
            JSONObject object = new JSONObject(defaultValue);
            if (object != null){
                double TimeStamp = object.getDouble("TimeStamp");
                String Msg = object.getString("Msg");
                int Line = object.getInt("Line");
                int Colono = object.getInt("Colono");
                String FileName = object.getString("FileName");
                String Stack = object.getString("Stack");
                String ModuleName = "";
                try {
                    ModuleName = object.getString("ModuleName");
                }catch (Exception e){
                    ;
                }
                int ErrorCache = object.getInt("ErrorCache");
                String Href = object.getString("Href");
                SNJavaScriptBridge.logJsError(TimeStamp, Msg, Line, Colono, FileName, Stack, ModuleName, ErrorCache, Href);
            }
        }catch (Exception e){
            ;
        }
    }


    /**
     * Reads nineteen required fields as strings and passes them, in the same order, to the
     * bridge's logView. If any one is missing, the catch below swallows the error and nothing is
     * logged.
     */
    private synchronized void parselogView(String defaultValue) {
        ALog.e("NBSWebChromeClient parselogView : " + defaultValue);
        try{
            JSONObject object = new JSONObject(defaultValue);
            if (object != null){

                String RequestUrl = object.getString("RequestUrl");
                String Method = object.getString("Method");
                String ResponseTime = object.getString("ResponseTime");
                String PageLoadTime = object.getString("PageLoadTime");
                String ResolveDNSTime = object.getString("ResolveDNSTime");
                String ConnectTime = object.getString("ConnectTime");
                String SslTime = object.getString("SslTime");
                String FetchCacheTime = object.getString("FetchCacheTime");
                String FirstPacketTime = object.getString("FirstPacketTime");
                String LoadDomTime = object.getString("LoadDomTime");
                String BrowserRenderTime = object.getString("BrowserRenderTime");
                String ServerQueueingTime = object.getString("ServerQueueingTime");
                String ApplicationTime = object.getString("ApplicationTime");
                String NetworkTime = object.getString("NetworkTime");
                String FrontEndTime = object.getString("FrontEndTime");
                String TingyunJsErrors = object.getString("TingyunJsErrors");
                String HttpStatuscode = object.getString("HttpStatuscode");
                String ErrorCode = object.getString("ErrorCode");
                String AppData = object.getString("AppData");

                mJavaScriptBridge.logView(RequestUrl, Method, ResponseTime, PageLoadTime, ResolveDNSTime, ConnectTime , SslTime,
                        FetchCacheTime, FirstPacketTime, LoadDomTime, BrowserRenderTime, ServerQueueingTime, ApplicationTime,
                        NetworkTime, FrontEndTime, TingyunJsErrors, HttpStatuscode, ErrorCode, AppData);

            }
        }catch (Exception e){
            ;
        }
    }

    /**
     * Start is read with getLong, so it must be numeric or a numeric string. The other eight
     * fields are read as strings. The JSON key Path feeds the first argument through a lower-case
     * local name.
     */
    private synchronized void parselogNetwork(String defaultValue) {
        ALog.e("NBSWebChromeClient parselogNetwork : " + defaultValue);
        try{
            JSONObject object = new JSONObject(defaultValue);
            if (object != null){

                String path = object.getString("Path");
                String Url = object.getString("Url");
                String Method = object.getString("Method");
                long Start = object.getLong("Start");
                String Latency = object.getString("Latency");
                String Send = object.getString("Send");
                String RespSize = object.getString("RespSize");
                String StatusCode = object.getString("StatusCode");
                String xData = object.getString("xData");

                mJavaScriptBridge.logNetwork(path, Url, Method, Start, Latency, Send, RespSize, StatusCode, xData);

            }
        }catch (Exception e){
            ;
        }
    }

    /**
     * Takes eight required string fields. LineNum and Col stay as text here, unlike the
     * height-named error record, which parses line and column as integers.
     */
    private synchronized void parsejavascriptError(String defaultValue) {
        try{
            JSONObject object = new JSONObject(defaultValue);
            if (object != null){

                String Url = object.getString("Url");
                String RequestMethod = object.getString("RequestMethod");
                String ErrorMsg = object.getString("ErrorMsg");
                String LineNum = object.getString("LineNum");
                String Col = object.getString("Col");
                String Description = object.getString("Description");
                String Href = object.getString("Href");
                String AllStack = object.getString("AllStack");

                mJavaScriptBridge.javascriptError(Url, RequestMethod, ErrorMsg, LineNum, Col,
                        Description, Href, AllStack);

            }
        }catch (Exception e){
            ;
        }
    }

    // Reads the client set on the WebView by reflection; the internal layout differs by API level.
    public static WebChromeClient getWebViewChromeClient(WebView webView){
        WebChromeClient webchromeclient = null;
        try{
            // Example: on SDK 17 the provider path is used, and on SDK 15 or below the callback
            // proxy field is searched. A failure on any path is swallowed below and null is
            // returned, so callers must handle null.
            if(Build.VERSION.SDK_INT <=15){
                webchromeclient = getChromeClientFromCallbackProxy(webView);
            }else if(Build.VERSION.SDK_INT <= 18){
                webchromeclient = getChromeClientFromProvider(webView);
            }else{
                webchromeclient = getChromeClientFromContentsAdapter(webView);
            }
        }catch (Exception e){
        }
        return webchromeclient;
    }

    /**
     * Walks three hops: the provider from getWebViewProvider, that provider's private
     * mContentsClientAdapter field, then the adapter's private mWebChromeClient field.
     * getDeclaredField looks only at the exact runtime class, so a field declared in a superclass
     * is not found and the wrapped NoSuchFieldException is thrown.
     */
    public static WebChromeClient getChromeClientFromContentsAdapter(WebView paramWebView) throws Exception {
        WebChromeClient localWebChromeClient = null;
        try
        {
            Method localMethod = WebView.class.getMethod("getWebViewProvider", new Class[0]);
            Object localObject1 = localMethod.invoke(paramWebView, new Object[0]);
            Field localField1 = localObject1.getClass().getDeclaredField("mContentsClientAdapter");
            localField1.setAccessible(true);
            Object localObject2 = localField1.get(localObject1);
            Field localField2 = localObject2.getClass().getDeclaredField("mWebChromeClient");
            localField2.setAccessible(true);
            localWebChromeClient = (WebChromeClient)localField2.get(localObject2);
        }
        catch (SecurityException localSecurityException)
        {
            // Each checked reflection failure is wrapped in a plain Exception. Runtime failures,
            // such as a null provider or a failed cast, pass through unwrapped.
            throw new Exception(localSecurityException);
        }
        catch (IllegalAccessException localIllegalAccessException)
        {
            throw new Exception(localIllegalAccessException);
        }
        catch (NoSuchFieldException localNoSuchFieldException)
        {
            throw new Exception(localNoSuchFieldException);
        }
        catch (NoSuchMethodException localNoSuchMethodException)
        {
            throw new Exception(localNoSuchMethodException);
        }
        catch (InvocationTargetException localInvocationTargetException)
        {
            throw new Exception(localInvocationTargetException);
        }
        return localWebChromeClient;
    }
    /**
     * The WebView must have exactly one field whose type is the CallbackProxy class, as
     * findFieldByType requires. The proxy's public getWebChromeClient is then called. The plain
     * Exception that findFieldByType throws passes straight through these catches.
     */
    public static WebChromeClient getChromeClientFromCallbackProxy(WebView paramWebView) throws Exception {
        WebChromeClient localWebChromeClient = null;
        try
        {
            Class localClass = Class.forName("android.webkit.CallbackProxy");
            Field field = findFieldByType(WebView.class, localClass, true);
            Object localObject = field.get(paramWebView);
            Method localMethod = localObject.getClass().getMethod("getWebChromeClient", new Class[0]);
            localWebChromeClient = (WebChromeClient)localMethod.invoke(localObject, new Object[0]);
        }
        catch (SecurityException localSecurityException)
        {
            throw new Exception(localSecurityException);
        }
        catch (IllegalAccessException localIllegalAccessException)
        {
            throw new Exception(localIllegalAccessException);
        }
        catch (NoSuchMethodException localNoSuchMethodException)
        {
            throw new Exception(localNoSuchMethodException);
        }
        catch (InvocationTargetException localInvocationTargetException)
        {
            throw new Exception(localInvocationTargetException);
        }
        catch (ClassNotFoundException localClassNotFoundException)
        {
            throw new Exception(localClassNotFoundException);
        }
        return localWebChromeClient;
    }
    /**
     * Here the provider exposes a public getWebChromeClient, so no private field access is needed.
     */
    public static WebChromeClient getChromeClientFromProvider(WebView paramWebView) throws Exception {
        WebChromeClient localWebChromeClient = null;
        try
        {
            Method localMethod1 = WebView.class.getMethod("getWebViewProvider", new Class[0]);
            Object localObject = localMethod1.invoke(paramWebView, new Object[0]);
            Method localMethod2 = localObject.getClass().getMethod("getWebChromeClient", new Class[0]);
            localWebChromeClient = (WebChromeClient)localMethod2.invoke(localObject, new Object[0]);
        }
        catch (SecurityException localSecurityException)
        {
            throw new Exception(localSecurityException);
        }
        catch (IllegalAccessException localIllegalAccessException)
        {
            throw new Exception(localIllegalAccessException);
        }
        catch (NoSuchMethodException localNoSuchMethodException)
        {
            throw new Exception(localNoSuchMethodException);
        }
        catch (InvocationTargetException localInvocationTargetException)
        {
            throw new Exception(localInvocationTargetException);
        }
        return localWebChromeClient;
    }

    /**
     * Searches only the fields declared directly on paramClass1, matching any whose type is
     * paramClass2 or a subtype. A second match throws as ambiguous. With no match it returns null,
     * unless paramBoolean is true, in which case it throws. A found field is made accessible
     * before it is returned.
     */
    public static Field findFieldByType(Class paramClass1, Class paramClass2, boolean paramBoolean)
            throws Exception
    {
        Field localField = null;
        Field[] arrayOfField = paramClass1.getDeclaredFields();
        for (int i = 0; i < arrayOfField.length; i++) {
            if (paramClass2.isAssignableFrom(arrayOfField[i].getType())) {
                if (localField != null) {
                    // Example: two CallbackProxy-typed fields named a and b give "Field is
                    // ambiguous: a, b".
                    throw new Exception("Field is ambiguous: " + localField.getName() + ", " + arrayOfField[i].getName());
                }
                localField = arrayOfField[i];
            }
        }
        if (localField != null) {
            localField.setAccessible(true);
        } else if (paramBoolean) {
            throw new Exception("Could not find field matching type: " + paramClass2.getName());
        }
        return localField;
    }



    /**
     * The remaining overrides forward one to one and none calls super, so with a null delegate the
     * base implementations are not run.
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (mWebChromeClient != null) {
            mWebChromeClient.onProgressChanged(view, newProgress);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // With no delegate, false tells the WebView that this callback will not call
        // filePathCallback.
        return mWebChromeClient == null ? false : mWebChromeClient.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (mWebChromeClient != null) {
            mWebChromeClient.onReceivedTitle(view, title);
        }
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        if (mWebChromeClient != null) {
            mWebChromeClient.onReceivedIcon(view, icon);
        }
    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        if (mWebChromeClient != null) {
            mWebChromeClient.onReceivedTouchIconUrl(view, url, precomposed);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (mWebChromeClient != null) {
            mWebChromeClient.onShowCustomView(view, callback);
        }
    }

    @Override
    @TargetApi(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        if (mWebChromeClient != null) {
            mWebChromeClient.onShowCustomView(view, requestedOrientation, callback);
        }
    }

    @Override
    public void onHideCustomView() {
        if (mWebChromeClient != null) {
            mWebChromeClient.onHideCustomView();
        }
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // False with no delegate means no new window is created for resultMsg.
        return mWebChromeClient == null ? false : mWebChromeClient.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public void onRequestFocus(WebView view) {
        if (mWebChromeClient != null) {
            mWebChromeClient.onRequestFocus(view);
        }
    }

    @Override
    public void onCloseWindow(WebView window) {
        if (mWebChromeClient != null) {
            mWebChromeClient.onCloseWindow(window);
        }
    }

    /**
     * Unlike prompts, alerts are not inspected. False lets the WebView show its own dialog.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return mWebChromeClient == null ? false : mWebChromeClient.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return mWebChromeClient == null ? false : mWebChromeClient.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        return mWebChromeClient == null ? false : mWebChromeClient.onJsBeforeUnload(view, url, message, result);
    }

    @Deprecated
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota,
                                        WebStorage.QuotaUpdater quotaUpdater) {
        if (mWebChromeClient != null) {
            mWebChromeClient.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
        }
    }

    @Deprecated
    @Override
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
        if (mWebChromeClient != null) {
            mWebChromeClient.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (mWebChromeClient != null) {
            mWebChromeClient.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        if (mWebChromeClient != null) {
            mWebChromeClient.onGeolocationPermissionsHidePrompt();
        }
    }

    @Deprecated
    @Override
    public boolean onJsTimeout() {
        return mWebChromeClient == null ? false : mWebChromeClient.onJsTimeout();
    }

    @Deprecated
    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        if (mWebChromeClient != null) {
            mWebChromeClient.onConsoleMessage(message, lineNumber, sourceID);
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Console messages pass straight through, because records travel only through prompts.
        return mWebChromeClient == null ? false : mWebChromeClient.onConsoleMessage(consoleMessage);
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return mWebChromeClient == null ? null : mWebChromeClient.getDefaultVideoPoster();
    }

    @Override
    public View getVideoLoadingProgressView() {
        return mWebChromeClient == null ? null : mWebChromeClient.getVideoLoadingProgressView();
    }

    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        if (mWebChromeClient != null) {
            mWebChromeClient.getVisitedHistory(callback);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onPermissionRequest(PermissionRequest request) {
      if (mWebChromeClient != null) {
        mWebChromeClient.onPermissionRequest(request);
      }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
      if (mWebChromeClient != null) {
        mWebChromeClient.onPermissionRequestCanceled(request);
      }
    }

    /**
     * This is not an override. It is looked up on the delegate's runtime class with getMethod, so
     * only a public openFileChooser with exactly these three parameter types is found. Otherwise a
     * stack trace is printed and uploadFile is not passed on.
     */
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        if (mWebChromeClient != null) {
            try {
                Method method = mWebChromeClient.getClass().getMethod("openFileChooser",  new Class[]{ValueCallback.class, String.class, String.class});
                try {
                    method.invoke(mWebChromeClient, uploadFile, acceptType, capture);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

}
