/* Part of the replacement server (stubs/server): it stands in for the app's backend and iComet push server, which can't be had. */
package xiliuji.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

/**
 * One request to the replacement server: the host segment and path, the parameters from the
 * query string, a url-encoded form or a multipart body, its uploaded files and the user that its
 * x-xlj-uid / x-xlj-ukey headers name.
 */
public final class Call {
    /** An HTTP reply other than 200, or a reply of the app's own shape that ends the call. */
    public static class Fail extends Exception {
        public final int status;
        public final String body;

        public Fail(int status, String body) {
            super(status + " " + body);
            this.status = status;
            this.body = body;
        }
    }

    /** The reply the app reads as "not logged in" (ProcessorConstant.ERROR_CODE_NOT_LOGIN). */
    public static final String NOT_LOGGED_IN = "{\"code\":-1,\"msg\":\"not logged in\"}";

    private final ReplacementServer server;
    private final HttpExchange exchange;
    private final String method, host, path;
    private final Map<String, String> params = new HashMap<String, String>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<String, String> fileNames = new HashMap<String, String>();

    Call(ReplacementServer server, HttpExchange exchange) throws IOException {
        this.server = server;
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase();
        String full = exchange.getRequestURI().getRawPath();
        String rest = full.startsWith("/") ? full.substring(1) : full;
        int slash = rest.indexOf('/');
        this.host = decode(slash < 0 ? rest : rest.substring(0, slash));
        this.path = slash < 0 ? "/" : decode(rest.substring(slash));
        parseForm(exchange.getRequestURI().getRawQuery());
        String type = header("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            parseMultipart(body, type);
        } else if (body.length > 0 && (type == null || type.toLowerCase().contains("x-www-form-urlencoded"))) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    public String method() {
        return method;
    }

    public String host() {
        return host;
    }

    public String path() {
        return path;
    }

    public String param(String name) {
        return params.get(name);
    }

    public int intParam(String name, int dflt) {
        String v = params.get(name);
        if (v == null) return dflt;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    public byte[] fileBytes(String name) {
        return files.get(name);
    }

    /** Stores the uploaded part and returns the URL under which the server serves it back; null if absent. */
    public String saveFile(String name) {
        byte[] bytes = files.get(name);
        if (bytes == null) return null;
        return server.base() + "/" + server.store.putFile(fileNames.get(name), bytes);
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The user that the x-xlj-uid / x-xlj-ukey headers name, when the key is that user's; else null. */
    public Integer uid() {
        String uid = header("x-xlj-uid");
        String key = header("x-xlj-ukey");
        if (uid == null || key == null) return null;
        try {
            Store.User u = server.store.user(Integer.parseInt(uid.trim()));
            return u != null && key.equals(u.key) ? u.id : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Like uid(), else ends the call with the app's "not logged in" reply (code -1). */
    public int requireUid() throws Fail {
        Integer uid = uid();
        if (uid == null) throw new Fail(200, NOT_LOGGED_IN);
        return uid;
    }

    public Store store() {
        return server.store;
    }

    public ReplacementServer server() {
        return server;
    }

    /** The raw exchange, for a handler that writes its reply itself and returns null. */
    public HttpExchange exchange() {
        return exchange;
    }

    /** {"code":0}, the app's reply for success; the Apis add their fields to it. */
    static JSONObject ok() throws JSONException {
        return code(0);
    }

    /** {"code":code}: the app maps a negative code to its own message. */
    static JSONObject code(int code) throws JSONException {
        return new JSONObject().put("code", code);
    }

    /** {"code":code,"msg":msg}. */
    static JSONObject code(int code, String msg) throws JSONException {
        return code(code).put("msg", msg);
    }

    /** Text goes out HTML-escaped (the app unescapes it: FileUtil.unescapeHtmlString); null stays null. */
    static String escape(String s) {
        return s == null ? null : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** The items from offset from on, at most limit of them. */
    static <T> List<T> page(List<T> all, int from, int limit) {
        int a = Math.min(Math.max(0, from), all.size());
        return all.subList(a, (int) Math.min(all.size(), (long) a + Math.max(0, limit)));
    }

    /**
     * A window of a list in id order, oldest first: for limit < 0 the |limit| items before id last
     * (the latest ones when last <= 0); for limit > 0 the first limit items after id last (the latest
     * ones when last < 0).
     */
    static <T> List<T> window(List<T> all, ToIntFunction<T> id, int last, int limit) {
        List<T> in = new ArrayList<T>();
        for (T t : all) {
            if (limit < 0 ? last <= 0 || id.applyAsInt(t) < last : last < 0 || id.applyAsInt(t) > last) in.add(t);
        }
        int n = Math.abs(limit);
        return limit < 0 || last < 0 ? in.subList(Math.max(0, in.size() - n), in.size()) : in.subList(0, Math.min(n, in.size()));
    }

    private void parseForm(String s) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.put(k, v);
        }
    }

    private void parseMultipart(byte[] body, String type) {
        int b = type.indexOf("boundary=");
        if (b < 0) return;
        String boundary = type.substring(b + 9).split(";")[0].trim();
        if (boundary.startsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the boundary
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) break;
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = new byte[Math.max(0, next - 2 - (headEnd + 4))];
            System.arraycopy(body, headEnd + 4, content, 0, content.length);
            String name = attr(head, "name");
            String fileName = attr(head, "filename");
            if (name != null) {
                if (fileName != null) {
                    files.put(name, content);
                    fileNames.put(name, fileName);
                } else {
                    params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        for (String line : head.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition")) continue;
            for (String part : line.split(";")) {
                part = part.trim();
                if (part.startsWith(key + "=")) {
                    String v = part.substring(key.length() + 1);
                    return v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
