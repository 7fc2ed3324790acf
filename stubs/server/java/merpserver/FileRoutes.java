// Stand-in backend (see StubServer): shared files: upload (kept with their bytes), download, the mobile show, the read-only preview, and crash-log uploads.
package merpserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class FileRoutes {
    /** The bytes of uploaded files by uuid; files of the data table without an upload hold their "text". */
    private static final Map<String, byte[]> contents = new ConcurrentHashMap<>();

    private FileRoutes() {
    }

    static void install() {
        contents.clear();
        // FileManager.FileUpload (MerpProxyUpLoad): _upload_fileupload[], gid, MD5; ?readOnly=2 keeps it read-only.
        // The caller reads uuid and unicode from the top of the reply.
        StubServer.Handler upload = r -> {
            Map<String, Object> user = Api.proxyUser(r);
            // LogCollector's crash logs (catDir=crashLog) come through plain OkHttp, without a session
            if (r.get("catDir") != null) return log(r, user);
            if (user == null) return Api.unauthorized();
            byte[] bytes = r.files.get("_upload_fileupload[]");
            if (bytes == null) return Api.error("400", "没有上传文件");
            String md5 = r.get("MD5", "");
            // the app writes the MD5 as a BigInteger in base 16, so without leading zeros
            if (!md5.isEmpty() && !md5.equalsIgnoreCase(new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)).toString(16))) {
                return Api.error("402", "文件校验失败");
            }
            long limit = Api.num(Api.setting("max_upload_mb"), 0) * 1024L * 1024L;
            if (limit > 0 && bytes.length > limit) return Api.error("413", "文件过大");
            String gid = r.get("gid", "");
            Map<String, Object> group = StubServer.find("groups", "groupid", gid);
            if (!gid.isEmpty() && group != null && !ChatRoutes.members(group).contains(Api.str(user.get("ssn")))) {
                return Api.error("403", "您不在该群组中");
            }
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("uuid", UUID.randomUUID().toString().replace("-", ""));
            f.put("unicode", VDun.hex(MessageDigest.getInstance("SHA-1").digest(bytes)).substring(0, 16));
            f.put("name", r.fileNames.get("_upload_fileupload[]"));
            f.put("size", bytes.length);
            f.put("owner", user.get("ssn"));
            f.put("gid", gid);
            f.put("readonly", "2".equals(r.get("readOnly")) ? "1" : "0");
            f.put("time", Api.now());
            f.put("is_delete", "0");
            keep(f, bytes);
            Map<String, Object> data = listed(f);
            return Api.ok(data, "uuid", f.get("uuid"), "unicode", f.get("unicode"));
        };
        StubServer.route("m_upload_share_ajax", upload);
        StubServer.route("file-uploadFile", upload);
        // ConfigHelper.convertUrl turns m_upload_share_ajax?catDir=... (crash logs) into file-uploadLogs
        StubServer.route("file-uploadLogs", r -> log(r, Api.proxyUser(r)));
        // FileManager.FileDownload: downloadFile4Share?file_uid= and gainFile4mobileShow.php?file_uid=
        StubServer.Handler download = r -> {
            Map<String, Object> user = Api.proxyUser(r);
            if (user == null) return Api.unauthorized();
            Map<String, Object> f = StubServer.find("files", "uuid", r.get("file_uid"));
            if (f == null || !visible(user).contains(f)) return new StubServer.Reply(404, "text/plain; charset=utf-8", "文件不存在".getBytes(StandardCharsets.UTF_8));
            return new StubServer.Reply(200, "application/octet-stream", bytes(f));
        };
        StubServer.route("downloadFile4Share", download);
        StubServer.route("file-downloadFile", download);
        StubServer.route("gainFile4mobileShow.php", download);
        StubServer.route("file-show", download);
        // FileManager.getData: action=read&id= tells whether a read-only copy can be shown and where;
        // action=get&url=PATH&name=ID serves it (PDFs are shown as they are; other types have no converter here)
        StubServer.Handler readonly = r -> {
            Map<String, Object> user = Api.proxyUser(r);
            if (user == null) return Api.unauthorized();
            if ("get".equals(r.get("action"))) {
                Map<String, Object> f = StubServer.find("files", "uuid", r.get("name"));
                if (f == null || !visible(user).contains(f) || !path(f).equals(r.get("url"))) {
                    return new StubServer.Reply(404, "text/plain; charset=utf-8", "文件不存在".getBytes(StandardCharsets.UTF_8));
                }
                return new StubServer.Reply(200, "application/pdf", bytes(f));
            }
            Map<String, Object> f = StubServer.find("files", "uuid", r.get("id"));
            Map<String, Object> data = new LinkedHashMap<>();
            boolean pdf = f != null && visible(user).contains(f) && Api.str(f.get("name")).toLowerCase().endsWith(".pdf");
            data.put("stat", pdf ? "success" : "failed");
            data.put("path", pdf ? path(f) : "");
            return Api.ok(data);
        };
        StubServer.route("getFileReadonlyForHuanxin", readonly);
        StubServer.route("im-getFileReadonlyForHuanxin", readonly);
    }

    /** Adds a file row with its bytes. */
    static void keep(Map<String, Object> f, byte[] bytes) {
        contents.put(Api.str(f.get("uuid")), bytes);
        StubServer.table("files").add(f);
    }

    private static String path(Map<String, Object> f) {
        return "convert/" + f.get("unicode") + ".pdf";
    }

    /** LogCollector's crash-log upload: every file field is kept in the logs table. */
    private static Object log(Request r, Map<String, Object> user) {
        if (r.files.isEmpty()) return Api.error("400", "没有上传文件");
        for (Map.Entry<String, byte[]> e : r.files.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("owner", user == null ? "" : user.get("ssn"));
            row.put("name", r.fileNames.get(e.getKey()));
            row.put("size", e.getValue().length);
            row.put("time", Api.now());
            StubServer.table("logs").add(row);
            StubServer.log.add("log upload from " + row.get("owner") + ": " + row.get("name") + " (" + e.getValue().length + " bytes)");
        }
        return Api.ok(Map.of("count", r.files.size()));
    }

    static byte[] bytes(Map<String, Object> f) {
        byte[] b = contents.get(Api.str(f.get("uuid")));
        return b != null ? b : Api.str(f.get("text")).getBytes(StandardCharsets.UTF_8);
    }

    /** The files a user may see: uploaded by the user or into a group the user is in, not deleted. */
    static List<Map<String, Object>> visible(Map<String, Object> user) {
        String me = Api.str(user.get("ssn"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> f : StubServer.table("files")) {
            if ("1".equals(Api.str(f.get("is_delete")))) continue;
            Map<String, Object> g = StubServer.find("groups", "groupid", f.get("gid"));
            if (me.equals(Api.str(f.get("owner"))) || (g != null && ChatRoutes.members(g).contains(me))) out.add(f);
        }
        return out;
    }

    /** A file as the file lists read it; is_share "1" opens it read-only, by the id after chatfiles/ in its address. */
    static Map<String, Object> listed(Map<String, Object> f) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("uuid", f.get("uuid"));
        out.put("name", f.get("name"));
        out.put("size", String.valueOf(bytes(f).length));
        out.put("time", f.get("time"));
        out.put("remoteUrl", "1".equals(f.get("readonly")) ? "http://api.example/hx/chatfiles/" + f.get("uuid")
                : "https://merpproxy.corp.example/my.erp.corp.example/my_m2/index.php/im/uploadFiles4Share/downloadFile4Share?file_uid="
                + f.get("uuid"));
        out.put("secret", f.get("unicode"));
        out.put("is_share", f.get("readonly"));
        out.put("is_delete", f.get("is_delete"));
        return out;
    }
}
