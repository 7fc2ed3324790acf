// Stand-in for the push gateway on gateway.example:4828 (see StubServer). It speaks the client's binary frames:
// [type: 1 byte][length field][body], where a length field's first two bits give its size in bytes (1 to 4) and the
// rest is the big-endian value; strings are a length field and UTF-8. It answers connect/auth, login and heartbeat,
// and pushes a notice from stubs/server/data/notices.json to every logged-in client when asked over HTTP.
package merpserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class PushGateway {
    public static final int PORT = 4828;
    static final int CONNECT = 0x0c, AUTH_RESULT = 0x0d, LOGIN = 0x0e, LOGIN_RESULT = 0x0f, HEARTBEAT = 0x10,
            HEARTBEAT_REPLY = 0x11, PUSH_ACK = 0x12, PUSH = 0x13, DISCONNECT = 0x14, SMART_HEARTBEAT = 0x22,
            SMART_HEARTBEAT_REPLY = 0x23;

    /** A logged-in client. */
    static final class Session {
        final Socket socket;
        String aid;
        long appid;

        Session(Socket socket) {
            this.socket = socket;
        }

        /**
         * pushNotice calls this on an HTTP thread while serve answers on the client's own thread,
         * both on the same socket; synchronized keeps a frame's type, length and body writes
         * together.
         */
        synchronized void send(int type, byte[] body) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(type);
            out.write(length(body.length));
            out.write(body);
            out.flush();
        }
    }

    static final List<Session> sessions = new CopyOnWriteArrayList<>();
    private static final AtomicInteger msgIds = new AtomicInteger(1);
    private static ServerSocket server;

    private PushGateway() {
    }

    static synchronized void start() throws IOException {
        if (server != null) return;
        ServerSocket bound = new ServerSocket();
        bound.setReuseAddress(true);
        bound.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        server = bound;
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve(new Session(s)), "push-client");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "push-gateway");
        t.setDaemon(true);
        t.start();
        StubServer.route("push_send", r -> Json.write(pushNotice(r.get("id"))));
        StubServer.route("push_drop", r -> Json.write(Map.of("dropped", drop())));
    }

    static synchronized void stop() throws IOException {
        if (server == null) return;
        server.close();
        server = null;
        drop();
    }

    /** Closes every client connection, as a gateway restart does; the clients reconnect. */
    static int drop() {
        int n = sessions.size();
        for (Session s : sessions) {
            try {
                s.socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        sessions.clear();
        return n;
    }

    /** Pushes the notice with that id to every logged-in client; answers how many it reached. */
    static Map<String, Object> pushNotice(String id) throws IOException {
        Map<String, Object> notice = StubServer.find("notices", "id", id);
        Map<String, Object> out = new LinkedHashMap<>();
        if (notice == null) {
            out.put("result", "no notice " + id);
            return out;
        }
        Map<String, Object> entry = new LinkedHashMap<>(notice);
        entry.remove("id");
        int reached = 0;
        for (Session s : sessions) {
            String msgId = String.valueOf(msgIds.getAndIncrement());
            Map<String, Object> mps = new LinkedHashMap<>();
            mps.put("uniq_id", msgId);
            mps.put("title", notice.get("title"));
            mps.put("content", Json.write(List.of(entry)));
            mps.put("display", "0");
            Map<String, Object> push = new LinkedHashMap<>();
            push.put("app-id", s.appid);
            push.put("mps", mps);
            Body b = new Body().str(msgId).str(Json.write(push)).u8(1);
            s.send(PUSH, b.bytes());
            StubServer.log.add("push " + msgId + " to " + s.aid + ": " + notice.get("title"));
            reached++;
        }
        out.put("result", "ok");
        out.put("reached", reached);
        return out;
    }

    private static void serve(Session s) {
        try {
            DataInputStream in = new DataInputStream(s.socket.getInputStream());
            while (true) {
                int type = in.read();
                if (type < 0) break;
                // The whole body is read before dispatch, so a case that reads fewer fields than
                // were sent, like HEARTBEAT, still leaves the stream at the next frame's type
                // byte.
                byte[] body = new byte[(int) readLength(in)];
                in.readFully(body);
                Reader r = new Reader(body);
                switch (type) {
                    case CONNECT: {
                        String aid = r.str();
                        r.str();
                        r.str();
                        long appid = r.u32();
                        boolean known = StubServer.find("push_apps", "appid", appid) != null;
                        if (aid.isEmpty()) aid = "aid" + Long.toHexString(System.nanoTime());
                        s.send(AUTH_RESULT, new Body().u8(known ? 0 : 1).str(aid).u8(0).str("gateway.example").u16(PORT).bytes());
                        StubServer.log.add("push connect " + aid + " app " + appid + (known ? "" : " refused"));
                        break;
                    }
                    case LOGIN: {
                        r.str();
                        s.appid = r.u32();
                        s.aid = r.str();
                        boolean known = StubServer.find("push_apps", "appid", s.appid) != null;
                        s.send(LOGIN_RESULT, new Body().u8(known ? 0 : 1).bytes());
                        // Only a login whose appid is in push_apps joins sessions, so only these
                        // receive pushNotice frames; the finally block removes the session again
                        // when the connection ends.
                        if (known) sessions.add(s);
                        StubServer.log.add("push login " + s.aid + (known ? "" : " refused"));
                        break;
                    }
                    case HEARTBEAT:
                        s.send(HEARTBEAT_REPLY, new Body().u16(heartbeatSeconds()).bytes());
                        break;
                    case SMART_HEARTBEAT:
                        s.send(SMART_HEARTBEAT_REPLY, new Body().u16(heartbeatSeconds()).bytes());
                        break;
                    case PUSH_ACK:
                        StubServer.log.add("push ack " + r.str() + " from " + r.str());
                        break;
                    default:
                        StubServer.log.add("push frame 0x" + Integer.toHexString(type) + " from " + s.aid);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            sessions.remove(s);
            try {
                s.socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private static int heartbeatSeconds() {
        return Integer.parseInt(String.valueOf(StubServer.find("settings", "name", "push_heartbeat").get("value")));
    }

    /**
     * The top two bits of the first byte give the number of bytes that follow. For example, 300
     * (0x12c) is below 0x4000, so it is written as 0x41 0x2c.
     */
    static byte[] length(long n) {
        if (n < 0x40) return new byte[] {(byte) n};
        if (n < 0x4000) return new byte[] {(byte) (0x40 | (n >> 8)), (byte) n};
        if (n < 0x400000) return new byte[] {(byte) (0x80 | (n >> 16)), (byte) (n >> 8), (byte) n};
        return new byte[] {(byte) (0xc0 | (n >> 24)), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
    }

    static long readLength(InputStream in) throws IOException {
        int first = in.read();
        if (first < 0) throw new IOException("end of stream");
        // Decoding 0x41 0x2c: v starts at 0x01, first >> 6 is 1, so one more byte is read, and (1
        // << 8) | 0x2c gives 300.
        long v = first & 0x3f;
        for (int i = first >> 6; i > 0; i--) {
            int b = in.read();
            if (b < 0) throw new IOException("end of stream");
            v = (v << 8) | b;
        }
        return v;
    }

    /** Builds a frame body. */
    static final class Body {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Body str(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.writeBytes(length(b.length));
            out.writeBytes(b);
            return this;
        }

        Body u8(int v) {
            out.write(v);
            return this;
        }

        Body u16(int v) {
            out.write(v >> 8);
            out.write(v);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    /** Reads a frame body. */
    static final class Reader {
        private final java.io.ByteArrayInputStream in;

        Reader(byte[] body) {
            in = new java.io.ByteArrayInputStream(body);
        }

        String str() throws IOException {
            byte[] b = new byte[(int) readLength(in)];
            if (in.read(b, 0, b.length) != b.length && b.length > 0) throw new IOException("short string");
            return new String(b, StandardCharsets.UTF_8);
        }

        long u32() {
            long v = 0;
            for (int i = 0; i < 4; i++) v = (v << 8) | in.read();
            return v;
        }
    }
}
