package com.calridex.agent.android.instrumentation.webview;

/**
 * Where a web request came from: the page load itself or an AJAX call of the page. The ordinal is
 * serialised.
 */
public enum HttpLibType {
    Webview,
    WebviewAJAX
}
