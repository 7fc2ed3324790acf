package com.calridex.agent.android.instrumentation;

import com.calridex.agent.android.SinaAppAgent;

import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Wraps an app's HTTP connection so that its request is measured and reported, while APM is on.
 * Other connections, and every connection while APM is off, are returned as they are.
 */
public class HttpInstrumentation {

    public static URLConnection openConnection(URLConnection connection) {
        if (!shouldWrap(connection)) {
            return connection;
        }
        String url = connection.getURL().toString();
        // the host is pinged for its address and, when configured, diagnosed
        RouteTracer.getInstance().add(url);
        TracerRoute.getInstance().add(url);
        return new HttpURLConnectionExtension((HttpURLConnection) connection);
    }

    /**
     * A connection through a proxy is measured, but its host is not traced: the route goes to the
     * proxy.
     */
    public static URLConnection openConnectionWithProxy(URLConnection connection) {
        if (!shouldWrap(connection)) {
            return connection;
        }
        return new HttpURLConnectionExtension((HttpURLConnection) connection);
    }

    private static boolean shouldWrap(URLConnection connection) {
        return connection instanceof HttpURLConnection
                && !(connection instanceof HttpURLConnectionExtension)
                && SinaAppAgent.agentConfiguration.isAPMEnable();
    }
}
