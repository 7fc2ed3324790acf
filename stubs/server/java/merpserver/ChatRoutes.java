// Stand-in backend (see StubServer): chat info (names, avatars, notices), groups made and changed through the app's server, muted chats, my groups, the chat stand-in's sign-in, the messages and files it sends, and the queue of chat events its bridge fetches (chat_events) and hands to EMClient.deliver.
package merpserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class ChatRoutes {
    /** Pending chat events per user (ssn), in the form EMClient.deliver reads. */
    private static final Map<String, List<String>> events = new ConcurrentHashMap<>();
    /** The files of messages by id: share secret and bytes. */
    private static final Map<String, Object[]> files = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

    private ChatRoutes() {
    }

    /** Takes the chat events waiting for a user (the bridge of the chat stand-in calls this, or GET chat_events?ssn=). */
    public static List<String> takeEvents(String ssn) {
        List<String> mine = events.remove(ssn);
        return mine == null ? new ArrayList<>() : mine;
    }

    static void install() {
        events.clear();
        files.clear();
        // UserUtils, ChatAllHistoryFragment, RecentMessageActivity: the people (ssn_id) and groups (group_id) of the
        // conversations, and the notices shown above them
        VDun.call("getChatInfoForHuanxin", (in, t) -> {
            Map<String, Object> user = Api.user(in);
            Map<String, Object> chatInfo = new LinkedHashMap<>();
            for (String id : Api.in(in, "ssn_id").split(",")) {
                Map<String, Object> u = StubServer.find("users", "ssn", id.trim());
                if (u != null) chatInfo.put(id.trim().toLowerCase(), Api.chatPerson(u));
            }
            Map<String, Object> groupInfo = new LinkedHashMap<>();
            for (String id : Api.in(in, "group_id").split(",")) {
                Map<String, Object> g = StubServer.find("groups", "groupid", id.trim());
                if (g != null) groupInfo.put(id.trim(), g);
            }
            List<Object> notices = new ArrayList<>();
            for (Map<String, Object> m : StubServer.table("messages")) {
                if (Api.str(m.get("email")).equals(user.get("email")) && Boolean.TRUE.equals(m.get("bNotice"))
                        && !Boolean.TRUE.equals(m.get("hidden"))) {
                    notices.add(m);
                }
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("chatInfo", chatInfo);
            out.put("groupInfo", groupInfo);
            out.put("messageInfo", notices);
            return out;
        });
        // GroupMembersActivity, PickContactNoCheckboxActivity: the people of ssn_id, keyed by ssn
        VDun.call("getEmployeeInfoForHuanxin", (in, t) -> {
            Api.user(in);
            Map<String, Object> out = new LinkedHashMap<>();
            for (String id : Api.in(in, "ssn_id").split(",")) {
                Map<String, Object> u = StubServer.find("users", "ssn", id.trim());
                if (u != null) out.put(id.trim(), Api.chatPerson(u));
            }
            return out;
        });
        // ChatDetailsActivity, HomeFragment: the muted chats (flag add/remove "to", or get); the answer lists them
        VDun.call("getNoticeInfoForHuanxin", (in, t) -> {
            Map<String, Object> user = Api.user(in);
            @SuppressWarnings("unchecked")
            List<Object> muted = (List<Object>) user.computeIfAbsent("muted", k -> new ArrayList<>());
            String to = Api.in(in, "to");
            String flag = Api.in(in, "flag");
            if (flag.equals("add") && !to.isEmpty() && !muted.contains(to)) muted.add(to);
            if (flag.equals("remove")) muted.remove(to);
            List<String> out = new ArrayList<>();
            for (Object m : muted) out.add(Api.str(m));
            return String.join(",", out);
        });
        // Create over VDun (GroupPickContactsActivity, SponsorChatFragment); AddMember / RemoveMember over the proxy
        // (GroupMembersActivity, GroupMembersSearchActivity)
        StubServer.Handler vdunEdit = Api.vdun((in, t) -> {
            Map<String, Object> user = Api.user(in);
            return edit(user, Api.in(in, "action"), Api.in(in, "groupid"), Api.in(in, "member"), Api.in(in, "name"));
        });
        StubServer.route("editGroupInfoForHuanxin", r -> {
            if (r.path.contains("/staffvdun/")) return vdunEdit.handle(r);
            Map<String, Object> user = Api.proxyUser(r);
            if (user == null) return Api.unauthorized();
            try {
                return Api.ok(edit(user, r.get("action", ""), r.get("groupid", ""), r.get("member", ""), r.get("name", "")));
            } catch (VDun.Refusal e) {
                return Api.error(String.valueOf(e.status), e.getMessage());
            }
        });
        // SelectGroupFragment: the groups I am in
        StubServer.route("get_mygrp4app_ajax", r -> {
            Map<String, Object> user = Api.proxyUser(r);
            if (user == null) return Api.unauthorized();
            List<Object> mine = new ArrayList<>();
            for (Map<String, Object> g : StubServer.table("groups")) {
                if (!members(g).contains(Api.str(user.get("ssn")))) continue;
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", g.get("groupid"));
                row.put("name", g.get("name"));
                row.put("system_name", Api.str(g.get("system_name")));
                row.put("avatar", "https://gateway.example/portal.example/res/appicon.php?id=g" + g.get("groupid"));
                row.put("owner", g.get("owner"));
                row.put("members", members(g).size());
                mine.add(row);
            }
            return Api.ok(Map.of("myGrp", Json.write(mine), "total", String.valueOf(mine.size())));
        });
        // the chat stand-in's sign-in (ssn, pwd = the im_pwd getUserInfoForHuanxin hands out); the groups the user is
        // in are queued for the bridge, as a chat server syncs them at sign-in
        StubServer.route("chat_login", r -> {
            Map<String, Object> u = chatUser(r);
            if (u == null) return Api.unauthorized();
            for (Map<String, Object> g : StubServer.table("groups")) {
                if (members(g).contains(Api.str(u.get("ssn")))) queue(Api.str(u.get("ssn")), groupEvent(g));
            }
            return Json.write(Map.of("ssn", u.get("ssn")));
        });
        // the bridge's poll: the chat events waiting for a user (ssn, pwd)
        StubServer.route("chat_events", r -> chatUser(r) == null ? Api.unauthorized() : Json.write(takeEvents(r.get("ssn", ""))));
        // a message sent by the chat stand-in (ssn, pwd; the message as JSON in the body, in the form EMClient.deliver
        // reads): queued for each receiver
        StubServer.route("chat_send", r -> {
            Map<String, Object> from = chatUser(r);
            if (from == null) return Api.unauthorized();
            @SuppressWarnings("unchecked")
            Map<String, Object> e = (Map<String, Object>) Json.parse(new String(r.body, StandardCharsets.UTF_8));
            for (String local : List.of("direct", "status", "unread", "acked")) e.remove(local);
            if (e.get("body") instanceof Map) ((Map<?, ?>) e.get("body")).remove("localUrl");
            String to = Api.str(e.get("to"));
            boolean group = "GroupChat".equals(e.get("chatType"));
            Map<String, Object> g = group ? StubServer.find("groups", "groupid", to) : null;
            if (group && (g == null || !members(g).contains(Api.str(from.get("ssn"))))) {
                return new StubServer.Reply(404, "text/plain", "no such group".getBytes());
            }
            if (!group && StubServer.find("users", "ssn", to) == null) {
                return new StubServer.Reply(404, "text/plain", "no such receiver".getBytes());
            }
            e.put("event", "message");
            e.putIfAbsent("msgId", String.valueOf(ids.incrementAndGet()));
            e.put("from", from.get("ssn"));
            e.put("time", System.currentTimeMillis());
            List<String> receivers = group ? members(g) : List.of(to);
            for (String ssn : receivers) if (!ssn.equals(from.get("ssn"))) queue(ssn, e);
            return Json.write(Map.of("msgId", e.get("msgId"), "receivers", receivers.size() - (group ? 1 : 0)));
        });
        // the files of messages: put by the chat stand-in (ssn, pwd; the bytes as the body), fetched by id with the
        // share secret the answer gives
        StubServer.route("chat_file", r -> {
            if (r.method.equals("POST")) {
                if (chatUser(r) == null) return Api.unauthorized();
                String id = UUID.randomUUID().toString().replace("-", "");
                String secret = UUID.randomUUID().toString().replace("-", "");
                files.put(id, new Object[]{secret, r.body});
                return Json.write(Map.of("url", "http://api.example/hx/chat_file?id=" + id, "secret", secret));
            }
            Object[] f = files.get(r.get("id", ""));
            if (f == null) return new StubServer.Reply(404, "text/plain", "no such file".getBytes());
            if (!f[0].equals(r.headers.get("share-secret"))) return Api.unauthorized();
            return f[1];
        });
    }

    @SuppressWarnings("unchecked")
    static List<String> members(Map<String, Object> g) {
        List<String> out = new ArrayList<>();
        for (Object m : (List<Object>) g.get("members")) out.add(Api.str(m));
        return out;
    }

    private static List<String> split(String list) {
        List<String> out = new ArrayList<>();
        for (String s : list.split(",")) {
            String id = s.trim();
            if (!id.isEmpty() && StubServer.find("users", "ssn", id) != null && !out.contains(id)) out.add(id);
        }
        return out;
    }

    private static Map<String, Object> edit(Map<String, Object> user, String action, String groupId, String member, String name)
            throws VDun.Refusal {
        String me = Api.str(user.get("ssn"));
        List<String> given = split(member);
        Map<String, Object> g;
        List<String> removed = new ArrayList<>();
        if (action.equals("Create")) {
            if (given.isEmpty()) throw new VDun.Refusal(2, "请选择群成员");
            g = new LinkedHashMap<>();
            g.put("groupid", String.valueOf(ids.incrementAndGet()));
            g.put("name", name.isEmpty() ? user.get("name") + "的群聊" : name);
            g.put("owner", me);
            List<String> members = new ArrayList<>();
            members.add(me);
            for (String s : given) if (!members.contains(s)) members.add(s);
            g.put("members", members);
            g.put("system_name", "");
            g.put("created", Api.now());
            StubServer.table("groups").add(g);
        } else {
            g = StubServer.find("groups", "groupid", groupId);
            if (g == null) throw new VDun.Refusal(4, "群组不存在");
            List<String> members = members(g);
            if (!members.contains(me)) throw new VDun.Refusal(3, "您不在该群组中");
            if (given.isEmpty()) throw new VDun.Refusal(2, "请选择群成员");
            if (action.equals("AddMember")) {
                for (String s : given) if (!members.contains(s)) members.add(s);
            } else if (action.equals("RemoveMember")) {
                for (String s : given) {
                    if (s.equals(g.get("owner"))) throw new VDun.Refusal(3, "不能移除群主");
                    if (!s.equals(me) && !me.equals(g.get("owner"))) throw new VDun.Refusal(3, "只有群主可以移除成员");
                    if (members.remove(s)) removed.add(s);
                }
            } else {
                throw new VDun.Refusal(2, "未知操作");
            }
            g.put("members", members);
        }
        Map<String, Object> event = groupEvent(g);
        for (String ssn : members(g)) queue(ssn, event);
        for (String ssn : removed) queue(ssn, Map.of("event", "groupDestroyed", "groupId", g.get("groupid")));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("groupid", g.get("groupid"));
        out.put("gid", g.get("groupid"));
        out.put("name", g.get("name"));
        out.put("owner", g.get("owner"));
        out.put("members", g.get("members"));
        return out;
    }

    private static Map<String, Object> groupEvent(Map<String, Object> g) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("event", "group");
        event.put("groupId", g.get("groupid"));
        event.put("groupName", g.get("name"));
        event.put("owner", g.get("owner"));
        event.put("members", g.get("members"));
        event.put("public", false);
        event.put("allowInvites", true);
        return event;
    }

    /** The user of the chat requests (ssn and the chat password pwd), or null. */
    private static Map<String, Object> chatUser(Request r) {
        Map<String, Object> u = StubServer.find("users", "ssn", r.get("ssn", ""));
        return u != null && !r.get("pwd", "").isEmpty() && r.get("pwd", "").equals(Api.str(u.get("im_pwd"))) ? u : null;
    }

    private static void queue(String ssn, Map<String, Object> event) {
        events.computeIfAbsent(ssn, k -> java.util.Collections.synchronizedList(new ArrayList<>())).add(Json.write(event));
    }
}
