/* Part of the replacement server (stubs/server): it stands in for the app's backend and iComet push server, which can't be had. */
package xiliuji.server;

import static xiliuji.server.Call.escape;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Replacement server, schools area: the mobile school pages of m.schoolapp.example, plain HTML
 * built from the school's data. /<uri>/header is the tab strip of the school detail screen (it
 * defines xlj.selectTab(n) and calls zaldalix.changeCurrentPage(n)); /<uri>, /<uri>/undergrad and
 * /<uri>/promote are the overview, application and cost tabs.
 */
final class SchoolPages {
    static final String[] TABS = {"概况", "申请", "费用"};

    static Object page(Call c) throws Call.Fail {
        String[] parts = c.path().substring(1).split("/");
        JSONObject s = c.store().schools.byUri(parts[0]);
        if (s == null) throw new Call.Fail(404, "no such school: " + parts[0]);
        String part = parts.length > 1 ? parts[1] : "";
        StringBuilder b = new StringBuilder();
        switch (part) {
            case "header":
                b.append("<h3>").append(escape(s.optString("zh"))).append("</h3><p>").append(escape(s.optString("en"))).append("</p>");
                for (int i = 0; i < TABS.length; i++) {
                    b.append("<a id=\"tab").append(i).append("\" href=\"javascript:void(0)\" onclick=\"zaldalix.changeCurrentPage(")
                            .append(i).append(")\">").append(TABS[i]).append("</a> ");
                }
                b.append("<script>var xlj = {selectTab: function(n) {for (var i = 0; i < ").append(TABS.length)
                        .append("; i++) document.getElementById('tab' + i).style.fontWeight = i == n ? 'bold' : 'normal';}};")
                        .append(" xlj.selectTab(0);</script>");
                break;
            case "":
                row(b, "排名", attrLabel(s) + (s.optInt("rank") >= 9999 ? "n/a" : String.valueOf(s.optInt("rank"))));
                row(b, "所在地", s.optString("city") + ", " + s.optString("state"));
                row(b, "地址", s.optString("address"));
                row(b, "全校录取率", Math.round(s.optDouble("accept") * 100) + "%");
                b.append("<p>").append(escape(s.optString("intro"))).append("</p>");
                break;
            case "undergrad":
                row(b, "托福最低分", String.valueOf(s.optInt("toefl")));
                row(b, "SAT 平均分", String.valueOf(s.optInt("sat")));
                row(b, "SAT2", sat2Label(s.optString("sat2")));
                row(b, "提前申请截止", s.optString("ed"));
                row(b, "常规申请截止", s.optString("rd"));
                break;
            case "promote":
                row(b, "学费", String.format(Locale.US, "$%,d/年", s.optInt("tuition")));
                row(b, "食宿", String.format(Locale.US, "$%,d/年", s.optInt("board")));
                break;
            default:
                throw new Call.Fail(404, "no such page: " + c.path());
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(s.optString("zh"))
                + "</title></head><body>" + b + "</body></html>";
    }

    static String attrLabel(JSONObject s) {
        JSONArray attrs = s.optJSONArray("attrs");
        String a = attrs != null && attrs.length() > 0 ? attrs.optString(0) : "";
        return a.equals("ATTR_ART_SCI") ? "文理" : a.equals("ATTR_REGION") ? "地区" : "综排";
    }

    static String sat2Label(String v) {
        return v.equals("required") ? "需要" : v.equals("recommended") ? "推荐" : "不需要";
    }

    static void row(StringBuilder b, String label, String value) {
        b.append("<p><b>").append(label).append("</b> ").append(escape(value)).append("</p>");
    }
}
