// Stand-in for the secure gateway (SSL VPN) on sslvpn.corp.example / vpn.corp.example that the VPN SDK
// (com.garvira.sportal) reaches through its native relay. The native stand-in (stubs/native) runs no relay and hands
// the SDK this server's port: system property sportal.gateway.port (the surefire argLine sets it, since the code's
// vpn_port 443 is the HTTPS stand-in's). Plain TCP, big-endian frames:
//   TLV request  tag u32 | len u32 | value               value of a JSON message = u32 length + UTF-8 JSON
//   TLV reply    tag|0x80000000 u32 | len u32 (= 4 + body) | errcode u32 | body
//   PMSG request "PMSG" | len u32 | "msgid,json"          reply: len u32 | {"errcode","errmsg","data"}
// It answers get portal, login (and login renew), user data, host bind, logout and heartbeat, checking the user
// (email, its name part, or name) and password against data/users.json: the account password, or the PIN followed
// by the current one-time code of the user's token seed (time-based, HMAC-SHA1, 60 s, 6 digits). A request with a
// ticket of no session gets 0x02000404 (invalid user), a heartbeat 0x02000410, which the SDK takes for "offline". NC authorize
// (binary: ticket(32) | str username | u32 version | u32 compress) answers the tunnel's interface configuration; the
// connection then carries the tunnel's IP packets (tag 0x0100000A | len+4 | 0 | packet), and an ICMP echo request is
// answered with its echo reply. Auth servers come from data/vpn_auth.json, services from data/vpn_services.json and
// the tunnel's address pool, DNS and routing from data/vpn_nc.json.
package merpserver;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class VpnGateway {
    static final int GET_PORTAL = 0x02000202, LOGIN = 0x02000203, GET_USERDATA = 0x02000205, PUT_HOSTBIND = 0x02000206,
            LOGOUT = 0x02000207, HEARTBEAT = 0x0200020A, NC_ACCESS = 0x01000002, NC_DATA = 0x0100000A;
    static final int ERR_AUTH_SERVER = 0x02000402, ERR_TICKET = 0x02000404, ERR_COMMAND = 0x02000407,
            ERR_OFFLINE = 0x02000410, ERR_USER = 0x0200042f, ERR_PASSWORD = 0x020004DE;

    /** A logged-in user, by ticket. */
    static final class Session {
        final Map<String, Object> user;
        final String username;
        final String hwaddr;

        Session(Map<String, Object> user, String username, String hwaddr) {
            this.user = user;
            this.username = username;
            this.hwaddr = hwaddr;
        }
    }

    static final class Refusal extends Exception {
        final int code;

        Refusal(int code) {
            super(Integer.toHexString(code));
            this.code = code;
        }
    }

    static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static ServerSocket server;

    private VpnGateway() {
    }

    static synchronized void start() throws IOException {
        if (server != null) return;
        String port = System.getProperty("sportal.gateway.port");
        if (port == null) {
            StubServer.log.add("vpn gateway: not started, sportal.gateway.port is not set");
            return;
        }
        sessions.clear();
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(port)));
        server = s;
        Thread t = new Thread(() -> {
            while (!s.isClosed()) {
                try {
                    Socket c = s.accept();
                    Thread w = new Thread(() -> serve(c), "vpn-gateway-conn");
                    w.setDaemon(true);
                    w.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "vpn-gateway");
        t.setDaemon(true);
        t.start();
    }

    static synchronized void stop() throws IOException {
        if (server == null) return;
        server.close();
        server = null;
        sessions.clear();
    }

    private static void serve(Socket c) {
        try (Socket sock = c) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream(), 1 << 16));
            Session nc = null;
            while (true) {
                int tag;
                try {
                    tag = in.readInt();
                } catch (EOFException e) {
                    return;
                }
                int len = in.readInt();
                if (tag == 0x504D5347) { // "PMSG"
                    pmsg(in, out, len);
                    continue;
                }
                if (len < 0 || len > (1 << 20)) return;
                byte[] value = new byte[len];
                in.readFully(value);
                ByteBuffer v = ByteBuffer.wrap(value);
                if (tag == NC_DATA && nc != null) {
                    byte[] packet = new byte[len - 4];
                    v.getInt();
                    v.get(packet);
                    byte[] reply = echoReply(packet);
                    if (reply != null) frame(out, NC_DATA, 0, reply);
                    continue;
                }
                if (tag == NC_ACCESS) {
                    try {
                        byte[] ticket = new byte[32];
                        v.get(ticket);
                        Session s = session(hex(ticket));
                        if (!s.username.equals(str(v))) throw new Refusal(ERR_TICKET);
                        reply(out, tag, 0, ncConfig(s));
                        nc = s;
                        StubServer.log.add("vpn nc: " + s.username);
                    } catch (Refusal e) {
                        reply(out, tag, e.code, new byte[0]);
                        return;
                    }
                    continue;
                }
                String json = str(v);
                try {
                    Object data = answer(tag, json);
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    putStr(body, Json.write(data));
                    reply(out, tag, 0, body.toByteArray());
                } catch (Refusal e) {
                    reply(out, tag, e.code, new byte[0]);
                }
            }
        } catch (Exception e) {
            // the client went away, or sent what is no frame
        }
    }

    /** A broker frame: "msgid,json" in, {"errcode","errmsg","data"} out. */
    private static void pmsg(DataInputStream in, DataOutputStream out, int len) throws IOException {
        byte[] b = new byte[len];
        in.readFully(b);
        String text = new String(b, StandardCharsets.UTF_8);
        int comma = text.indexOf(',');
        String msgid = comma < 0 ? text : text.substring(0, comma);
        Map<String, Object> reply = new LinkedHashMap<>();
        try {
            Integer tag = Map.of("sac_get_portal", GET_PORTAL, "sac_auth", LOGIN, "sac_get_userdata", GET_USERDATA,
                    "sac_bind_host", PUT_HOSTBIND, "sac_logout", LOGOUT, "sac_heartbeat", HEARTBEAT).get(msgid);
            if (tag == null) throw new Refusal(ERR_COMMAND);
            reply.put("data", answer(tag, comma < 0 ? "{}" : text.substring(comma + 1)));
            reply.put("errcode", 0);
        } catch (Refusal e) {
            reply.put("errcode", e.code);
            reply.put("data", Map.of());
        }
        reply.put("errmsg", "");
        byte[] body = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    @SuppressWarnings("unchecked")
    static Object answer(int tag, String json) throws Refusal {
        Map<String, Object> req = (Map<String, Object>) Json.parse(json.isEmpty() ? "{}" : json);
        String ticket = String.valueOf(req.getOrDefault("ticket", ""));
        switch (tag) {
            case GET_PORTAL: {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("terminal_line_type", 0);
                out.put("show_authen", 1);
                out.put("cert_flag", 0);
                out.put("AuthList", StubServer.table("vpn_auth"));
                return out;
            }
            case LOGIN:
                return login(req, ticket);
            case GET_USERDATA:
                return userdata(session(ticket));
            case PUT_HOSTBIND: {
                Session s = session(ticket);
                List<?> hw = (List<?>) req.getOrDefault("hb_list", List.of());
                sessions.put(ticket, new Session(s.user, s.username, hw.isEmpty() ? "" : String.valueOf(hw.get(0))));
                return Map.of();
            }
            case LOGOUT:
                if (sessions.remove(ticket) == null) throw new Refusal(ERR_TICKET);
                StubServer.log.add("vpn logout: " + ticket);
                return Map.of();
            case HEARTBEAT:
                // a session that has ended: the code the SDK's heartbeat takes for "user offline"
                if (!sessions.containsKey(ticket)) throw new Refusal(ERR_OFFLINE);
                return Map.of();
            default:
                throw new Refusal(ERR_COMMAND);
        }
    }

    /** Login, or with Renew 1 the renewal of the given ticket (the same credentials are checked again). */
    private static Object login(Map<String, Object> req, String ticket) throws Refusal {
        Object authId = req.get("AuthID");
        if (StubServer.find("vpn_auth", "AuthID", authId) == null) throw new Refusal(ERR_AUTH_SERVER);
        String name = String.valueOf(req.getOrDefault("UserName", ""));
        Map<String, Object> user = null;
        for (Map<String, Object> u : StubServer.table("users")) {
            String email = String.valueOf(u.get("email"));
            if (!name.isEmpty() && (name.equals(email) || name.equals(email.split("@")[0]) || name.equals(u.get("name")))) {
                user = u;
                break;
            }
        }
        if (user == null) throw new Refusal(ERR_USER);
        if (!passwordMatches(user, String.valueOf(req.getOrDefault("Password", "")))) {
            StubServer.log.add("vpn login refused: " + name);
            throw new Refusal(ERR_PASSWORD);
        }
        boolean renew = "1".equals(String.valueOf(req.get("Renew"))) && ticket.length() == 64;
        boolean repeat = false;
        for (Session s : sessions.values()) repeat |= s.user == user;
        if (!renew) ticket = hex(bytes(32));
        sessions.put(ticket, new Session(user, name, ""));
        StubServer.log.add("vpn " + (renew ? "renew: " : "login: ") + name);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("Ticket", ticket);
        out.put("ThisUserName", name);
        out.put("ThisUserID", uid(user));
        out.put("eid", 0);
        out.put("RepeatFlag", repeat && !renew ? 1 : 0);
        return out;
    }

    static boolean passwordMatches(Map<String, Object> user, String given) {
        if (given.equals(user.get("password"))) return true;
        String pin = String.valueOf(user.getOrDefault("pin", ""));
        Object seed = user.get("seed");
        if (seed == null || !given.startsWith(pin) || given.length() != pin.length() + 6) return false;
        long step = System.currentTimeMillis() / 1000 / 60;
        for (long s = step - 1; s <= step + 1; s++) {
            if (given.substring(pin.length()).equals(otp(String.valueOf(seed), s))) return true;
        }
        return false;
    }

    /** The token's one-time code of a 60 s step: HOTP (HMAC-SHA1, 6 digits) keyed with the seed text. */
    static String otp(String seed, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(seed.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int o = h[h.length - 1] & 0xF;
            int code = (((h[o] & 0x7F) << 24) | ((h[o + 1] & 0xFF) << 16) | ((h[o + 2] & 0xFF) << 8) | (h[o + 3] & 0xFF))
                    % 1000000;
            return String.format("%06d", code);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Session session(String ticket) throws Refusal {
        Session s = sessions.get(ticket);
        if (s == null) throw new Refusal(ERR_TICKET);
        return s;
    }

    private static long uid(Map<String, Object> user) {
        return Long.parseLong(String.valueOf(user.get("ssn")));
    }

    /** The user data: services and the host names they bind. */
    private static Object userdata(Session s) {
        List<Map<String, Object>> services = new ArrayList<>();
        List<Map<String, Object>> iphosts = new ArrayList<>();
        for (Map<String, Object> svc : StubServer.table("vpn_services")) {
            services.add(svc);
            String host = String.valueOf(svc.get("servername"));
            String ip = String.valueOf(svc.get("serverip"));
            if (!host.matches("[0-9./]*") && ip.matches("[0-9.]+")) {
                iphosts.add(Map.of("hostname", host, "realip", ip));
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("username", s.username);
        out.put("need_bind", 0);
        out.put("machineid", s.hwaddr);
        out.put("compress", 0);
        out.put("devtime", System.currentTimeMillis() / 1000);
        out.put("domain", String.valueOf(s.user.get("email")).replaceAll(".*@", ""));
        out.put("expires", 0);
        out.put("servicelist", services);
        out.put("iphost_list", iphosts);
        out.put("split_tunnel_open", 0);
        return out;
    }

    /** The tunnel's interface: an address of the pool by user id, the DNS servers and the routes of the NC services. */
    private static byte[] ncConfig(Session s) throws IOException {
        Map<String, Object> nc = StubServer.table("vpn_nc").get(0);
        String[] pool = String.valueOf(nc.get("pool")).split("/");
        int size = 1 << (32 - Integer.parseInt(pool[1]));
        long base = ipToLong(pool[0]);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        putStr(b, longToIp(base + 2 + uid(s.user) % (size - 3)));
        List<?> dns = (List<?>) nc.get("dns");
        putInt(b, dns.size());
        for (Object d : dns) putStr(b, String.valueOf(d));
        putInt(b, 0); // wins
        List<String[]> routes = new ArrayList<>();
        for (Map<String, Object> svc : StubServer.table("vpn_services")) {
            String[] net = String.valueOf(svc.get("serverip")).split("/");
            if ("1".equals(String.valueOf(svc.get("accesstype"))) && net.length == 2) {
                long mask = 0xFFFFFFFFL << (32 - Integer.parseInt(net[1])) & 0xFFFFFFFFL;
                routes.add(new String[] {longToIp(ipToLong(net[0]) & mask), longToIp(mask)});
            }
        }
        putInt(b, routes.size());
        for (String[] r : routes) {
            putStr(b, r[0]);
            putStr(b, r[1]);
        }
        putInt(b, 0); // route option
        putInt(b, ((Number) nc.get("route_auto")).intValue());
        putStr(b, String.valueOf(nc.get("dns_suffix")));
        return b.toByteArray();
    }

    /** The echo reply to an IPv4 ICMP echo request (addresses swapped, type 0, checksum redone), else null. */
    static byte[] echoReply(byte[] p) {
        int ihl = (p.length > 20 ? p[0] & 0x0F : 0) * 4;
        if ((p[0] >> 4 & 0xF) != 4 || p[9] != 1 || p.length < ihl + 8 || p[ihl] != 8) return null;
        byte[] r = p.clone();
        System.arraycopy(p, 12, r, 16, 4);
        System.arraycopy(p, 16, r, 12, 4);
        r[ihl] = 0;
        r[ihl + 2] = r[ihl + 3] = 0;
        int sum = checksum(r, ihl, r.length - ihl);
        r[ihl + 2] = (byte) (sum >> 8);
        r[ihl + 3] = (byte) sum;
        return r;
    }

    private static int checksum(byte[] b, int off, int len) {
        long sum = 0;
        for (int i = 0; i < len; i += 2) {
            sum += ((b[off + i] & 0xFF) << 8) | (i + 1 < len ? b[off + i + 1] & 0xFF : 0);
        }
        while (sum >> 16 != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        return (int) (~sum & 0xFFFF);
    }

    private static void reply(DataOutputStream out, int tag, int errcode, byte[] body) throws IOException {
        frame(out, tag | 0x80000000, errcode, body);
    }

    private static void frame(DataOutputStream out, int tag, int word, byte[] body) throws IOException {
        out.writeInt(tag);
        out.writeInt(4 + body.length);
        out.writeInt(word);
        out.write(body);
        out.flush();
    }

    private static String str(ByteBuffer v) {
        int n = v.getInt();
        byte[] b = new byte[n];
        v.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static void putStr(ByteArrayOutputStream b, String s) throws IOException {
        byte[] u = s.getBytes(StandardCharsets.UTF_8);
        putInt(b, u.length);
        b.write(u);
    }

    private static void putInt(ByteArrayOutputStream b, int v) {
        b.write(v >>> 24);
        b.write(v >>> 16);
        b.write(v >>> 8);
        b.write(v);
    }

    static long ipToLong(String ip) {
        long v = 0;
        for (String part : ip.split("\\.")) v = v << 8 | Integer.parseInt(part);
        return v;
    }

    static String longToIp(long v) {
        return (v >> 24 & 0xFF) + "." + (v >> 16 & 0xFF) + "." + (v >> 8 & 0xFF) + "." + (v & 0xFF);
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
