/* Part of the replacement server (stubs/server): it stands in for the app's backend and iComet push server, which can't be had. */
package xiliuji.server;

import org.json.JSONObject;

/**
 * The app's own calls: the update check GET /app/boot?os=android&version=<the app's version>,
 * answered from the release the Store holds.
 */
final class AppApi {
    static final String HOST = "www.service.example";

    static void register(Router r, ReplacementServer s) {
        r.on("GET", HOST, "/api/app/boot", c -> {
            JSONObject data = new JSONObject();
            JSONObject held = c.store().appVersion;
            if (held != null && newer(held.optString("version"), c.param("version"))) {
                data.put("upgrade", held);
            }
            return Call.ok().put("data", data);
        });
    }

    /** True when version a is later than b, comparing dotted numbers part by part (a missing part is 0). */
    static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) return p > q;
        }
        return false;
    }

    private static int num(String s) {
        String d = s.replaceAll("\\D.*$", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }
}
