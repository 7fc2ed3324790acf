// Stand-in backend (see StubServer): the proxy sign-in behind the browser and the proxy clients (api/auth/, heart.php), the pages' photo and file uploads, the images (avatars, app icons, banners), and the web pages the app opens.
package merpserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class BrowserRoutes {
    /** Seconds a proxy sign-in lasts; ProxyController asks again 30 s before. */
    static final int EXPIRE = 3600;
    private static final SecureRandom random = new SecureRandom();

    private BrowserRoutes() {
    }

    static void install() {
        Api.sessions.clear();
        Api.ends.clear();
        // ProxyController.doGetToken: username (email) and password = PIN + the current one-time code
        StubServer.route("auth", r -> {
            Map<String, Object> user = StubServer.find("users", "email", r.get("username"));
            String pwd = r.get("password", "");
            String pin = user == null ? "" : Api.str(user.get("pin"));
            if (user == null || pin.isEmpty() || !pwd.startsWith(pin) || !Api.otpValid(user, pwd.substring(pin.length()))) {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("status", 1);
                out.put("message", user == null ? "用户不存在" : "PIN码或动态密码错误");
                return Json.write(out);
            }
            String name = VDun.md5(Api.str(user.get("email")) + random.nextLong()).substring(0, 16);
            String pass = VDun.hex(randomBytes(16));
            int expire = Api.num(Api.setting("proxy_expire"), EXPIRE); // settings row proxy_expire, when there is one
            Api.sessions.put(name + ":" + pass, Api.str(user.get("email")));
            Api.ends.put(name + ":" + pass, System.currentTimeMillis() + expire * 1000L);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("username", name);
            data.put("password", pass);
            data.put("expire", expire);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("status", 0);
            out.put("data", data);
            out.put("message", "");
            return Json.write(out);
        });
        // ProxyController.doCheck (Url.HEART_CHECK): 200 while the session lives, 401 once it has ended
        StubServer.route("heart.php", r -> {
            Map<String, Object> user = Api.proxyUser(r);
            if (user == null) return Api.unauthorized();
            return Json.write(Map.of("status", 0, "user", user.get("email")));
        });
        // RequestCommon (AI_COMMON's photo upload): _upload_fileupload[] image; the page gets the id
        StubServer.route("photo_upload_data_ajax", r -> {
            Map<String, Object> user = Api.proxyUser(r);
            if (user == null) return Api.unauthorized();
            Map<String, Object> f = keep(r, user, "_upload_fileupload[]");
            if (f == null) return Api.error("400", "没有上传图片");
            Map<String, Object> data = FileRoutes.listed(f);
            data.put("id", f.get("uuid"));
            data.put("url", data.get("remoteUrl"));
            return Api.ok(data);
        });
        // RequestCommon1 (AI_COMMON's upload with the page's fields): the first file field, whatever its name;
        // the page gets its own fields back with the id and url of the file
        StubServer.route("file_upload_ajax", r -> {
            Map<String, Object> user = Api.proxyUser(r);
            if (user == null) return Api.unauthorized();
            if (r.files.isEmpty()) return Api.error("400", "没有上传文件");
            Map<String, Object> f = keep(r, user, r.files.keySet().iterator().next());
            Map<String, Object> data = new LinkedHashMap<>(r.params);
            data.put("id", f.get("uuid"));
            data.put("name", f.get("name"));
            data.put("size", f.get("size"));
            data.put("url", FileRoutes.listed(f).get("remoteUrl"));
            return Api.ok(data);
        });
        // avatars, app icons and banners: drawn in a colour of their own, with the first character of the name
        StubServer.route("headimg.php", r -> {
            Map<String, Object> u = StubServer.find("users", "ssn", r.get("ssn"));
            if (u == null) return new StubServer.Reply(404, "text/plain", "no such user".getBytes());
            return Api.image("u" + u.get("ssn"), Api.str(u.get("name")), 120);
        });
        StubServer.route("appicon.php", r -> {
            String id = r.get("id", "");
            Map<String, Object> app = HomeRoutes.app(id);
            Map<String, Object> g = id.startsWith("g") ? StubServer.find("groups", "groupid", id.substring(1)) : null;
            Map<String, Object> a = null;
            for (Map<String, Object> x : StubServer.table("approvals")) if (id.equals(Api.str(x.get("system_id")))) a = x;
            String label = app != null ? Api.str(app.get("tal_name")) : g != null ? Api.str(g.get("name")) : a != null ? Api.str(a.get("system")) : null;
            if (label == null) return new StubServer.Reply(404, "text/plain", "no such icon".getBytes());
            return Api.image("a" + id, label, 96);
        });
        StubServer.route("banner.php", r -> {
            Map<String, Object> b = StubServer.find("banners", "id", r.get("id"));
            if (b == null) return new StubServer.Reply(404, "text/plain", "no such banner".getBytes());
            return Api.image("b" + b.get("id"), Api.str(b.get("title")), 320);
        });
        // the pages the app opens in its browser
        StubServer.route("app-page", r -> {
            Map<String, Object> app = HomeRoutes.app(r.get("id"));
            if (app == null) return SearchRoutes.page(404, "应用不存在", "<p>应用不存在。</p>");
            Map<String, Object> user = Api.proxyUser(r);
            return SearchRoutes.page(200, Api.str(app.get("tal_name")), "<h2>" + SearchRoutes.esc(app.get("tal_name")) + "</h2><p>"
                    + SearchRoutes.esc(app.get("type_name")) + "</p><p>" + (user == null ? "未登录" : "欢迎，" + SearchRoutes.esc(user.get("name")))
                    + "</p>");
        });
        StubServer.route("msg", r -> list(r, "我的消息", user -> {
            List<String> rows = new ArrayList<>();
            for (Map<String, Object> m : StubServer.table("messages")) {
                if (Api.str(m.get("email")).equals(user.get("email")) && !Boolean.TRUE.equals(m.get("hidden"))) {
                    rows.add(m.get("title") + "：" + m.get("content"));
                }
            }
            return rows;
        }));
        StubServer.route("audit", r -> list(r, "我的审批", user -> {
            List<String> rows = new ArrayList<>();
            for (Map<String, Object> a : StubServer.table("approvals")) {
                if (Api.str(a.get("approver")).equals(user.get("email"))) rows.add(a.get("system") + "：" + a.get("title") + "（" + a.get("status") + "）");
            }
            return rows;
        }));
        StubServer.route("home-cloudShare", r -> list(r, "我的文件", user -> {
            List<String> rows = new ArrayList<>();
            for (Map<String, Object> f : FileRoutes.visible(user)) {
                if (r.get("to") == null || r.get("to").isEmpty() || r.get("to").equals(Api.str(f.get("gid")))) {
                    rows.add(f.get("name") + "（" + f.get("time") + "）");
                }
            }
            return rows;
        }));
        StubServer.route("home-pocketSecretary", r -> list(r, "口袋秘书", user -> {
            List<String> rows = new ArrayList<>();
            for (Map<String, Object> n : StubServer.table("notices")) rows.add(n.get("title") + "：" + n.get("desc"));
            return rows;
        }));
        StubServer.route("home-setNotice", r -> list(r, "消息提醒设置", user -> {
            List<String> rows = new ArrayList<>();
            Object muted = user.get("muted");
            if (muted instanceof List) for (Object m : (List<?>) muted) rows.add("已屏蔽：" + m);
            return rows;
        }));
        StubServer.route("index", BrowserRoutes::index);
        // the list of service accounts (the back target of a service account page)
        StubServer.route("slist", r -> list(r, "服务号", user -> {
            List<String> rows = new ArrayList<>();
            for (Map<String, Object> sa : StubServer.table("service_accounts")) rows.add(sa.get("name") + "：" + sa.get("desc"));
            return rows;
        }));
        // VdunAdminFragment: the guide to the security token, from the help articles
        StubServer.route("home-vdunGuide", r -> list(r, "令牌使用指南", user -> {
            List<String> rows = new ArrayList<>();
            for (Map<String, Object> a : StubServer.table("articles")) if ("帮助".equals(a.get("type"))) rows.add(a.get("title") + "：" + a.get("abstract"));
            return rows;
        }));
        // the help page, and feedback kept in the feedback table (content=)
        // (set/help, and staffvdun/index/help, which the bind screens open before any sign-in)
        StubServer.route("help", r -> {
            StringBuilder b = new StringBuilder("<h2>帮助中心</h2><ul>");
            for (Map<String, Object> a : StubServer.table("articles")) {
                if ("帮助".equals(a.get("type"))) b.append("<li>").append(SearchRoutes.esc(a.get("title") + "：" + a.get("abstract"))).append("</li>");
            }
            return SearchRoutes.page(200, "帮助中心", b.append("</ul>").toString());
        });
        StubServer.route("feedback", r -> list(r, "意见反馈", user -> {
            List<String> rows = new ArrayList<>();
            if (!r.get("content", "").isEmpty()) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("ssn", user.get("ssn"));
                row.put("content", r.get("content"));
                row.put("time", Api.now());
                StubServer.table("feedback").add(row);
            }
            for (Map<String, Object> f : StubServer.table("feedback")) {
                if (Api.str(f.get("ssn")).equals(user.get("ssn"))) rows.add(f.get("time") + "：" + f.get("content"));
            }
            return rows;
        }));
    }

    /** The pages whose last segment is "index": my devices, the HR home and a service account. */
    private static Object index(Request r) {
        if (r.path.contains("/device/index")) {
            return list(r, "我的设备", user -> {
                List<String> rows = new ArrayList<>();
                if (user.get("vsn") != null) rows.add("令牌序列号：" + user.get("vsn"));
                if (user.get("device_id") != null) rows.add("设备：" + user.get("device_id"));
                return rows;
            });
        }
        if (r.path.contains("/hr/index")) {
            return list(r, "人力资源", user -> {
                List<String> rows = new ArrayList<>();
                for (Map<String, Object> a : StubServer.table("apps")) if ("人力".equals(a.get("type_name"))) rows.add(Api.str(a.get("tal_name")));
                return rows;
            });
        }
        if (r.path.contains("/serviceAccount/index")) {
            Map<String, Object> sa = StubServer.find("service_accounts", "id", r.get("id"));
            if (sa == null) return SearchRoutes.page(404, "服务号不存在", "<p>服务号不存在。</p>");
            return list(r, Api.str(sa.get("name")), user -> {
                List<String> rows = new ArrayList<>();
                rows.add(Api.str(sa.get("desc")));
                for (Map<String, Object> a : StubServer.table("articles")) if (Api.str(sa.get("type")).equals(a.get("type"))) rows.add(Api.str(a.get("title")));
                return rows;
            });
        }
        return new StubServer.Reply(404, "text/plain", ("no endpoint " + r.path).getBytes());
    }

    interface Rows {
        List<String> of(Map<String, Object> user);
    }

    private static Object list(Request r, String title, Rows rows) {
        Map<String, Object> user = Api.proxyUser(r);
        if (user == null) return Api.unauthorized();
        StringBuilder b = new StringBuilder("<h2>" + SearchRoutes.esc(title) + "</h2><ul>");
        List<String> items = rows.of(user);
        for (String s : items) b.append("<li>").append(SearchRoutes.esc(s)).append("</li>");
        b.append("</ul>");
        if (items.isEmpty()) b.append("<p>暂无内容</p>");
        return SearchRoutes.page(200, title, b.toString());
    }

    /** Keeps an uploaded file of the request as one of the user's files. */
    private static Map<String, Object> keep(Request r, Map<String, Object> user, String field) throws Exception {
        byte[] bytes = r.files.get(field);
        if (bytes == null) return null;
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("uuid", UUID.randomUUID().toString().replace("-", ""));
        f.put("unicode", VDun.hex(java.security.MessageDigest.getInstance("SHA-1").digest(bytes)).substring(0, 16));
        f.put("name", r.fileNames.get(field));
        f.put("size", bytes.length);
        f.put("owner", user.get("ssn"));
        f.put("gid", r.get("gid", ""));
        f.put("readonly", "0");
        f.put("time", Api.now());
        f.put("is_delete", "0");
        FileRoutes.keep(f, bytes);
        return f;
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }
}
