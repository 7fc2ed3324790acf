package com.garvira.sportal.gateway;

import android.annotation.SuppressLint;
import android.net.VpnService;

import com.garvira.PLog;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.service.PortalSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.Security;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class GatewayLink {
    /**
     * Milliseconds. Used as the connect timeout for both direct and relay connections; no read
     * timeout is set here.
     */
    public static final int TIMEOUT = 90 * 1000; // 90 seconds
    private Socket socket;
    private OutputStream output;
    private InputStream input;

    /**
     * Case-insensitive exact match. Returns false for null, since equalsIgnoreCase on the literal
     * accepts a null argument.
     */
    public static boolean isSSLSMXSM4(String smxEncryptAlgorithm) {
        return "RSA-SM4-SHA1".equalsIgnoreCase(smxEncryptAlgorithm);
    }

    @SuppressLint("TrulyRandom")
    public static SSLSocket createSSLSocket(String host, int port) {
        SSLSocket sslSocket = null;
        try {
            // Sets the JVM-wide DNS cache lifetime to 5 seconds, which affects every later lookup
            // in the process.
            Security.setProperty("networkaddress.cache.ttl", "5");

            SSLContext sslContext = SSLContext.getInstance("SSL");
            // Null key and trust managers select the platform defaults, so the handshake checks
            // the server certificate against the default trust store.
            sslContext.init(null, null, new SecureRandom());
            SSLSocketFactory sf = sslContext.getSocketFactory();

            Socket tcpSocket = new Socket();
            tcpSocket.connect(new InetSocketAddress(host, port),TIMEOUT);
            // Layers TLS over the already connected TCP socket. Passing true makes closing the SSL
            // socket also close the TCP socket.
            sslSocket = (SSLSocket) sf.createSocket(tcpSocket, host, port, true);

            sslSocket.startHandshake();
            // The handshake does not check the host name, so the default verifier compares host
            // with the peer certificate. A mismatch is thrown and handled like any other failure.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
                throw new SSLPeerUnverifiedException("Hostname mismatch: " + host);
            }
        } catch (Exception ex) {
            PLog.i(ex.getLocalizedMessage());
            PLog.v(ex);
            // Every failure, from connect to the hostname check, ends here, and the method returns
            // null instead of throwing.
            if (null != sslSocket) {
                try {
                    sslSocket.close();
                } catch (Exception er) {
                    PLog.v(er);
                }
                sslSocket = null;
            }
        }
        return sslSocket;
    }

    public static Socket createSocket(String host, int port) {
        return createSocket(host, port, null, false, null);
    }

    public static Socket createSocket(String host, int port, String sni) {
        return createSocket(host, port, sni, false, null);
    }

    public static Socket createSocket(String host, int port, String sni, boolean twoWay) {
        return createSocket(host, port, sni, twoWay, null);
    }

    public static Socket createSocket(String host, int port, String sni, boolean twoWay, VpnService vpnservice) {
        Socket socket = null;

        try {
            // 预先进行 VpnAddress 的配置
            PortalSession.setVpnAddress(host, port, sni);

            socket = new Socket();
            // Port 0 picks a free local port now, so getLocalPort is valid before connect and can
            // be given to SPLibBridge for two-way forwarding.
            socket.bind(new InetSocketAddress(0));

            // 双向转发时需要 SPLibBridge 知道 tcp_localport
            if (twoWay)
                SPLibBridge.setTunnelOptions(0, socket.getLocalPort(), 16, null);

            if (null != vpnservice) {
                // 用于内部转发打开隧道时，防止VPN接口循环调用。
                vpnservice.protect(socket);
            }

            InetSocketAddress address = new InetSocketAddress("127.0.0.1", SPLibBridge.getRelayPort());

            socket.connect(address, TIMEOUT);
        } catch (Exception ex) {
            PLog.i(ex.getLocalizedMessage());
            PLog.v(ex);
            // Any failure closes the partly built socket and yields null.
            if (null != socket) {
                try {
                    socket.close();
                } catch (Exception er) {
                    PLog.v(er);
                }
                socket = null;
            }
        }
        return socket;
    }

    public GatewayLink() {
        this.socket = null;
        this.output = null;
        this.input = null;
    }

    /**
     * Wraps a socket that is already connected. If its streams cannot be obtained, the socket is
     * kept but read and write will fail.
     */
    public GatewayLink(Socket sock) {
        this.socket = sock;
        try {
            this.input = this.socket.getInputStream();
            this.output = this.socket.getOutputStream();
        } catch (Exception er) {
            PLog.v(er);
        }
    }

    public Socket socket() {
        return this.socket;
    }

    public boolean isClosed() {
        return (this.socket == null || this.socket.isClosed());
    }

    public boolean open(String host, int port, String sni) {
        return this.open(host, port, sni, false, null);
    }

    public boolean open(String host, int port, String sni, boolean twoWay) {
        return this.open(host, port, sni, twoWay, null);
    }

    public boolean open(String host, int port, String sni, boolean twoWay, VpnService vpnservice) {
        // Releases any previous socket first, so a link holds at most one connection. On failure
        // the link is left closed and false is returned.
        this.close();
        this.socket = createSocket(host, port, sni, twoWay, vpnservice);
        if (this.socket != null) {
            try {
                this.input = this.socket.getInputStream();
                this.output = this.socket.getOutputStream();
                return true;
            } catch (Exception er) {
                PLog.v(er);
                this.close();
            }
        }
        return false;
    }

    /**
     * Each resource is closed on its own and its field cleared, so one failing close does not skip
     * the others, and a second close does nothing.
     */
    public void close() {
        if (this.input != null) {
            try {
                this.input.close();
            } catch (Exception er) {
            }
            this.input = null;
        }
        if (this.output != null) {
            try {
                this.output.close();
            } catch (Exception er) {
            }
            this.output = null;
        }
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (Exception er) {
            }
            this.socket = null;
        }
    }

    /**
     * Flushes after every write. Needs an open link; otherwise output is null and a
     * NullPointerException is thrown.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        this.output.write(b, off, len);
        this.output.flush();
    }

    public int read(byte[] b) throws IOException {
        return this.read(b, 0, b.length);
    }

    /**
     * Returns the stream's byte count, or -1 at end of stream. Like write, it needs an open link.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        return this.input.read(b, off, len);
    }
}
