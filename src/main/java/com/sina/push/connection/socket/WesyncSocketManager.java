/*
 * Opens a TLS connection to one fixed host and port, checking the server against the TrustManagers
 * passed in. It keeps the last socket it handed out, so that shutdown can close it from another
 * thread.
 */
package com.sina.push.connection.socket;

import android.content.Context;

import com.sina.push.utils.LogUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * 为wesync建立的TLS连接，信任给定的TrustManager
 */
public class WesyncSocketManager {

    private final Context context;
    private final String host;
    private final int port;
    private final TrustManager[] trustManagers;
    private final int timeout;
    private volatile Socket socket;

    public WesyncSocketManager(Context context, String host, int port, TrustManager[] trustManagers, int timeout) {
        this.context = context;
        this.host = host;
        this.port = port;
        this.trustManagers = trustManagers;
        this.timeout = timeout;
    }

    public Socket createSocket() throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered; with a null random
        // source the provider uses its default.
        ssl.init(null, trustManagers, null);
        Socket plain = new Socket();
        SSLSocket tls = null;
        try {
            plain.connect(new InetSocketAddress(host, port), timeout);
            // Layered over the plain socket, which is already connected, with autoClose true, so
            // closing tls also closes plain.
            tls = (SSLSocket) ssl.getSocketFactory().createSocket(plain, host, port, true);
            tls.startHandshake();
            socket = tls;
            return tls;
        } catch (Exception e) {
            // If the connect or the handshake fails, the partly opened socket is closed and then
            // the original exception is rethrown.
            try {
                if (tls != null) {
                    tls.close();
                } else {
                    plain.close();
                }
            } catch (IOException closeError) {
                LogUtil.error("WesyncSocketManager createSocket", closeError);
            }
            throw e;
        }
    }

    public void shutdown() {
        Socket s = socket;
        // Cleared before closing, so a later shutdown with no createSocket in between does
        // nothing.
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                LogUtil.error("WesyncSocketManager shutdown", e);
            }
        }
    }
}
