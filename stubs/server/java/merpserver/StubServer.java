// Stand-in backend for the company servers that the app reaches by host name (gateway.example, proxy.example,
// vpn.corp.example, api.portal.example, ...). A small program on the JDK alone: HTTP on port 80 and HTTPS on 443 with
// the self-signed certificate in stubs/server/server.p12, routing by the last segment of the path. Every answer is
// computed from the data in stubs/server/data and the request. stubs/server/hosts points the names at this machine
// (-Djdk.net.hosts.file). Tests and the start command call start() and stop().
package merpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** Answers one endpoint: returns a String (JSON or text), a byte[] or a {@link Reply}. */
    public interface Handler {
        Object handle(Request r) throws Exception;
    }

    public static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static final File HOME = new File(System.getProperty("merp.server.home", "stubs/server"));
    private static final Map<String, Handler> routes = new HashMap<>();
    private static final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    /** What the server did that a person would see elsewhere (an SMS sent, a push delivered, ...). */
    public static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private static HttpServer http;
    private static HttpsServer https;

    private StubServer() {
    }

    public static synchronized void start() throws Exception {
        if (http != null) return;
        Routes.install();
        VDun.install();
        BrowserRoutes.install();
        HomeRoutes.install();
        SearchRoutes.install();
        ChatRoutes.install();
        FileRoutes.install();
        ScanRoutes.install();
        BusRoutes.install();
        PushRoutes.install();
        AccountRoutes.install();
        bound(() -> {
            PushGateway.start();
            return null;
        });
        bound(() -> {
            VpnGateway.start();
            return null;
        });
        http = bound(() -> HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50));
        https = bound(() -> HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50));
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", StubServer::serve);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
    }

    /** Opens a listening socket, waiting while the one a previous stop closed is still being released. */
    private static <T> T bound(java.util.concurrent.Callable<T> open) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return open.call();
            } catch (java.net.BindException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    public static synchronized void stop() {
        if (http == null) return;
        try {
            PushGateway.stop();
            VpnGateway.stop();
        } catch (java.io.IOException ignored) {
            // already closed
        }
        http.stop(0);
        https.stop(0);
        http = null;
        https = null;
        synchronized (tables) {
            tables.clear();
        }
        log.clear();
    }

    public static void route(String endpoint, Handler handler) {
        routes.put(endpoint, handler);
    }

    /** A table of stubs/server/data (NAME.json holds a JSON array), loaded once per start; changes stay until stop. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> table(String name) {
        synchronized (tables) {
            return tables.computeIfAbsent(name, n -> {
                try {
                    String text = new String(Files.readAllBytes(new File(HOME, "data/" + n + ".json").toPath()),
                            StandardCharsets.UTF_8);
                    return Collections.synchronizedList((List<Map<String, Object>>) Json.parse(text));
                } catch (Exception e) {
                    throw new IllegalStateException("no data table " + n, e);
                }
            });
        }
    }

    /** The first row of a table whose field equals the value, or null. */
    public static Map<String, Object> find(String table, String field, Object value) {
        for (Map<String, Object> row : table(table)) {
            if (value != null && value.toString().equals(String.valueOf(row.get(field)))) return row;
        }
        return null;
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = "merpstub".toCharArray();
        try (InputStream in = new FileInputStream(new File(HOME, "server.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void serve(HttpExchange ex) {
        try {
            Request r = new Request(ex);
            Handler h = routes.get(r.endpoint());
            Object out = h == null ? new Reply(404, "text/plain", ("no endpoint " + r.path).getBytes(StandardCharsets.UTF_8))
                    : h.handle(r);
            Reply reply = out instanceof Reply ? (Reply) out
                    : out instanceof byte[] ? new Reply(200, "application/octet-stream", (byte[]) out)
                    : new Reply(200, "application/json; charset=utf-8", String.valueOf(out).getBytes(StandardCharsets.UTF_8));
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply.body);
            }
        } catch (Exception e) {
            log.add("error: " + e);
            try {
                byte[] msg = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(500, msg.length);
                ex.getResponseBody().write(msg);
            } catch (Exception ignored) {
                // the client went away
            }
        } finally {
            ex.close();
        }
    }
}
