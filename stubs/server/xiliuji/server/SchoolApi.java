/* Part of the replacement server (stubs/server): it stands in for the app's backend and iComet push server, which can't be had. */
package xiliuji.server;

import static xiliuji.server.Call.code;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Replacement server, schools area: school search with filters, sort and paging, suggestions,
 * school data, favourites, recommendations from the user's scores, share texts, the timeline
 * banner, school logos and the mobile school pages (m.schoolapp.example), all from SchoolData.
 */
final class SchoolApi {
    static final String API = "www.service.example";
    static final int PAGE = 20;

    static void register(Router r, ReplacementServer s) {
        r.on("GET", API, "/api/search/school", SchoolApi::search);
        r.on("GET", API, "/api/search/autoschool", SchoolApi::suggest);
        r.on("GET", API, "/api/school/data", c -> {
            JSONObject s0 = c.store().schools.byId(c.intParam("id", 0));
            if (s0 == null) return code(-1, "no such school");
            return ok(new JSONObject(s0.toString()).put("logo", logo(c, s0)));
        });
        r.on("GET", API, "/api/recommendation/undergraduate", SchoolApi::recommend);
        r.on("GET", API, "/api/favorite/fetch", c -> {
            JSONArray list = new JSONArray();
            for (int id : c.store().schools.favorites(c.requireUid())) {
                JSONObject s0 = c.store().schools.byId(id);
                if (s0 != null) list.put(shortRow(c, s0, "school_").put("rd", s0.optString("rd")));
            }
            return ok(list);
        });
        r.on("GET", API, "/api/favorite/summary", c -> ok(new JSONArray(c.store().schools.favorites(c.requireUid()))));
        r.on("POST", API, "/api/favorite/add", c -> favorite(c, true));
        r.on("POST", API, "/api/favorite/del", c -> favorite(c, false));
        r.on("GET", "api.schoolapp.example", "/school/share", c -> {
            JSONObject s0 = c.store().schools.byUri(String.valueOf(c.param("uri")));
            if (s0 == null) return code(-1, "no such school");
            return ok(new JSONObject().put("title", s0.optString("zh") + " " + s0.optString("en"))
                    .put("logo", logo(c, s0)).put("desc", s0.optString("intro"))
                    .put("url", "http://m.schoolapp.example/" + s0.optString("uri")));
        });
        r.on("GET", "api.service.example", "/banner", c -> {
            JSONObject b = c.store().schools.banner(c.intParam("id", 0));
            if (b == null) return code(-1, "no banner");
            return ok(new JSONObject().put("image", c.server().base() + "/img.schoolapp.example/banner/" + b.optInt("id") + ".png")
                    .put("uri", b.optString("uri")));
        });
        r.on("GET", "img.schoolapp.example", "/*", c -> png(c.path().hashCode() & 0x7f7f7f));
        r.on("GET", "m.schoolapp.example", "/*", SchoolPages::page);
    }

    static JSONObject ok(Object data) throws Exception {
        return Call.ok().put("data", data);
    }

    static String logo(Call c, JSONObject s) {
        return c.server().base() + "/img.schoolapp.example/logo/" + s.optString("uri") + ".png";
    }

