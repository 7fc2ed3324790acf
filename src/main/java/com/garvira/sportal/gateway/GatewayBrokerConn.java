package com.garvira.sportal.gateway;

import com.garvira.sportal.jni.SPLibBridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 网关客户端连接
 */
public class GatewayBrokerConn {

    /** 网络请求超时时间 */
    public static final int TIMEOUT = 90 * 1000;

    /**
     * 简单的请求-回应
     */
    public static String pingPongMsg(String msgid, String msgbody) {
        String result;
        GatewayBrokerConn conn = open();
        if (null != conn) {
            result = conn.sendAndRecv(msgid, msgbody);
            conn.close();
        } else {
            // Used when the socket cannot be opened; the quoted code parses as a number other than
            // -1, so GatewayBroker stops retrying and reports it.
            result =  "{\"errcode\":\"268435455\",\"errmsg\":\"未知错误\",\"data\":{}}";
        }

        return result;
    }

    /**
     * 打开连接
     *
     * @return 成功返回连接结构,否则返回null
     */
    public static GatewayBrokerConn open() {
        // Any failure to connect, including a timeout, becomes null instead of an exception.
        GatewayBrokerConn conn = null;
        try {
            conn = new GatewayBrokerConn();
        } catch (Exception e) {
            conn = null;
        }
        return conn;
    }

    private Socket socket;
    private InputStream input;
    private OutputStream output;

    private GatewayBrokerConn() throws IOException {
        this.socket = new Socket();

        // Connecting waits up to 60 seconds; after that, each read waits up to TIMEOUT, 90
        // seconds, before throwing.
        this.socket.connect(new InetSocketAddress("127.0.0.1", SPLibBridge.getProxyPort()), 60000);
        this.socket.setSoTimeout(TIMEOUT);
        this.input = this.socket.getInputStream();
        this.output = this.socket.getOutputStream();
    }

    /**
     * 发送与接收消息
     */
    public String sendAndRecv(final String msgid, final String msgbody)
    {
        msgbody.getBytes();
        try {
            // 发送
            String msgid_2_body = msgid + "," + msgbody;
            final byte[] msgCtxBytes = msgid_2_body.getBytes();
            // A 10-byte payload gets an 18-byte buffer: 4 bytes for PMSG, 4 for the length 10,
            // then the payload. The length counts encoded bytes, not characters, since getBytes
            // uses the default charset.
            final ByteBuffer header = ByteBuffer.allocate(8 + msgCtxBytes.length);
            header.order(ByteOrder.BIG_ENDIAN);
            header.put("PMSG".getBytes());
            header.putInt(msgCtxBytes.length);
            header.put(msgCtxBytes);
            this.write(header.array(), 0, header.array().length);

            // 接收
            byte[] dataBuff = new byte[2048];
            // 先读取包头
            int got = 0;
            // read may return fewer bytes than asked for, so the 4-byte length is gathered in a
            // loop; end of stream (-1) fails at once.
            while (got < 4) {
                int n = this.read(dataBuff, got, 4 - got);
                if (n <= 0) {
                    throw new Exception("网络错误");
                }
                got += n;
            }
            // Reuses the send buffer, which is at least 8 bytes long, to decode the reply length
            // as big-endian from its first 4 bytes.
            header.clear();
            header.put(dataBuff, 0, 4).rewind();
            int content_size = header.getInt();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(content_size);
            // 再读取包体
            while (content_size > 0) {
                // The body is copied in chunks of at most 2048 bytes; 5000 bytes take reads of
                // 2048, 2048 and 904 when each read fills its request.
                int count = this.read(dataBuff, 0, Math.min(content_size, dataBuff.length));
                if (count <= 0) {
                    break;
                }
                outputStream.write(dataBuff, 0, count);
                content_size -= count;
            }
            // A stream that ends before the declared length becomes an error instead of a short
            // body.
            if (content_size > 0) {
                throw new Exception("网络错误");
            }
            return outputStream.toString();
        } catch (Exception e) {
            // The -1 errcode makes GatewayBroker try again.
            return "{\"errcode\":\"-1\",\"errmsg\":\"" + e.getMessage() + "\",\"data\":{}}";
        }
    }

    /** 底层方式,写入数据 */
    public void write(byte[] buffer, int offset,
                      int byteCount) throws IOException {

        this.output.write(buffer, offset, byteCount);
        this.output.flush();
    }

    /** 读取数据 */
    public int read(byte[] buffer) throws IOException {
        return this.read(buffer, 0, buffer.length);
    }

    /**
     * 读取数据
     *
     * @return 读取的字节数
     */
    public int read(byte[] buffer, int byteOffset, int byteCount)
            throws IOException {

        return this.input.read(buffer, byteOffset, byteCount);
    }

    /** 关闭连接 */
    public void close() {
        // Each step ignores its own failure and clears its field, so close always reaches the
        // socket and is harmless to call twice.
        if (null != this.input) {
            try {
                this.input.close();
            } catch (Exception e) {
            }
            this.input = null;
        }

        if (null != this.output) {
            try {
                this.output.close();
            } catch (Exception e) {
            }
            this.output = null;
        }

        if (null != this.socket) {
            try {
                this.socket.close();
            } catch (Exception e) {
            }
            this.socket = null;
        }
    }
}
