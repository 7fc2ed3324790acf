// Stand-in backend (see StubServer): the shuttle bus (its route, and where the bus is now along it) and the face photo check (a similarity computed from the photo against the registered one).
package merpserver;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class BusRoutes {
    /** Seconds the bus takes from one route point to the next. */
    private static final int LEG_SECONDS = 30;

    private BusRoutes() {
    }

    static void install() {
        // BusMapFragment: the points of route id (x longitude, y latitude, stop_f 1 at a stop)
        VDun.call("get_bus", (in, t) -> {
            Api.user(in);
            Map<String, Object> bus = StubServer.find("buses", "id", Api.in(in, "id"));
            if (bus == null) throw new VDun.Refusal(2, "线路不存在");
            return bus.get("route");
        });
        // BusMapFragment's poll every 5 s: the bus with this imei runs its route back and forth from midnight
        StubServer.route("get_bus_position_ajax", r -> {
            Map<String, Object> bus = StubServer.find("buses", "imei", r.get("imei"));
            if (bus == null) return Api.error("404", "车辆不存在");
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> route = (List<Map<String, Object>>) bus.get("route");
            int legs = route.size() - 1;
            long seconds = (System.currentTimeMillis() / 1000) % 86400;
            double at = legs <= 0 ? 0 : (seconds / (double) LEG_SECONDS) % (2.0 * legs);
            if (at > legs) at = 2.0 * legs - at;
            int i = (int) Math.min(Math.floor(at), Math.max(legs - 1, 0));
            double f = legs <= 0 ? 0 : at - i;
            Map<String, Object> a = route.get(i);
            Map<String, Object> b = route.get(Math.min(i + 1, route.size() - 1));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("x", coord(a, b, "x", f));
            data.put("y", coord(a, b, "y", f));
            data.put("imei", bus.get("imei"));
            // BusMapFragment.setBusLocation: t, the server's time in seconds
            data.put("t", System.currentTimeMillis() / 1000);
            return Api.ok(data);
        });
        // FaceRecognitionActivity: ssn and img_data (Base64 JPEG) to the page's upload URL; ?action=registration keeps
        // the photo, otherwise the answer is its similarity (0-100) to the kept one (0 when none is kept)
        StubServer.route("face_upload", r -> {
            Map<String, Object> user = StubServer.find("users", "ssn", r.get("ssn"));
            byte[] photo;
            try {
                photo = Base64.getMimeDecoder().decode(r.get("img_data", ""));
            } catch (IllegalArgumentException e) {
                photo = new byte[0];
            }
            double[] print = print(photo);
            if (user == null || print == null) {
                return new StubServer.Reply(400, "application/json; charset=utf-8", "{\"code\":\"400\",\"msg\":\"照片无效\"}".getBytes("UTF-8"));
            }
            Map<String, Object> data = new LinkedHashMap<>();
            if ("registration".equals(r.get("action"))) {
                List<Object> kept = new ArrayList<>();
                for (double v : print) kept.add(v);
                user.put("face", kept);
                data.put("similarity", 100);
                data.put("registered", true);
            } else if (user.get("face") == null) {
                data.put("similarity", 0);
                data.put("registered", false);
            } else {
                @SuppressWarnings("unchecked")
                List<Object> kept = (List<Object>) user.get("face");
                double diff = 0;
                for (int i = 0; i < print.length; i++) diff += Math.abs(print[i] - ((Number) kept.get(i)).doubleValue());
                data.put("similarity", Math.round(100 - diff / print.length * 100));
                data.put("registered", false);
            }
            return Json.write(Map.of("code", "200", "msg", "", "data", data));
        });
    }

    private static double coord(Map<String, Object> a, Map<String, Object> b, String k, double f) {
        double p = ((Number) a.get(k)).doubleValue();
        double q = ((Number) b.get(k)).doubleValue();
        return Math.round((p + (q - p) * f) * 1e6) / 1e6;
    }

    /** The photo as 16x16 grey levels 0..1, or null when it is no image. */
    private static double[] print(byte[] photo) throws Exception {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(photo));
        if (img == null) return null;
        BufferedImage small = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY);
        small.getGraphics().drawImage(img.getScaledInstance(16, 16, Image.SCALE_AREA_AVERAGING), 0, 0, null);
        double[] out = new double[256];
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) out[y * 16 + x] = (small.getRGB(x, y) & 0xFF) / 255.0;
        return out;
    }
}
