package com.calridex.agent.android.instrumentation.webview;

/**
 * The ordinal is what gets serialised, so the order stays fixed.
 */
public enum RequestMethodType {
    OPTIONS,
    GET,
    HEAD,
    POST,
    PUT,
    DELETE,
    TRACE
}
