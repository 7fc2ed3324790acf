/*
 * Opens a TCP connection to the gateway and exchanges BinMessage frames over it. The constructor
 * checks the address and that a network is connected, then connects with a 10-second timeout,
 * optionally through a SOCKS proxy. send writes whole frames under a lock. sendAndReceive sends a
 * frame and then reads one reply with a temporary 30-second read timeout. readMessage is the
 * blocking read used by a reader thread and turns a thread interrupt into InterruptedException.
 * read decodes the type byte, the variable-length length and the body.
 */
package com.sina.push.net.transport;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.sina.push.exception.PushException;
import com.sina.push.exception.PushParseException;
import com.sina.push.utils.LogUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.util.List;

/**
 * 与网关的TCP长连接，按BinMessage的帧格式收发。useProxy时经系统为该地址选出的SOCKS代理连接。
 */
public class SocketConnection {

    private static final int CONNECT_TIMEOUT = 10000;
    /** sendAndReceive等待应答的时长 */
    private static final int REPLY_TIMEOUT = 30000;
    /**
     * Upper limit for an incoming body, 1 MiB. Larger declared lengths are rejected before any
     * buffer is allocated.
     */
    private static final int MAX_BODY_SIZE = 1024 * 1024;

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;

    public SocketConnection(String host, int port, Context context, boolean useProxy)
            throws IOException, PushException {
        // Empty hosts and ports outside 1..65535 fail with PushException before any network work
        // starts.
        if (TextUtils.isEmpty(host) || port <= 0 || port > 0xFFFF) {
            throw new PushException("invalid gateway address " + host + ":" + port);
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // With no connected network, this fails with an IOException before a socket is created, so
        // there is nothing to close.
        if (info == null || !info.isConnected()) {
            throw new IOException("NoSignalException");
        }
        // With useProxy, the socket uses the first SOCKS proxy chosen for this address, or
        // connects directly if there is none.
        socket = new Socket(useProxy ? selectProxy(host, port) : Proxy.NO_PROXY);
        try {
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        } catch (IOException e) {
            // Closes the half-open socket on any connect or stream failure and rethrows, so a
            // failed constructor leaves no open socket behind.
            socket.close();
            throw e;
        }
        LogUtil.info("SocketConnection connected to " + host + ":" + port + (useProxy ? " via proxy" : ""));
    }

    private static Proxy selectProxy(String host, int port) {
        try {
            List<Proxy> proxies = ProxySelector.getDefault().select(new URI("socket://" + host + ":" + port));
            for (Proxy proxy : proxies) {
                if (proxy.type() == Proxy.Type.SOCKS) {
                    return proxy;
                }
            }
        } catch (Exception e) {
            LogUtil.error("select proxy failed", e);
        }
        return Proxy.NO_PROXY;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Synchronized so frames sent from different threads are never interleaved on the stream.
     */
    public synchronized void send(BinMessage message) throws IOException {
        out.write(message.toBytes());
        out.flush();
    }

    /**
     * 发送一帧并等待下一帧应答，最多等待30秒
     */
    public BinMessage sendAndReceive(BinMessage message) throws IOException, PushException {
        send(message);
        // The previous read timeout is saved so that the reader thread gets its own timeout back
        // after this exchange.
        int oldTimeout = socket.getSoTimeout();
        socket.setSoTimeout(REPLY_TIMEOUT);
        try {
            return read();
        } finally {
            // If the read failed because the socket was closed, setting the timeout would throw,
            // so the restore is skipped.
            if (!socket.isClosed()) {
                socket.setSoTimeout(oldTimeout);
            }
        }
    }

    /**
     * 阻塞读取下一帧。线程被中断后（stopThread先关闭socket再中断）抛出InterruptedException。
     */
    public BinMessage readMessage() throws IOException, PushException, InterruptedException {
        // Thread.interrupted also clears the flag, so each interrupt is reported once.
        if (Thread.interrupted()) {
            throw new InterruptedException("SocketConnection interrupted");
        }
        try {
            return read();
        } catch (IOException e) {
            // An IOException raised because the socket was closed during an interrupt is reported
            // as InterruptedException. Other I/O errors pass through unchanged.
            if (Thread.interrupted()) {
                throw new InterruptedException("SocketConnection interrupted: " + e.getMessage());
            }
            throw e;
        }
    }

    /**
     * Decodes the same format that encodeLength writes. The top two bits of the first length byte
     * give how many more bytes follow. For example, 41 2C gives one extra byte and a length of
     * (0x01 << 8) | 0x2C = 300.
     */
    private BinMessage read() throws IOException, PushException {
        int type = in.readUnsignedByte();
        int first = in.readUnsignedByte();
        int length = first & 0x3F;
        int extra = (first & 0xC0) >> 6;
        for (int i = 0; i < extra; i++) {
            length = (length << 8) | in.readUnsignedByte();
        }
        if (length > MAX_BODY_SIZE) {
            throw new PushParseException("SocketConnection: frame too large " + length);
        }
        byte[] body = new byte[length];
        // readFully blocks until the whole body arrives and throws EOFException if the stream ends
        // first.
        in.readFully(body);
        return new BinMessage(type, body);
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            LogUtil.error("SocketConnection close", e);
        }
    }
}
