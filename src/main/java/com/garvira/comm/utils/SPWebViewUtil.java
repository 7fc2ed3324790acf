/*
 * Sets the HTTP and HTTPS proxy system properties for the whole process, with the port as decimal
 * text, and always returns true.
 */
package com.garvira.comm.utils;

import android.webkit.WebView;

/**
 * WebView 走 HTTP 代理：设置进程的代理属性，WebView 的网络栈按这些属性取代理。
 */
public class SPWebViewUtil {

    public static boolean setProxy(WebView webview, String host, int port) {
        String p = String.valueOf(port);
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", p);
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", p);
        return true;
    }
}
