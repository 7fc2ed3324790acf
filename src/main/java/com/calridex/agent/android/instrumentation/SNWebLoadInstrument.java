/*
 * Static helpers used in place of WebView.loadUrl and setWebViewClient that add an id header to
 * page loads and an id tag to the user agent before making the real call. Both loadUrl overloads
 * take the value from crocessHeaderStr and add the header only when that value is non-empty.
 */
package com.calridex.agent.android.instrumentation;

import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

public class SNWebLoadInstrument {
    public static void loadUrl(WebView webView, String string) {
        Map<String,String> additionalHttpHeaders = new HashMap<String,String>();
        try{
            String cookie = crocessHeaderStr();
            if (!TextUtils.isEmpty(cookie)){
                additionalHttpHeaders.put("X-Tingyun-Id", cookie);
            }
        }catch (Exception e){
             ;
        }
        if (additionalHttpHeaders.size()>0){
            webView.loadUrl(string, additionalHttpHeaders);
        }else{
            webView.loadUrl(string);
        }
    }

    /**
     * The caller's map is changed in place, and an id header the caller already set is kept. A
     * null map throws inside the try, is swallowed, and loadUrl then receives null.
     */
    public static void loadUrl(WebView webView, String string, Map<String,String> additionalHttpHeaders) {
        try{
            if (!additionalHttpHeaders.containsKey("X-Tingyun-Id")){
                String cookie = crocessHeaderStr();
                if (!TextUtils.isEmpty(cookie)){
                    additionalHttpHeaders.put("X-Tingyun-Id", cookie);
                }
            }
        }catch (Exception e){
            ;
        }
        webView.loadUrl(string, additionalHttpHeaders);
    }

    public static void setWebViewClient(WebView webView, WebViewClient webViewClient){
        String userAgent;
        try {
            userAgent = webView.getSettings().getUserAgentString();
            // The contains check keeps repeated calls from appending the tag twice. A failure here
            // still lets the client be set below.
            if(!TextUtils.isEmpty(userAgent) && !userAgent.contains("X-Tingyun-Id")){
                userAgent += " X-Tingyun-Id/"+crocessHeaderStr();
                webView.getSettings().setUserAgentString(userAgent);
            }
        } catch (Exception e) {
            ;
        }
        webView.setWebViewClient(webViewClient);
    }

    private static String crocessHeaderStr(){
        return "";
    }

}
