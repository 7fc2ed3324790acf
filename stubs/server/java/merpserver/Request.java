// Stand-in backend (see StubServer): one HTTP request, with its query, form and multipart fields.
package merpserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the whole exchange once, in the constructor, into lower-cased headers, the Host without
 * its port, the raw path, the body bytes and params. params is filled from the query first and
 * then from a url-encoded or multipart body, so a later field of the same name replaces an earlier
 * one. Multipart parts with a filename go to files and fileNames, and the other parts go to
 * params. endpoint() drops one trailing slash and gives the last path segment, which StubServer
 * uses as the routing key.
 */
public final class Request {
    public final String method;
    public final String host;
    public final String path;
    public final byte[] body;
    public final Map<String, String> headers = new LinkedHashMap<>();
    /** Query and form fields together; a form field wins over a query field of the same name. */
    public final Map<String, String> params = new LinkedHashMap<>();
    /** Uploaded files of a multipart body: field name to content; their file names are in {@link #fileNames}. */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    public final Map<String, String> fileNames = new LinkedHashMap<>();

    Request(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod();
        String h = ex.getRequestHeaders().getFirst("Host");
        host = h == null ? "" : h.replaceAll(":\\d+$", "");
        path = ex.getRequestURI().getRawPath();
        for (String k : ex.getRequestHeaders().keySet()) headers.put(k.toLowerCase(), ex.getRequestHeaders().getFirst(k));
        body = readAll(ex.getRequestBody());
        parseForm(ex.getRequestURI().getRawQuery());
        String type = headers.getOrDefault("content-type", "");
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        } else if (type.startsWith("multipart/form-data")) {
            parseMultipart(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        }
    }

    public String get(String name) {
        return params.get(name);
    }

    public String get(String name, String otherwise) {
        String v = params.get(name);
        return v == null ? otherwise : v;
    }

    public int getInt(String name, int otherwise) {
        try {
            return Integer.parseInt(params.get(name));
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    /** The last segment of the path, which names the endpoint whatever the host and version folder. */
    public String endpoint() {
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private void parseForm(String form) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void parseMultipart(String boundary) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, sep, 0);
        while (at >= 0) {
            int start = at + sep.length + 2;
            int next = indexOf(body, sep, start);
            if (next < 0 || start >= body.length) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attr(head, "name");
            String file = attr(head, "filename");
            if (file != null) {
                files.put(name, content);
                fileNames.put(name, file);
            } else if (name != null) {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static String attr(String head, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = from; i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }
}
