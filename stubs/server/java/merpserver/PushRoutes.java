// Stand-in backend (see StubServer): the push service's device registration (gdid/register): a registered app gets a device id (gdid) that stays the same for the same app, aid and device.
package merpserver;

import java.util.LinkedHashMap;
import java.util.Map;

final class PushRoutes {
    private PushRoutes() {
    }

    static void install() {
        // GdidRegistrar: appid, aid, channel_id, old_aid, old_gdid, device_id, ua
        StubServer.route("register", r -> {
            Map<String, Object> app = StubServer.find("push_apps", "appid", r.get("appid"));
            if (app == null) return Json.write(Map.of("errno", "10001", "errmsg", "appid not registered"));
            if (r.get("aid", "").isEmpty()) return Json.write(Map.of("errno", "10002", "errmsg", "aid is empty"));
            String gdid = VDun.md5(r.get("appid") + "/" + r.get("aid") + "/" + r.get("device_id", "")).substring(0, 20);
            Map<String, Object> row = StubServer.find("gdids", "gdid", gdid);
            if (row == null) {
                row = new LinkedHashMap<>();
                row.put("gdid", gdid);
                row.put("appid", r.get("appid"));
                row.put("aid", r.get("aid"));
                row.put("device_id", r.get("device_id", ""));
                StubServer.table("gdids").add(row);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("result", "succ");
            out.put("conn_type", "tcp");
            out.put("data", Map.of("gdid", gdid));
            return Json.write(out);
        });
    }
}
