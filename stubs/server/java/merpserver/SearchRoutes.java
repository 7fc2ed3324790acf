// Stand-in backend (see StubServer): search (people, apps, articles, files), the usual contacts, department members and the person pages the results open.
package merpserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers with StubServer the handlers for search, usual contacts and person pages, and they all
 * read and change the in-memory tables that StubServer loads from its data files. People, apps,
 * articles and files are filtered with Api.matches on the keyword after it goes through
 * Api.keyword, then cut into pages with Api.page. Files can instead continue after the row whose
 * uuid equals fileLastId, and the reply returns the uuid of the last row sent as the next cursor.
 * The contact and people-list handlers need a user from Api.proxyUser and otherwise answer
 * Api.unauthorized. page and esc build the HTML answers, and esc replaces the ampersand first so
 * the entities it adds are not escaped again.
 */
final class SearchRoutes {
    private SearchRoutes() {
    }

    static void install() {
        // SearchAll/App/Article/File/SearchingActivity: one page (__pageIndex/__pageSize) of each list for the Base64 keyword
        VDun.call("searchMyPocket", (in, t) -> {
            Map<String, Object> user = Api.user(in);
            String k = Api.keyword(Api.in(in, "keyword"));
            int index = Api.num(in.get("__pageIndex"), 1);
            int size = Api.num(in.get("__pageSize"), 20);
            Map<String, Object> out = new LinkedHashMap<>();
            List<Map<String, Object>> people = people(user, k, "");
            out.put("personList", Api.page(people, index, size));
            out.put("personTotalNum", String.valueOf(people.size()));
            out.put("total", String.valueOf(people.size()));
            List<Object> apps = new ArrayList<>();
            for (Map<String, Object> a : StubServer.table("apps")) {
                if (Api.matches(k, a.get("tal_name"), a.get("type_name"), a.get("keywords"))) apps.add(HomeRoutes.tile(a));
            }
            out.put("appList", Api.page(apps, index, size));
            out.put("appTotalNum", String.valueOf(apps.size()));
            List<Object> articles = new ArrayList<>();
            for (Map<String, Object> a : StubServer.table("articles")) {
                if (Api.matches(k, a.get("title"), a.get("abstract"))) articles.add(a);
            }
            out.put("articleList", Api.page(articles, index, size));
            out.put("articleTotalNum", String.valueOf(articles.size()));
            // files go by the fileLastId cursor when the caller sends one, by page otherwise
            List<Map<String, Object>> files = new ArrayList<>();
            for (Map<String, Object> f : FileRoutes.visible(user)) if (Api.matches(k, f.get("name"))) files.add(f);
            String last = Api.in(in, "fileLastId");
            List<Map<String, Object>> filePage;
            if (!last.isEmpty()) {
                int from = 0;
                for (int i = 0; i < files.size(); i++) if (Api.str(files.get(i).get("uuid")).equals(last)) from = i + 1;
                filePage = files.subList(from, Math.min(files.size(), from + size));
            } else {
                filePage = Api.page(files, index, size);
            }
            List<Object> fileList = new ArrayList<>();
            for (Map<String, Object> f : filePage) fileList.add(FileRoutes.listed(f));
            out.put("fileList", fileList);
            out.put("fileTotalNum", String.valueOf(files.size()));
            out.put("fileLastId", filePage.isEmpty() ? "" : Api.str(filePage.get(filePage.size() - 1).get("uuid")));
            return out;
        });
        // SearchingActivity, SponsorChatFragment, ForwardMessageActivity, GroupPickContactsActivity, DeptInfoActivity:
        // people by keywords (and dept_id for one department), paged by __pageIndex/__pageSize
        StubServer.Handler find = r -> {
            Map<String, Object> user = Api.proxyUser(r);
            if (user == null) return Api.unauthorized();
            List<Map<String, Object>> people = people(user, Api.keyword(r.get("keywords", "")), r.get("dept_id", ""));
            Map<String, Object> data = new LinkedHashMap<>();
            // the readers (SearchingActivity, DeptInfoActivity, the pickers) take the page's rows from "total"
            data.put("total", Api.page(people, r.getInt("__pageIndex", 1), r.getInt("__pageSize", 20)));
            data.put("totalNum", String.valueOf(people.size()));
            return Api.ok(data);
        };
        StubServer.route("find_someone4app_ajax", find);
        StubServer.route("find_deptEmp4app_ajax", find);
        StubServer.route("se-search", find);
        // SearchFragment, SponsorChatFragment, ForwardMessageActivity, GroupPickContactsActivity: my usual contacts
        StubServer.Handler contacts = r -> {
            Map<String, Object> user = Api.proxyUser(r);
            if (user == null) return Api.unauthorized();
            List<Map<String, Object>> mine = new ArrayList<>();
            for (Map<String, Object> c : StubServer.table("contacts")) {
                if (!Api.str(c.get("owner")).equals(user.get("ssn"))) continue;
                Map<String, Object> u = StubServer.find("users", "ssn", c.get("ssn"));
                if (u != null) mine.add(Api.person(u, user));
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("myContactList", Api.page(mine, r.getInt("__pageIndex", 1), r.getInt("__pageSize", 20)));
            data.put("total", String.valueOf(mine.size()));
            data.put("totalNum", String.valueOf(mine.size()));
            return Api.ok(data);
        };
        StubServer.route("get_mycontact4app_ajax", contacts);
        StubServer.route("se-contact", contacts);
        // the swipe rows: dealFlg=add or remove one usual contact
        StubServer.Handler save = r -> {
            Map<String, Object> user = Api.proxyUser(r);
            if (user == null) return Api.unauthorized();
            String ssn = r.get("contactSsn", "");
            if (StubServer.find("users", "ssn", ssn) == null) return Api.error("404", "员工不存在");
            List<Map<String, Object>> table = StubServer.table("contacts");
            boolean had = Api.isContact(user, ssn);
            if ("add".equals(r.get("dealFlg"))) {
                if (had) return Api.error("201", "已是常用联系人");
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("owner", user.get("ssn"));
                row.put("ssn", ssn);
                row.put("type", r.get("type", ""));
                table.add(row);
            } else if ("remove".equals(r.get("dealFlg"))) {
                if (!had) return Api.error("404", "不是常用联系人");
                table.removeIf(c -> Api.str(c.get("owner")).equals(user.get("ssn")) && Api.str(c.get("ssn")).equals(ssn));
            } else {
                return Api.error("400", "未知操作");
            }
            return Api.ok(Map.of("contactSsn", ssn, "dealFlg", r.get("dealFlg")));
        };
        StubServer.route("save_contact4app_ajax", save);
        StubServer.route("se-handle", save);
        // Url.ADDR / PERSON_INFO: the person page a result opens (ssn=, or the signed-in user with type=1)
        StubServer.Handler detail = r -> {
            Map<String, Object> viewer = Api.proxyUser(r);
            Map<String, Object> u = StubServer.find("users", "ssn", r.get("ssn"));
            if (u == null && "1".equals(r.get("type"))) u = viewer;
            if (u == null) return page(404, "员工不存在", "<p>没有这位员工。</p>");
            return page(200, Api.str(u.get("name")), "<img src=\"" + Api.avatar(u.get("ssn")) + "\" width=\"80\">"
                    + "<h2>" + esc(u.get("name")) + "</h2><p>" + esc(u.get("department")) + " · " + esc(u.get("position"))
                    + "</p><p>邮箱：<a href=\"mailto:" + esc(u.get("email")) + "\">" + esc(u.get("email")) + "</a></p>"
                    + "<p>电话：<a href=\"tel:" + esc(u.get("phone")) + "\">" + esc(u.get("phone")) + "</a></p>"
                    + "<p>工位：" + esc(u.get("location")) + "</p>");
        };
        StubServer.route("se-detail", detail);
        // the seat of a person (SearchPersonAdapter, SearchAllPersonAdapter)
        StubServer.route("se-position", r -> {
            Map<String, Object> u = StubServer.find("users", "ssn", r.get("ssn"));
            if (u == null) return page(404, "员工不存在", "<p>没有这位员工。</p>");
            return page(200, Api.str(u.get("name")) + "的工位", "<h2>" + esc(u.get("name")) + "</h2><p>" + esc(u.get("location")) + "</p>");
        });
    }

    /** People matching the keyword (name, email, phone, ssn, department, position), within a department when given. */
    static List<Map<String, Object>> people(Map<String, Object> viewer, String k, String deptId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> u : StubServer.table("users")) {
            if (!deptId.isEmpty() && !deptId.equals(Api.str(u.get("dept_id")))) continue;
            if (Api.matches(k, u.get("name"), u.get("email"), u.get("phone"), u.get("ssn"), u.get("department"), u.get("position"))) {
                out.add(Api.person(u, viewer));
            }
        }
        return out;
    }

    static StubServer.Reply page(int status, String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>"
                + body + "</body></html>";
        return new StubServer.Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static String esc(Object v) {
        return Api.str(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
