// Stand-in for the security-token (staffvdun) sign-in service on vpn.staff.example and vpn.corp.example (see
// StubServer). A plain sign-in stand-in: it knows the users of data/users.json, "sends" the SMS code by writing it to
// the server log, issues a token and a seed, and checks the PIN. Requests come as form fields data (the JSON fields,
// DES-encrypted with a key from the device's current token) and k (the MD5 of the device id); replies are
// {"status", "data", "msg"}.
package merpserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class VDun {
    /** The shared secret of the token request, as the app's code names it. */
    private static final String ORIGIN = "YOUR_ORIGIN_ACCESS_TOKEN";
    static final int TOKEN_EXPIRED = 10901;
    private static final SecureRandom random = new SecureRandom();
    /** The current token of each device (k). */
    static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** The SMS code last sent to each phone. */
    static final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** The mail whose password each token last proved (preset/check), which allows a PIN reset. */
    static final Map<String, String> mailChecked = new ConcurrentHashMap<>();

    /** One encrypted endpoint: gets the decrypted fields, answers the data of a status-0 reply or throws Refusal. */
    interface Call {
        Object answer(Map<String, Object> in, String token) throws Exception;
    }

    static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    private VDun() {
    }

    static void install() {
        tokens.clear();
        smsCodes.clear();
        mailChecked.clear();
        StubServer.route("get_tk", VDun::token);
        call("ck_phone", (in, t) -> {
            Map<String, Object> user = user("phone", in.get("phone"));
            String code = String.format("%06d", random.nextInt(1000000));
            smsCodes.put(String.valueOf(in.get("phone")), code);
            StubServer.log.add("sms to " + in.get("phone") + ": " + code);
            return Map.of("is_vp", user.get("vp"));
        });
        call("ck_phcode_new", (in, t) -> {
            Map<String, Object> user = user("phone", in.get("phone"));
            if (!String.valueOf(in.get("code")).equals(smsCodes.get(String.valueOf(in.get("phone"))))) {
                throw new Refusal(2, "验证码错误");
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("mail", user.get("email"));
            out.put("type", String.valueOf(user.get("pin")).isEmpty() ? "2" : "1");
            return out;
        });
        Call pin = (in, t) -> {
            Map<String, Object> user = user("phone", in.get("phone"));
            String given = String.valueOf(in.get("pin"));
            String kept = String.valueOf(user.get("pin"));
            if (!kept.isEmpty() && !kept.equals(given)) throw new Refusal(3, "PIN码错误");
            user.put("pin", given);
            return bind(user, t);
        };
        call("ck_pincode", pin);
        call("ck_pincode_vip", pin);
        // forgot PIN while binding: a new PIN and a new seed, once the mail password was proved (check)
        call("reget", (in, t) -> {
            Map<String, Object> user = user("phone", in.get("phone"));
            mailProved(user, t);
            user.put("pin", String.valueOf(in.get("pin")));
            return bind(user, t);
        });
        call("ck_alive", (in, t) -> {
            Map<String, Object> user = user("email", in.get("mail"));
            if (user.get("vsn") == null || !user.get("vsn").equals(in.get("vsn"))) throw new Refusal(10001, "设备未绑定");
            // the PIN the device keeps travels AES-encrypted under the token; another one means it was changed
            if (!String.valueOf(user.get("pin")).equals(aesDecrypt(t, String.valueOf(in.get("pin"))))) {
                throw new Refusal(10003, "静态密码已修改");
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("eno", user.get("eno"));
            out.put("vuser", user.get("email"));
            out.put("time", System.currentTimeMillis() / 1000);
            return out;
        });
        call("get_pincode_vip", (in, t) -> {
            Map<String, Object> user = user("email", in.get("mail"));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("eno", user.get("eno"));
            out.put("vuser", user.get("email"));
            out.put("pin", aesHex(t, String.valueOf(user.get("pin"))));
            return out;
        });
        // forgot PIN of a bound user: the new PIN, once the mail password was proved (check)
        call("reset", (in, t) -> {
            Map<String, Object> user = user("email", in.get("mail"));
            mailProved(user, t);
            user.put("pin", String.valueOf(in.get("pin")));
            return Map.of();
        });
        call("check", (in, t) -> {
            Map<String, Object> user = user("email", in.get("mail"));
            if (!String.valueOf(user.get("password")).equals(in.get("pwd"))) throw new Refusal(4, "邮箱密码错误");
            mailChecked.put(t, String.valueOf(user.get("email")));
            return Map.of();
        });
        call("environment_get", (in, t) -> {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String name : new String[] {"androidEnvironment", "popUpUrl", "themeBegin", "themeEnd", "themeCode"}) {
                out.put(name, StubServer.find("settings", "name", name).get("value"));
            }
            return out;
        });
    }

    /** A new seed and serial for the user's device; the seed travels AES(DES(JSON)) under the token. */
    private static Map<String, Object> bind(Map<String, Object> user, String token) throws Exception {
        String seed = hex(bytes(20));
        String vsn = hex(bytes(8));
        user.put("seed", seed);
        user.put("vsn", vsn);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("fdata", aesHex(token, desBase64(token, Json.write(Map.of("data", seed)))));
        out.put("t", System.currentTimeMillis() / 1000);
        out.put("vsn", vsn);
        out.put("phone", user.get("phone"));
        out.put("mail", user.get("email"));
        return out;
    }

    private static void mailProved(Map<String, Object> user, String token) throws Refusal {
        if (!String.valueOf(user.get("email")).equals(mailChecked.remove(token))) throw new Refusal(6, "请先验证邮箱密码");
    }

    private static Map<String, Object> user(String field, Object value) throws Refusal {
        Map<String, Object> user = StubServer.find("users", field, value);
        if (user == null) throw new Refusal(5, "用户不存在");
        return user;
    }

    /** The token request: the sign hides four random digits among the MD5 of them, k, t and the shared secret. */
    private static Object token(Request r) throws Exception {
        String k = r.get("k", "");
        String t = r.get("t", "");
        String sign = r.get("sign", "");
        if (sign.length() != 36) return reply(1, null, "签名错误");
        String rand = "" + sign.charAt(8) + sign.charAt(17) + sign.charAt(26) + sign.charAt(35);
        String m = md5(rand + k + t + ORIGIN);
        String expect = m.substring(0, 8) + rand.charAt(0) + m.substring(8, 16) + rand.charAt(1) + m.substring(16, 24)
                + rand.charAt(2) + m.substring(24, 32) + rand.charAt(3);
        if (!expect.equals(sign)) return reply(1, null, "签名错误");
        String token = hex(bytes(16));
        tokens.put(k, token);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("token", token);
        data.put("expired", String.valueOf(System.currentTimeMillis() / 1000 + 7200));
        return reply(0, data, "");
    }

    static void call(String endpoint, Call call) {
        StubServer.route(endpoint, r -> {
            String token = tokens.get(r.get("k", ""));
            String plain = token == null ? null : desDecrypt(token, r.get("data", ""));
            if (plain == null) return reply(TOKEN_EXPIRED, null, "token过期");
            @SuppressWarnings("unchecked")
            Map<String, Object> in = (Map<String, Object>) Json.parse(plain);
            try {
                return reply(0, call.answer(in, token), "");
            } catch (Refusal e) {
                return reply(e.status, null, e.getMessage());
            }
        });
    }

    static String reply(int status, Object data, String msg) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", status);
        out.put("data", data);
        out.put("msg", msg);
        return Json.write(out);
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    static String md5(String s) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static Cipher cipher(int mode, String alg, String token, int from, int len) throws Exception {
        String key = md5(token);
        Cipher c = Cipher.getInstance(alg + "/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key.substring(from, from + len).getBytes(StandardCharsets.US_ASCII), alg),
                new IvParameterSpec(key.substring(from + len, from + 2 * len).getBytes(StandardCharsets.US_ASCII)));
        return c;
    }

    static String desBase64(String token, String plain) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, "DES", token, 0, 8)
                .doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    static String desDecrypt(String token, String text) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, "DES", token, 0, 8).doFinal(Base64.getDecoder().decode(text)),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    static String aesDecrypt(String token, String hex) {
        try {
            byte[] b = new byte[hex.length() / 2];
            for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            return new String(cipher(Cipher.DECRYPT_MODE, "AES", token, 0, 16).doFinal(b), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    static String aesHex(String token, String plain) throws Exception {
        return hex(cipher(Cipher.ENCRYPT_MODE, "AES", token, 0, 16).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }
}
