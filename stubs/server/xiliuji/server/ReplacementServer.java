/* Part of the replacement server (stubs/server): it stands in for the app's backend and iComet push server, which can't be had. */
package xiliuji.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The replacement for the app's backend and push server. A URL on host H that the app builds
 * reaches it, through the setting xiliuji.server, as <base>/H/path (URLManager.toServer); it routes
 * on H and the path and answers from its own state (Store). Uploaded files are served back under
 * <base>/files/.
 *
 * Alone: java -cp <test class path> xiliuji.server.ReplacementServer 38080, then start the app
 * with -Dxiliuji.server=http://127.0.0.1:38080.
 */
public final class ReplacementServer {
    public final Store store;
    public final Push push;
    final Router router = new Router();
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "replacement-server");
        t.setDaemon(true);
        return t;
    });

    private ReplacementServer(int port) throws IOException {
        store = new Store();
        push = new Push(this);
        router.on("GET", "files", "/*", c -> store.file("files" + c.path()));
        router.on("GET", "comet.example", "/stream", push::stream);
        router.on("GET", "push.example", "/stream", push::stream);
        AppApi.register(router, this);
        UserApi.register(router, this);
        TimelineApi.register(router, this);
        SchoolApi.register(router, this);
        LetterApi.register(router, this);
        LectureApi.register(router, this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static ReplacementServer start(int port) throws IOException {
        ReplacementServer s = new ReplacementServer(port);
        s.http.start();
        return s;
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 38080;
        ReplacementServer s = start(port);
        System.out.println("replacement server at " + s.base() + " (run the app with -Dxiliuji.server=" + s.base() + ")");
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            Object reply;
            String path = "";
            try {
                Call c = new Call(this, ex);
                path = c.path();
                Handler h = router.find(c.method(), c.host(), c.path());
                if (h == null) throw new Call.Fail(404, "no route: " + c.method() + " /" + c.host() + c.path());
                reply = h.handle(c);
                if (reply == null) {
                    if (ex.getResponseCode() != -1) return; // the handler wrote its reply itself
                    throw new Call.Fail(404, "not found: /" + c.host() + c.path());
                }
            } catch (Call.Fail f) {
                write(ex, f.status, "application/json; charset=utf-8", f.body.getBytes(StandardCharsets.UTF_8));
                return;
            } catch (Exception e) {
                e.printStackTrace();
                write(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (reply instanceof byte[]) {
                String type = URLConnection.guessContentTypeFromName(path);
                write(ex, 200, type != null ? type : "application/octet-stream", (byte[]) reply);
            } else if (reply instanceof JSONObject || reply instanceof JSONArray) {
                write(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                String text = reply.toString();
                String type = text.trim().startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8";
                write(ex, 200, type, text.getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static void write(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
