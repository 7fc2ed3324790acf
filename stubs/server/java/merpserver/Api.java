// Stand-in backend (see StubServer): what the endpoint files share: the two reply envelopes, the proxy sign-in session behind the Basic header, people as the app's lists show them, paging, one-time codes and generated images.
package merpserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

final class Api {
    /** The proxy sessions: "username:password" of the Basic header to the user's email. */
    static final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** When each session ends (ms). */
    static final Map<String, Long> ends = new ConcurrentHashMap<>();

    private Api() {
    }

    /** A VDun-encrypted endpoint (see VDun.call) as a handler, for endpoints also reached without encryption. */
    static StubServer.Handler vdun(VDun.Call call) {
        return r -> {
            String token = VDun.tokens.get(r.get("k", ""));
            String plain = token == null ? null : VDun.desDecrypt(token, r.get("data", ""));
            if (plain == null) return VDun.reply(VDun.TOKEN_EXPIRED, null, "token过期");
            @SuppressWarnings("unchecked")
            Map<String, Object> in = (Map<String, Object>) Json.parse(plain);
            try {
                return VDun.reply(0, call.answer(in, token), "");
            } catch (VDun.Refusal e) {
                return VDun.reply(e.status, Map.of(), e.getMessage());
            }
        };
    }

    /** The proxy envelope HttpController.getJSON cuts out: #RESS#{"code":"200","msg":"",fields...,"data":data}#RESE#. */
    static String ok(Object data, Object... fields) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("code", "200");
        out.put("msg", "");
        for (int i = 0; i + 1 < fields.length; i += 2) out.put(String.valueOf(fields[i]), fields[i + 1]);
        out.put("data", data);
        return "#RESS#" + Json.write(out) + "#RESE#";
    }

    static String error(String code, String msg) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("code", code);
        out.put("msg", msg);
        return "#RESS#" + Json.write(out) + "#RESE#";
    }

    static StubServer.Reply unauthorized() {
        return new StubServer.Reply(401, "text/plain; charset=utf-8", "未登录".getBytes(StandardCharsets.UTF_8));
    }

    /** The user of a proxy request, from its Basic header, or null when the session is unknown or has ended. */
    static Map<String, Object> proxyUser(Request r) {
        String auth = r.headers.getOrDefault("authorization", "");
        if (!auth.startsWith("Basic ")) return null;
        try {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            Long end = ends.get(pair);
            if (end != null && end < System.currentTimeMillis()) {
                sessions.remove(pair);
                ends.remove(pair);
            }
            String email = sessions.get(pair);
            return email == null ? null : StubServer.find("users", "email", email);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The user a VDun request names by its username (email) field. */
    static Map<String, Object> user(Map<String, Object> in) throws VDun.Refusal {
        Map<String, Object> user = StubServer.find("users", "email", in.get("username"));
        if (user == null) throw new VDun.Refusal(5, "用户不存在");
        return user;
    }

    static String str(Object v) {
        return v == null ? "" : String.valueOf(v);
    }

    static String in(Map<String, Object> in, String name) {
        return str(in.get(name));
    }

    static int num(Object v, int otherwise) {
        try {
            return Integer.parseInt(str(v).trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** One page of a list; pages count from 1, and 0 (a pull-down refresh) is the first page too. */
    static <T> List<T> page(List<T> all, int index, int size) {
        if (size <= 0) size = 20;
        int from = Math.max(index, 1) * size - size;
        if (from >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    /** A keyword the app sends as Base64 (with a trailing line break), decoded; plain text stays as it is. */
    static String keyword(String sent) {
        String k = str(sent).trim();
        if (k.isEmpty()) return k;
        try {
            byte[] b = Base64.getMimeDecoder().decode(k);
            String text = new String(b, StandardCharsets.UTF_8);
            if (!text.isEmpty() && !text.contains("\uFFFD") && Base64.getEncoder().encodeToString(b).equals(k.replaceAll("\\s", ""))) {
                return text.trim();
            }
        } catch (IllegalArgumentException e) {
            // not Base64: a plain keyword
        }
        return k;
    }

    static boolean matches(String keyword, Object... fields) {
        if (keyword.isEmpty()) return true;
        String k = keyword.toLowerCase();
        for (Object f : fields) if (str(f).toLowerCase().contains(k)) return true;
        return false;
    }

    /** The avatar URL of a user, served by BrowserRoutes from headimg.php. */
    static String avatar(Object ssn) {
        return "https://vpn.corp.example/res/my_m2/api/api_for_extranet/headimg.php?ssn=" + str(ssn);
    }

    /** A person as the contact and search lists read one. */
    static Map<String, Object> person(Map<String, Object> u, Map<String, Object> viewer) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("EMPLOYEE_ID", u.get("ssn"));
        p.put("USERNAME", u.get("name"));
        p.put("EMAIL", u.get("email"));
        p.put("deptname", u.get("department"));
        p.put("dept_id", u.get("dept_id"));
        p.put("work_position", u.get("position"));
        p.put("im_account", u.get("phone"));
        p.put("CONTACT_PHONE", u.get("phone"));
        p.put("uw_weibo_head_img", avatar(u.get("ssn")));
        p.put("isMyContact", viewer != null && isContact(viewer, u.get("ssn")) ? 1 : 0);
        return p;
    }

    /** A person as the chat screens read one (getChatInfoForHuanxin, getEmployeeInfoForHuanxin). */
    static Map<String, Object> chatPerson(Map<String, Object> u) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("ssn", u.get("ssn"));
        p.put("name", u.get("name"));
        p.put("head_img", avatar(u.get("ssn")));
        p.put("email", u.get("email"));
        p.put("organization_name", u.get("department"));
        p.put("position", u.get("position"));
        p.put("row", String.valueOf(StubServer.table("users").indexOf(u) + 1));
        return p;
    }

    static boolean isContact(Map<String, Object> owner, Object ssn) {
        for (Map<String, Object> c : StubServer.table("contacts")) {
            if (str(c.get("owner")).equals(str(owner.get("ssn"))) && str(c.get("ssn")).equals(str(ssn))) return true;
        }
        return false;
    }

    /**
     * Whether a one-time code is the user's current one: HMAC-SHA1 of the 60-second counter under the seed
     * the bind handed out (6 digits), allowing three minutes of clock drift either way.
     */
    static boolean otpValid(Map<String, Object> user, String code) throws Exception {
        String seed = str(user.get("seed"));
        if (seed.isEmpty() || code == null) return false;
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(seed.getBytes(StandardCharsets.UTF_8), "RAW"));
        long now = System.currentTimeMillis() / 1000 / 60;
        for (long c = now - 3; c <= now + 3; c++) {
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(c).array());
            int o = hash[hash.length - 1] & 0xF;
            int bin = ((hash[o] & 0x7F) << 24) | ((hash[o + 1] & 0xFF) << 16) | ((hash[o + 2] & 0xFF) << 8) | (hash[o + 3] & 0xFF);
            if (String.format("%06d", bin % 1000000).equals(code)) return true;
        }
        return false;
    }

    /** A square PNG in a colour taken from the key, with the label's first character in the middle. */
    static StubServer.Reply image(String key, String label, int size) throws Exception {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor((key.hashCode() & 0xFFFF) / 65535f, 0.45f, 0.85f));
        g.fillRect(0, 0, size, size);
        Font font = label == null || label.isEmpty() ? null : font(label.charAt(0), size / 2);
        if (font != null) {
            g.setColor(Color.WHITE);
            g.setFont(font);
            String c = label.substring(0, 1);
            int w = g.getFontMetrics().stringWidth(c);
            g.drawString(c, (size - w) / 2, size / 2 + g.getFontMetrics().getAscent() / 3);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new StubServer.Reply(200, "image/png", out.toByteArray());
    }

    /** An installed font that can draw the character (the machine may have no CJK font: then none). */
    private static Font font(char c, int size) {
        for (Font any : java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts()) {
            if (any.canDisplay(c)) return any.deriveFont(Font.BOLD, (float) size);
        }
        return null;
    }

    static String setting(String name) {
        Map<String, Object> row = StubServer.find("settings", "name", name);
        return row == null ? "" : str(row.get("value"));
    }

    static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
    }
}
