// Stand-in backend (see StubServer): the home screen and main tabs: my apps and the catalogue, the banner, the notice, approvals, messages, my info, version checks and the chat password.
package merpserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class HomeRoutes {
    /** The notices each user has already been handed by unread_notice. */
    private static final Map<String, Set<String>> noticesSent = new ConcurrentHashMap<>();

    private HomeRoutes() {
    }

    static void install() {
        noticesSent.clear();
        // HomeFragment.checkEmp: which sections are locked for the user (a lock_* field holds the reason)
        VDun.call("get_availableemp", (in, t) -> {
            Map<String, Object> user = Api.user(in);
            Map<String, Object> out = new LinkedHashMap<>();
            for (String part : new String[] {"home", "audit", "se"}) {
                String reason = Api.str(user.get("lock_" + part));
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("is_lock", reason.isEmpty() ? "0" : "1");
                p.put("msg", reason);
                out.put(part, p);
            }
            return out;
        });
        // HomeFragment.GetHomeFlag, MoreActivity: a flag that changes whenever the user's apps change
        VDun.call("getAppChange", (in, t) -> flag(myApps(Api.user(in))));
        VDun.call("getHomeApp", (in, t) -> homeApp(Api.user(in), Api.num(in.get("num"), 0)));
        VDun.call("getAppMore", (in, t) -> appMore(Api.user(in)));
        // MoreAppActivity / MoreActivity saving: setting is [{"id":"1"},...]; "[]" resets to the default apps
        VDun.call("editMyApp", (in, t) -> {
            Map<String, Object> user = Api.user(in);
            List<String> ids = order(Api.in(in, "setting"));
            setMyApps(user, ids.isEmpty() ? defaults() : ids);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("flag", flag(myApps(user)));
            out.put("list", myApps(user));
            return out;
        });
        // AppMoreFragement / HomeFragment over the proxy: add or shift out one app, or save the order
        StubServer.route("saveWelcomeSetting_ajax", r -> {
            Map<String, Object> user = Api.proxyUser(r);
            if (user == null) return Api.unauthorized();
            List<String> apps = new ArrayList<>(myApps(user));
            String action = r.get("action", "");
            String id = r.get("tri_uid", "");
            if (action.isEmpty()) {
                List<String> ids = order(r.get("setting", "[]"));
                apps = ids.isEmpty() ? defaults() : ids;
            } else if (app(id) == null) {
                return Api.error("404", "应用不存在");
            } else if (action.equals("add")) {
                if (!apps.contains(id)) apps.add(id);
            } else {
                apps.remove(id);
            }
            setMyApps(user, apps);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("flag", flag(apps));
            data.put("list", apps);
            return Api.ok(data);
        });
        // HomeFragment.getBanner (posted by OkHttp like a VDun call): the banners showing now
        StubServer.route("getCarouselPic", Api.vdun((in, t) -> {
            Api.user(in);
            String now = Api.now();
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> b : StubServer.table("banners")) {
                if (now.compareTo(Api.str(b.get("start"))) < 0 || now.compareTo(Api.str(b.get("end"))) > 0) continue;
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("pic_base64", java.util.Base64.getEncoder().encodeToString(
                        ("https://gateway.example/portal.example/res/banner.php?id=" + b.get("id")).getBytes("UTF-8")));
                row.put("detail_url", b.get("detail_url"));
                row.put("title", b.get("title"));
                out.add(row);
            }
            return out;
        }));
        // VDunController.CheckNotice: the newest notice still in force
        VDun.call("homenotice", (in, t) -> {
            Api.user(in);
            String now = Api.now();
            Map<String, Object> best = null;
            for (Map<String, Object> n : StubServer.table("home_notices")) {
                if (now.compareTo(Api.str(n.get("start"))) < 0 || now.compareTo(Api.str(n.get("end"))) > 0) continue;
                if (best == null || Api.str(n.get("start")).compareTo(Api.str(best.get("start"))) > 0) best = n;
            }
            Map<String, Object> out = new LinkedHashMap<>();
            if (best != null) {
                out.put("notice_text", best.get("text"));
                out.put("notice_url", best.get("url"));
            }
            return out;
        });
        // SettingFragment.GetSettingInfoData
        VDun.call("getMyInfo", (in, t) -> {
            Map<String, Object> user = Api.user(in);
            Map<String, Object> person = new LinkedHashMap<>();
            person.put("name", user.get("name"));
            person.put("img_url", Api.avatar(user.get("ssn")));
            person.put("is_vp", Api.num(user.get("vp"), 0));
            Map<String, Object> list = new LinkedHashMap<>();
            if (!Api.setting("wallet_url").isEmpty()) {
                list.put("wallet", Map.of("name", Api.setting("wallet_name"), "url", Api.setting("wallet_url")));
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("person", person);
            out.put("list", list);
            return out;
        });
        // VDunController.loginIM: the chat password of the user
        VDun.call("getUserInfoForHuanxin", (in, t) -> {
            Map<String, Object> user = Api.user(in);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("ssn", user.get("ssn"));
            row.put("pwd", user.get("im_pwd"));
            return List.of(row);
        });
        // UpdateCheckRequest, AboutFragment, SettingFragment: the sent version code against the latest and the oldest allowed
        VDun.call("version_needUpdate", (in, t) -> versionStatus(Api.in(in, "version")));
        // the unencrypted check of Url.GET_VERSION (needUpdate?version=)
        StubServer.Handler needUpdate = r -> Api.ok(versionStatus(r.get("version", "")));
        StubServer.route("needUpdate", needUpdate);
        StubServer.route("home-needUpdate", needUpdate);
        // ApprRequest (OkHttp, VDun-encrypted): the number of approvals waiting for the user
        StubServer.route("get_notice", Api.vdun((in, t) -> {
            Map<String, Object> user = Api.user(in);
            int total = 0;
            for (Map<String, Object> a : StubServer.table("approvals")) {
                if (waiting(a, user)) total++;
            }
            return Map.of("total", total);
        }));
        // MessageRequest: the notices the user has not been handed yet
        VDun.call("unread_notice", (in, t) -> {
            Map<String, Object> user = Api.user(in);
            Set<String> sent = noticesSent.computeIfAbsent(Api.str(user.get("email")), e -> ConcurrentHashMap.newKeySet());
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> n : StubServer.table("notices")) {
                if (sent.add(Api.str(n.get("id")))) out.add(n);
            }
            return out;
        });
        // NotificationController: binds the push id (aid) to the user
        VDun.call("set_aid_only", (in, t) -> {
            Map<String, Object> user = Api.user(in);
            user.put("aid", Api.in(in, "aid"));
            user.put("device_id", Api.in(in, "device_id"));
            return Map.of("aid", Api.in(in, "aid"));
        });
        // ApproveFragment: one page (pageIndex, 20 a page as the app pages) of the systems with approvals waiting for the user
        StubServer.Handler auditList = r -> {
            Map<String, Object> user = Api.proxyUser(r);
            if (user == null) return Api.unauthorized();
            Map<String, Map<String, Object>> bySystem = new LinkedHashMap<>();
            for (Map<String, Object> a : StubServer.table("approvals")) {
                if (!waiting(a, user)) continue;
                Map<String, Object> s = bySystem.computeIfAbsent(Api.str(a.get("system")), k -> {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("name", k);
                    row.put("imgUrl", "https://gateway.example/portal.example/res/appicon.php?id=" + a.get("system_id"));
                    row.put("count", 0);
                    row.put("directUrl", a.get("directUrl"));
                    row.put("to_check", "1".equals(Api.str(a.get("to_check"))));
                    return row;
                });
                s.put("count", (Integer) s.get("count") + 1);
            }
            List<Map<String, Object>> all = new ArrayList<>(bySystem.values());
            int index = r.getInt("pageIndex", 1);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("approveInfo", Json.write(Api.page(all, index, 20)));
            data.put("total", all.size());
            data.put("pageIndex", Math.max(index, 1));
            return Api.ok(data);
        };
        StubServer.route("audit_index_ajax", auditList);
        StubServer.route("audit-list", auditList);
        // ApproveFragment.checkAuthority: the mail password guarding an approval system
        StubServer.route("check_pass_ajax", r -> {
            Map<String, Object> user = Api.proxyUser(r);
            if (user == null) return Api.unauthorized();
            String name = Api.str(user.get("email")).split("@")[0];
            if (!name.equals(r.get("email_name", "")) || !Api.str(user.get("password")).equals(r.get("pwd", ""))) {
                return Api.error("401", "密码错误");
            }
            return Api.ok(Map.of("email_name", name));
        });
        // MessageFragment: one page (pageIndex, 20 a page as the app pages) of the user's messages, pinned ones first
        StubServer.route("get_msg4app_ajax", r -> {
            Map<String, Object> user = Api.proxyUser(r);
            if (user == null) return Api.unauthorized();
            List<Map<String, Object>> mine = new ArrayList<>();
            for (Map<String, Object> m : StubServer.table("messages")) {
                if (Api.str(m.get("email")).equals(user.get("email")) && !Boolean.TRUE.equals(m.get("hidden"))) mine.add(m);
            }
            mine.sort((a, b) -> {
                int top = Boolean.compare(Boolean.TRUE.equals(b.get("bTop")), Boolean.TRUE.equals(a.get("bTop")));
                return top != 0 ? top : Long.compare(((Number) b.get("date")).longValue(), ((Number) a.get("date")).longValue());
            });
            int index = r.getInt("pageIndex", 1);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("messageInfo", Json.write(Api.page(mine, index, 20)));
            data.put("total", mine.size());
            return Api.ok(data);
        });
        // MessageFragment.removeData: hides a message group for the user
        StubServer.route("set_notshow_im_ajax", r -> messageGroup(r, m -> m.put("hidden", true)));
        // MessageFragment.topData: flag=open pins, no flag unpins
        StubServer.route("set_grp2top4app_ajax", r -> messageGroup(r, m -> m.put("bTop", "open".equals(r.get("flag")))));
    }

    private static Object messageGroup(Request r, java.util.function.Consumer<Map<String, Object>> change) {
        Map<String, Object> user = Api.proxyUser(r);
        if (user == null) return Api.unauthorized();
        String gid = r.get("gid", "");
        int changed = 0;
        for (Map<String, Object> m : StubServer.table("messages")) {
            if (Api.str(m.get("email")).equals(user.get("email")) && Api.str(m.get("groupId")).equals(gid)) {
                change.accept(m);
                changed++;
            }
        }
        return changed == 0 ? Api.error("404", "消息不存在") : Api.ok(Map.of("gid", gid, "count", changed));
    }

    private static boolean waiting(Map<String, Object> a, Map<String, Object> user) {
        return Api.str(a.get("approver")).equals(user.get("email")) && "待审批".equals(a.get("status"));
    }

    /** update_status 0 (up to date), 1 (update offered) or 2 (forced), from the code after "/" in "name/code". */
    static Map<String, Object> versionStatus(String version) {
        int code = Api.num(version.contains("/") ? version.substring(version.indexOf('/') + 1) : version, 0);
        int latest = Api.num(Api.setting("latest_version_code"), 0);
        int oldest = Api.num(Api.setting("min_version_code"), 0);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("update_status", code < oldest ? "2" : code < latest ? "1" : "0");
        out.put("version", Api.setting("latest_version"));
        out.put("download_url", Api.setting("download_url"));
        out.put("msg", code < latest ? Api.setting("update_msg") : "已是最新版本");
        return out;
    }

    static Map<String, Object> app(String id) {
        return StubServer.find("apps", "tal_id", id);
    }

    private static List<String> defaults() {
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> a : StubServer.table("apps")) if ("1".equals(Api.str(a.get("default")))) ids.add(Api.str(a.get("tal_id")));
        return ids;
    }

    /** The user's apps in order: the saved ones, or the defaults until the user saves. */
    @SuppressWarnings("unchecked")
    static List<String> myApps(Map<String, Object> user) {
        Map<String, Object> row = StubServer.find("myapps", "email", user.get("email"));
        if (row == null) return defaults();
        List<String> ids = new ArrayList<>();
        for (Object id : (List<Object>) row.get("apps")) if (app(Api.str(id)) != null) ids.add(Api.str(id));
        return ids;
    }

    private static void setMyApps(Map<String, Object> user, List<String> ids) {
        Map<String, Object> row = StubServer.find("myapps", "email", user.get("email"));
        if (row == null) {
            row = new LinkedHashMap<>();
            row.put("email", user.get("email"));
            StubServer.table("myapps").add(row);
        }
        List<String> known = new ArrayList<>();
        for (String id : ids) if (app(id) != null && !known.contains(id)) known.add(id);
        row.put("apps", known);
    }

    /** The ids of a setting array [{"id":"rank"},...], ordered by rank. */
    @SuppressWarnings("unchecked")
    private static List<String> order(String setting) {
        List<Object[]> ranked = new ArrayList<>();
        Object parsed = Json.parse(setting.isEmpty() ? "[]" : setting);
        for (Object o : (List<Object>) parsed) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                ranked.add(new Object[] {e.getKey(), Api.num(e.getValue(), Integer.MAX_VALUE)});
            }
        }
        ranked.sort((a, b) -> Integer.compare((Integer) a[1], (Integer) b[1]));
        List<String> ids = new ArrayList<>();
        for (Object[] r : ranked) ids.add((String) r[0]);
        return ids;
    }

    private static String flag(List<String> apps) {
        try {
            return VDun.md5(String.join(",", apps)).substring(0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An app as the grids read it (tal_* fields). */
    static Map<String, Object> tile(Map<String, Object> a) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("tal_id", a.get("tal_id"));
        out.put("tal_uid", a.get("tal_id"));
        out.put("tal_name", a.get("tal_name"));
        out.put("tal_picurl", "https://gateway.example/portal.example/res/appicon.php?id=" + a.get("tal_id"));
        out.put("tal_url", a.get("tal_url"));
        out.put("type_id", a.get("type_id"));
        out.put("type_name", a.get("type_name"));
        out.put("isnew", Api.num(a.get("isnew"), 0));
        if (a.get("right_menu") != null) out.put("right_menu", Json.write(a.get("right_menu")));
        return out;
    }

    private static Map<String, Object> homeApp(Map<String, Object> user, int num) {
        List<String> mine = myApps(user);
        List<Object> list = new ArrayList<>();
        for (String id : mine) {
            if (num > 0 && list.size() >= num) break;
            list.add(tile(app(id)));
        }
        List<Object> fresh = new ArrayList<>();
        List<Object> others = new ArrayList<>();
        for (Map<String, Object> a : StubServer.table("apps")) {
            if (mine.contains(Api.str(a.get("tal_id")))) continue;
            if (Api.num(a.get("isnew"), 0) == 1) fresh.add(tile(a));
            Map<String, Object> more = new LinkedHashMap<>();
            more.put("tri_uid", a.get("tal_id"));
            more.put("tri_name", a.get("tal_name"));
            more.put("tri_picurl", "https://gateway.example/portal.example/res/appicon.php?id=" + a.get("tal_id"));
            more.put("tri_url", a.get("tal_url"));
            more.put("isnew", Api.num(a.get("isnew"), 0));
            others.add(more);
        }
        Map<String, Object> person = new LinkedHashMap<>();
        person.put("name", user.get("name"));
        person.put("sex", Api.num(user.get("sex"), 1));
        person.put("img_url", Api.avatar(user.get("ssn")));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("list", list);
        out.put("person", Json.write(person));
        out.put("new", Json.write(fresh));
        out.put("jsonobj", Json.write(others));
        out.put("flag", flag(mine));
        return out;
    }

    /** "我的应用" first, then one group per category in the order of the apps table. */
    private static Map<String, Object> appMore(Map<String, Object> user) {
        List<Object> groups = new ArrayList<>();
        List<Object> mine = new ArrayList<>();
        for (String id : myApps(user)) mine.add(tile(app(id)));
        groups.add(Map.of("type_id", "0", "type_name", "我的应用", "list", mine));
        Map<String, List<Object>> byType = new LinkedHashMap<>();
        Map<String, String> typeIds = new LinkedHashMap<>();
        for (Map<String, Object> a : StubServer.table("apps")) {
            String type = Api.str(a.get("type_name"));
            byType.computeIfAbsent(type, k -> new ArrayList<>()).add(tile(a));
            typeIds.put(type, Api.str(a.get("type_id")));
        }
        for (Map.Entry<String, List<Object>> e : byType.entrySet()) {
            groups.add(Map.of("type_id", typeIds.get(e.getKey()), "type_name", e.getKey(), "list", e.getValue()));
        }
        return Map.of("list", groups);
    }
}
