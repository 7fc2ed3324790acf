// Stand-in backend (see StubServer): what scanned codes reach: login codes (made for a web page, shown, confirmed), short links, merp__ codes and invoices.
package merpserver;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ScanRoutes {
    private static final SecureRandom random = new SecureRandom();

    private ScanRoutes() {
    }

    static void install() {
        // the web page that wants a login: a new code (msg= what the phone shows, url= a page the phone opens instead)
        StubServer.route("qr_new", r -> {
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("sid", VDun.hex(bytes(8)));
            s.put("msg", r.get("msg", "登录 MERP 网页版"));
            if (r.get("url") != null) s.put("url", r.get("url"));
            s.put("status", "waiting");
            s.put("created", Api.now());
            StubServer.table("qr_sessions").add(s);
            return Json.write(Map.of("sid", s.get("sid"), "code", code(Api.str(s.get("sid")))));
        });
        // the web page polling its code: waiting, or confirmed with the user who confirmed
        StubServer.route("qr_status", r -> {
            Map<String, Object> s = StubServer.find("qr_sessions", "sid", r.get("sid"));
            if (s == null) return new StubServer.Reply(404, "application/json", "{\"status\":\"unknown\"}".getBytes());
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("status", s.get("status"));
            out.put("user", Api.str(s.get("user")));
            return Json.write(out);
        });
        // QRFilter.handleVPN: what the code of sid asks (msg), or the url to open
        StubServer.Handler getMsg = Api.vdun((in, t) -> {
            Map<String, Object> s = session(Api.in(in, "sid"));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("msg", s.get("msg"));
            if (s.get("url") != null) out.put("url", s.get("url"));
            return out;
        });
        StubServer.route("get_msg", r -> r.path.contains("/app/get_msg") ? getMsg.handle(r)
                : new StubServer.Reply(404, "text/plain", ("no endpoint " + r.path).getBytes()));
        // QRFilterActivity: confirm the login of sid with the PIN and the current one-time code
        VDun.call("ck_user", (in, t) -> {
            Map<String, Object> user = Api.user(in);
            Map<String, Object> s = session(Api.in(in, "sid"));
            if (!"waiting".equals(s.get("status"))) throw new VDun.Refusal(3, "二维码已使用");
            if (!Api.str(user.get("pin")).equals(Api.in(in, "pin")) || !Api.otpValid(user, Api.in(in, "token"))) {
                throw new VDun.Refusal(4, "动态密码错误");
            }
            s.put("status", "confirmed");
            s.put("user", user.get("email"));
            StubServer.log.add("qr login " + s.get("sid") + " confirmed by " + user.get("email"));
            return Map.of("sid", s.get("sid"));
        });
        // QRFilter.handleVPNShort: the long code of a short link, signed md5("VDUN_surl=S&t=T")
        StubServer.route("get_long", r -> {
            String surl = r.get("surl", "");
            if (!VDun.md5("VDUN_surl=" + surl + "&t=" + r.get("t", "")).equals(r.get("sign"))) return VDun.reply(1, null, "签名错误");
            Map<String, Object> link = StubServer.find("short_links", "surl", surl);
            if (link == null) return VDun.reply(2, null, "短链接不存在");
            return VDun.reply(0, Map.of("lurl", code(Api.str(link.get("sid")))), "");
        });
        // QRFilter.handleMERP: the browser opens scan/todo?msg=merp__...; a known code goes on to its page
        StubServer.route("todo", r -> {
            Map<String, Object> todo = StubServer.find("qr_todo", "code", r.get("msg"));
            if (todo == null) return SearchRoutes.page(404, "无效的二维码", "<p>无法识别的二维码：" + SearchRoutes.esc(r.get("msg")) + "</p>");
            Map<String, Object> user = Api.proxyUser(r);
            if (user != null) StubServer.log.add("scan todo " + todo.get("code") + " by " + user.get("email"));
            return SearchRoutes.page(200, Api.str(todo.get("title")), "<h2>" + SearchRoutes.esc(todo.get("title")) + "</h2><p><a href=\""
                    + SearchRoutes.esc(todo.get("url")) + "\">" + SearchRoutes.esc(todo.get("url")) + "</a></p>"
                    + "<script>location.replace(" + Json.write(todo.get("url")) + ");</script>");
        });
        // QrCodeActivity / InvinceQrCodeActivity: an invoice code "01,TYPE,CODE,NUMBER,AMOUNT,YYYYMMDD,CHECK,..."
        // is recorded once; the answer is the dialog the scanner shows
        VDun.call("scan_invoice", (in, t) -> {
            Map<String, Object> user = Api.user(in);
            String[] f = Api.in(in, "qrcode").split(",");
            if (f.length < 7) throw new VDun.Refusal(2, "不是发票二维码");
            String key = f[2] + "-" + f[3];
            Map<String, Object> seen = StubServer.find("invoices", "key", key);
            Map<String, Object> out = new LinkedHashMap<>();
            if (seen != null) {
                out.put("title", "发票已存在");
                out.put("content", "该发票已于" + seen.get("time") + "由" + seen.get("name") + "上传");
                out.put("Handlers", List.of(handler("知道了", "", 0)));
                return out;
            }
            Map<String, Object> inv = new LinkedHashMap<>();
            inv.put("key", key);
            inv.put("code", f[2]);
            inv.put("number", f[3]);
            inv.put("amount", f[4]);
            inv.put("date", f[5]);
            inv.put("owner", user.get("ssn"));
            inv.put("name", user.get("name"));
            inv.put("time", Api.now());
            StubServer.table("invoices").add(inv);
            out.put("title", "发票信息");
            out.put("content", "发票代码：" + f[2] + "\n发票号码：" + f[3] + "\n金额：" + f[4] + "\n开票日期：" + f[5]);
            out.put("Handlers", List.of(handler("继续扫描", "", 0),
                    handler("查看", "https://gateway.example/portal.example/my_m6/app/index.php/b/invoice-detail?key=" + key, 1)));
            return out;
        });
        // the page "查看" opens
        StubServer.route("invoice-detail", r -> {
            Map<String, Object> inv = StubServer.find("invoices", "key", r.get("key"));
            if (inv == null) return SearchRoutes.page(404, "发票不存在", "<p>发票不存在。</p>");
            return SearchRoutes.page(200, "发票详情", "<h2>发票详情</h2><p>发票代码：" + SearchRoutes.esc(inv.get("code")) + "</p><p>发票号码："
                    + SearchRoutes.esc(inv.get("number")) + "</p><p>金额：" + SearchRoutes.esc(inv.get("amount")) + "</p><p>开票日期："
                    + SearchRoutes.esc(inv.get("date")) + "</p><p>上传人：" + SearchRoutes.esc(inv.get("name")) + "</p>");
        });
    }

    private static Map<String, Object> handler(String title, String url, int type) {
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("title", title);
        h.put("clickUrl", url);
        h.put("handlerType", type);
        return h;
    }

    private static Map<String, Object> session(String sid) throws VDun.Refusal {
        Map<String, Object> s = StubServer.find("qr_sessions", "sid", sid);
        if (s == null) throw new VDun.Refusal(2, "二维码已过期");
        return s;
    }

    /** The code a login QR holds: 16 characters of md5(B) then B, where B is the sid with a filler after each character. */
    static String code(String sid) throws Exception {
        StringBuilder b = new StringBuilder();
        String filler = VDun.hex(bytes(sid.length()));
        for (int i = 0; i < sid.length(); i++) b.append(sid.charAt(i)).append(filler.charAt(i));
        String bsid = b.toString();
        return "https://vpn.example/staffvdun/qr?d=" + VDun.md5(bsid).substring(8, 24) + bsid;
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }
}