    /** GET /search/school: q, attr, rank, fee (or tuition), state, ug_toefl_min, ug_sat_avg, ug_sat2; order 1-4; p from 1. */
    static Object search(Call c) throws Exception {
        String q = c.param("q");
        String fee = c.param("fee") != null ? c.param("fee") : c.param("tuition");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject s : c.store().schools.schools()) {
            if (q != null && !q.isEmpty() && !matches(s, q)) continue;
            if (!anyAttr(s, c.param("attr"))) continue;
            if (!inRanges(s.optInt("rank"), c.param("rank"))) continue;
            if (!inRanges(s.optInt("tuition"), fee)) continue;
            if (!oneOf(s.optString("state"), c.param("state"))) continue;
            if (c.param("ug_toefl_min") != null && !c.param("ug_toefl_min").isEmpty()
                    && s.optInt("toefl") > c.intParam("ug_toefl_min", 0)) continue;
            if (!inRanges(s.optInt("sat"), c.param("ug_sat_avg"))) continue;
            if (!oneOf(s.optString("sat2"), c.param("ug_sat2"))) continue;
            found.add(s);
        }
        int order = c.intParam("order", 1);
        Comparator<JSONObject> by = Comparator.comparingInt(s -> s.optInt(order <= 2 ? "rank" : "tuition"));
        if (order == 2 || order == 4) by = by.reversed();
        found.sort(by.thenComparingInt(s -> s.optInt("id")));
        JSONArray list = new JSONArray();
        for (JSONObject s : Call.page(found, (Math.max(1, c.intParam("p", 1)) - 1) * PAGE, PAGE)) {
            list.put(new JSONObject().put("id", s.optInt("id")).put("uri", s.optString("uri"))
                    .put("name", new JSONObject().put("zh_cn", s.optString("zh")).put("en_us", s.optString("en")))
                    .put("logo", logo(c, s)).put("rank", s.optInt("rank")).put("tuition", s.optInt("tuition"))
                    .put("accept_ratio", s.optDouble("accept")).put("attrs", s.optJSONArray("attrs"))
                    .put("ug_app_dl", new JSONObject().put("rd", s.optString("rd"))));
        }
        return ok(new JSONObject().put("list", list));
    }

    /** GET /search/autoschool?query=: the schools whose name or uri holds the text. */
    static Object suggest(Call c) throws Exception {
        String q = c.param("query");
        JSONArray list = new JSONArray();
        for (JSONObject s : c.store().schools.schools()) {
            if (q != null && !q.trim().isEmpty() && matches(s, q.trim())) {
                list.put(new JSONObject().put("id", s.optInt("id")).put("uri", s.optString("uri"))
                        .put("name", s.optString("zh") + " " + s.optString("en")));
            }
        }
        return ok(list);
    }

    static Object favorite(Call c, boolean on) throws Exception {
        int uid = c.requireUid();
        int id = c.intParam("item", 0);
        if (!"SCHOOL".equals(c.param("type")) || c.store().schools.byId(id) == null) return code(-1, "no such school");
        c.store().schools.setFavorite(uid, id, on);
        return ok(new JSONArray(c.store().schools.favorites(uid)));
    }

    /**
     * Reach (top), match and safe (base) schools from the user's SAT (2400 scale; sat_m + sat_r +
     * sat_w, or 1.5 x (sat_m + sat_r) without a writing score) and TOEFL (four sections) against
     * each school's admitted SAT average and minimum TOEFL.
     */
    static Object recommend(Call c) throws Exception {
        JSONObject m = c.store().user(c.requireUid()).meta;
        int sat = m.optInt("sat_m") + m.optInt("sat_r") + m.optInt("sat_w");
        if (m.optInt("sat_w") == 0) sat = sat * 3 / 2;
        int toefl = m.optInt("tf_l") + m.optInt("tf_r") + m.optInt("tf_s") + m.optInt("tf_w");
        JSONArray top = new JSONArray(), match = new JSONArray(), base = new JSONArray();
        List<JSONObject> all = c.store().schools.schools();
        all.sort(Comparator.comparingInt(s -> s.optInt("rank")));
        for (JSONObject s : all) {
            if (sat == 0) break;
            int gap = sat - s.optInt("sat");
            JSONObject row = shortRow(c, s, "");
            if (gap >= 150 && toefl >= s.optInt("toefl")) base.put(row);
            else if (gap >= -100 && toefl >= s.optInt("toefl") - 5) match.put(row);
            else if (gap >= -400) top.put(row);
        }
        return ok(new JSONObject().put("top", top).put("match", match).put("base", base));
    }

    /** A school row of the recommendation and favourite lists (names and rank under the prefix "school_" in the latter). */
    static JSONObject shortRow(Call c, JSONObject s, String prefix) throws Exception {
        return new JSONObject().put("id", s.optInt("id"))
                .put(prefix.isEmpty() ? "name" : "school_name", s.optString("zh"))
                .put(prefix.isEmpty() ? "name_en" : "school_name_en", s.optString("en"))
                .put("school_logo", logo(c, s)).put(prefix + "rank", s.optInt("rank"))
                .put("tuition", String.format(Locale.US, "$%,d", s.optInt("tuition")))
                .put("accept_ratio", Math.round(s.optDouble("accept") * 100) + "%")
                .put("attributes", s.optJSONArray("attrs"));
    }

    static boolean matches(JSONObject s, String q) {
        String t = q.toLowerCase(Locale.ROOT);
        return s.optString("zh").toLowerCase(Locale.ROOT).contains(t) || s.optString("en").toLowerCase(Locale.ROOT).contains(t)
                || s.optString("uri").contains(t);
    }

    /** Values joined by "|" are alternatives; an absent or empty parameter lets every school pass. */
    static boolean oneOf(String value, String param) {
        if (param == null || param.isEmpty()) return true;
        for (String p : param.split("\\|")) if (p.equalsIgnoreCase(value)) return true;
        return false;
    }

    static boolean anyAttr(JSONObject s, String param) {
        if (param == null || param.isEmpty()) return true;
        JSONArray attrs = s.optJSONArray("attrs");
        for (int i = 0; attrs != null && i < attrs.length(); i++) if (oneOf(attrs.optString(i), param)) return true;
        return false;
    }

    /** "a-b|c-d": the value lies in one of the ranges, ends included. */
    static boolean inRanges(int v, String param) {
        if (param == null || param.isEmpty()) return true;
        for (String p : param.split("\\|")) {
            String[] ab = p.split("-");
            try {
                if (ab.length == 2 && v >= Integer.parseInt(ab[0].trim()) && v <= Integer.parseInt(ab[1].trim())) return true;
            } catch (NumberFormatException e) {
                // not a range: matches nothing
            }
        }
        return false;
    }

    /** A plain 120x120 PNG of one colour: the logo and banner placeholders. */
    static byte[] png(int rgb) throws IOException {
        BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 120; y++) for (int x = 0; x < 120; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
