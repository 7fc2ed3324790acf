// Stand-in backend (see StubServer): the endpoints, each computed from the data and the request.
package merpserver;

import java.util.LinkedHashMap;
import java.util.Map;

final class Routes {
    private Routes() {
    }

    static void install() {
        // start-up: the address the request came from, and whether the app sends its SIMA statistics
        StubServer.route("getip.php", r -> {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("ip", r.headers.getOrDefault("x-forwarded-for", "127.0.0.1"));
            out.put("open_sima", StubServer.find("settings", "name", "open_sima").get("value"));
            out.put("request_id", r.get("Request_Id", ""));
            return Json.write(out);
        });
    }
}
