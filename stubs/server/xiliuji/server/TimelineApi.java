/* Part of the replacement server (stubs/server): it stands in for the app's backend and iComet push server, which can't be had. */
package xiliuji.server;

import static xiliuji.server.Call.code;
import static xiliuji.server.Call.escape;
import static xiliuji.server.Call.ok;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The timeline's calls on api.service.example: posts with text, images and a quoted original,
 * forwards, comments (text, image, audio), likes, delete and report, the feed / a user's posts /
 * a topic's posts / @-mentions paged by last and limit, post detail, topics with follow state and
 * summaries, a user's topics. A post, forward or comment that names @someone makes an @-mention
 * record for that user and pushes CMD_ATME on the user's channel u<uid>. Also serves the files of
 * other hosts the app fetches directly (the test screen's GIF).
 */
final class TimelineApi {
    static final String HOST = "api.service.example";
    static final String GIF_HOST = "s1.dwstatic.com";
    static final String GIF_PATH = "/group1/M00/B4/F8/4aeece39cd0f1f5aeb056fb4dc2f778c.gif";

    /** The app reads -10001 as "no permission" (TimeLineProcessor). */
    static final String NO_PERMISSION = "{\"code\":-10001,\"msg\":\"no permission\"}";
    static final int ALREADY_LIKED = -10000;

    static final Pattern TOPIC = Pattern.compile("#([^#|.]+)#");
    static final Pattern MENTION = Pattern.compile("@([^@\\s:]+)");

    static void register(Router r, ReplacementServer s) {
        TimelineData d = s.store.timeline;
        JSONObject seed = s.store.seed.optJSONObject("timeline");
        JSONArray topics = seed == null ? null : seed.optJSONArray("topics");
        for (int i = 0; topics != null && i < topics.length(); i++) {
            JSONObject t = topics.optJSONObject(i);
            TimelineData.Topic topic = d.topic(t.optString("name"));
            topic.desc = t.optString("desc");
            topic.logo = t.optString("logo");
        }

        r.on("GET", HOST, "/post/timeline", TimelineApi::timeline);
        r.on("GET", HOST, "/post/detail", TimelineApi::detail);
        r.on("POST", HOST, "/post/send", TimelineApi::send);
        r.on("POST", HOST, "/post/forward", TimelineApi::forward);
        r.on("POST", HOST, "/post/del", TimelineApi::deletePost);
        r.on("POST", HOST, "/post/like", c -> like(c, true));
        r.on("POST", HOST, "/post/like/undo", c -> like(c, false));
        r.on("POST", HOST, "/post/comment", TimelineApi::comment);
        r.on("POST", HOST, "/post/comment/del", TimelineApi::deleteComment);
        r.on("GET", HOST, "/post/comment/list", TimelineApi::commentList);
        r.on("GET", HOST, "/post/forward/list", TimelineApi::forwardList);
        r.on("GET", HOST, "/post/topic", TimelineApi::topicSummary);
        r.on("GET", HOST, "/user/topic/isfollow", TimelineApi::topicIsFollow);
        r.on("POST", HOST, "/user/topic/follow", c -> followTopic(c, true));
        r.on("POST", HOST, "/user/topic/unfollow", c -> followTopic(c, false));
        r.on("GET", HOST, "/user/topic/list", TimelineApi::userTopics);
        r.on("GET", HOST, "/user/atme", TimelineApi::atMe);
        r.on("GET", HOST, "/user/atme/hasNew", TimelineApi::hasNewAtMe);
        r.on("POST", HOST, "/user/report", TimelineApi::report);
        r.on("GET", GIF_HOST, GIF_PATH, c -> gif());
    }

    // ---- posts

    private static Object timeline(Call c) throws Exception {
        TimelineData d = c.store().timeline;
        String uid = c.param("uid");
        String topic = c.param("topic");
        Integer viewer = c.uid();
        JSONArray list = new JSONArray();
        synchronized (d) {
            List<TimelineData.Post> all = new ArrayList<TimelineData.Post>();
            for (TimelineData.Post p : d.posts.values()) {
                if (p.deleted) continue;
                if (uid != null && !uid.isEmpty() && !uid.equals(String.valueOf(p.uid))) continue;
                if (topic != null && !p.text.contains("#" + topic + "#")) continue;
                all.add(p);
            }
            for (TimelineData.Post p : before(all, p -> p.id, c)) list.put(item(c, p, viewer));
        }
        return ok().put("list", list);
    }

    private static Object detail(Call c) throws Exception {
        TimelineData d = c.store().timeline;
        synchronized (d) {
            TimelineData.Post p = d.post(c.intParam("postId", 0));
            if (p == null) return code(-1);
            return ok().put("data", item(c, p, c.uid()));
        }
    }

    private static Object send(Call c) throws Exception {
        int uid = me(c);
        List<String> images = new ArrayList<String>();
        for (int i = 0; c.fileBytes("image" + i) != null; i++) {
            images.add(c.saveFile("image" + i));
        }
        TimelineData d = c.store().timeline;
        TimelineData.Post p;
        synchronized (d) {
            p = d.addPost(uid, c.param("text"), images, 0, 0);
            linkTopics(d, p.text);
        }
        mention(c, p.text, p.id);
        return ok().put("id", String.valueOf(p.id));
    }

    private static Object forward(Call c) throws Exception {
        int uid = me(c);
        TimelineData d = c.store().timeline;
        TimelineData.Post p;
        synchronized (d) {
            TimelineData.Post parent = d.post(c.intParam("postId", 0));
            if (parent == null) return code(-1);
            TimelineData.Post ref = d.post(c.intParam("refId", parent.id));
            p = d.addPost(uid, c.param("text"), null, parent.id, ref != null ? ref.id : parent.id);
            linkTopics(d, p.text);
        }
        mention(c, p.text, p.id);
        return ok().put("id", String.valueOf(p.id));
    }

    private static Object deletePost(Call c) throws Exception {
        int uid = me(c);
        TimelineData d = c.store().timeline;
        synchronized (d) {
            TimelineData.Post p = d.post(c.intParam("postId", 0));
            if (p == null) return code(-1);
            if (p.uid != uid) return new JSONObject(NO_PERMISSION);
            p.deleted = true;
        }
        return ok();
    }

    private static Object like(Call c, boolean on) throws Exception {
        int uid = me(c);
        TimelineData d = c.store().timeline;
        synchronized (d) {
            TimelineData.Post p = d.post(c.intParam("postId", 0));
            if (p == null) return code(-1);
            if (on) {
                if (p.likes.containsKey(uid)) return code(ALREADY_LIKED);
                p.likes.put(uid, System.currentTimeMillis() / 1000);
            } else {
                p.likes.remove(uid);
            }
        }
        return ok();
    }

    // ---- comments

    private static Object comment(Call c) throws Exception {
        int uid = me(c);
        int type = c.intParam("type", 1);
        String value = type == 2 ? c.saveFile("image") : type == 3 ? c.saveFile("audio") : c.param("text");
        if (value == null) return code(-1);
        TimelineData d = c.store().timeline;
        TimelineData.Comment m;
        synchronized (d) {
            if (d.post(c.intParam("postId", 0)) == null) return code(-1);
            m = d.addComment(c.intParam("postId", 0), uid, type, value, c.intParam("size", 0));
        }
        if (type == 1) mention(c, value, m.postId);
        return ok().put("id", String.valueOf(m.id));
    }

    private static Object deleteComment(Call c) throws Exception {
        int uid = me(c);
        TimelineData d = c.store().timeline;
        synchronized (d) {
            TimelineData.Comment m = d.comments.get(c.intParam("commentId", 0));
            if (m == null || m.deleted) return code(-1);
            TimelineData.Post p = d.posts.get(m.postId);
            if (m.uid != uid && (p == null || p.uid != uid)) return new JSONObject(NO_PERMISSION);
            m.deleted = true;
        }
        return ok();
    }

    /** type 1: the comments, type 2: the likes; last is an offset here. */
    private static Object commentList(Call c) throws Exception {
        TimelineData d = c.store().timeline;
        int postId = c.intParam("postId", 0);
        JSONArray rows = new JSONArray();
        synchronized (d) {
            TimelineData.Post p = d.post(postId);
            if (p == null) return code(-1);
            if (c.intParam("type", 1) == 2) {
                List<Integer> likers = new ArrayList<Integer>(p.likes.keySet());
                Collections.reverse(likers);
                for (int liker : page(likers, c)) {
                    rows.put(author(c, new JSONObject().put("id", String.valueOf(liker)), liker).put("occur", p.likes.get(liker)));
                }
            } else {
                for (TimelineData.Comment m : page(d.commentsOf(postId), c)) {
                    JSONObject content = new JSONObject().put("type", m.type).put("size", m.size);
                    content.put(m.type == 2 ? "image" : m.type == 3 ? "audio" : "text", m.type == 1 ? escape(m.value) : m.value);
                    rows.put(author(c, new JSONObject().put("id", String.valueOf(m.id)), m.uid)
                            .put("occur", m.occur).put("content", content));
                }
            }
        }
        return ok().put("list", rows);
    }

    private static Object forwardList(Call c) throws Exception {
        TimelineData d = c.store().timeline;
        JSONArray rows = new JSONArray();
        synchronized (d) {
            int postId = c.intParam("postId", 0);
            if (d.post(postId) == null) return code(-1);
            for (TimelineData.Post f : page(d.forwardsOf(postId), c)) {
                rows.put(author(c, new JSONObject().put("id", String.valueOf(f.id)), f.uid).put("occur", f.occur)
                        .put("content", new JSONObject().put("type", 1).put("text", escape(f.text))));
            }
        }
        return ok().put("list", rows);
    }

    // ---- topics

    private static Object topicSummary(Call c) throws Exception {
        TimelineData d = c.store().timeline;
        String name = c.param("name") == null ? "" : c.param("name");
        synchronized (d) {
            TimelineData.Topic t = d.topics.get(name);
            return ok().put("id", t == null ? 0 : t.id).put("name", name)
                    .put("followedCnt", t == null ? 0 : t.followers.size()).put("postCnt", d.count(p -> p.text.contains("#" + name + "#")))
                    .put("desc", t == null ? "" : t.desc).put("logo", t == null ? "" : t.logo);
        }
    }

    private static Object topicIsFollow(Call c) throws Exception {
        int uid = me(c);
        TimelineData d = c.store().timeline;
        synchronized (d) {
            TimelineData.Topic t = d.topics.get(c.param("name"));
            return ok().put("isFollow", t != null && t.followers.contains(uid));
        }
    }

    private static Object followTopic(Call c, boolean on) throws Exception {
        int uid = me(c);
        String name = c.param("name");
        if (name == null || name.isEmpty()) return code(-1);
        TimelineData d = c.store().timeline;
        synchronized (d) {
            if (on) {
                d.topic(name).followers.add(uid);
            } else if (d.topics.containsKey(name)) {
                d.topics.get(name).followers.remove(uid);
            }
        }
        return ok();
    }

    /** The topics userId (the viewer when absent) follows; isFollow tells whether the viewer does. */
    private static Object userTopics(Call c) throws Exception {
        Integer viewer = c.uid();
        String param = c.param("userId");
        int uid = param == null || param.isEmpty() ? (viewer == null ? 0 : viewer) : c.intParam("userId", 0);
        TimelineData d = c.store().timeline;
        JSONArray list = new JSONArray();
        synchronized (d) {
            for (TimelineData.Topic t : d.topics.values()) {
                if (!t.followers.contains(uid)) continue;
                list.put(new JSONObject().put("id", String.valueOf(t.id)).put("tid", String.valueOf(t.id))
                        .put("logo", t.logo).put("name", t.name).put("desc", t.desc)
                        .put("isFollow", viewer != null && t.followers.contains(viewer)));
            }
        }
        return ok().put("list", list);
    }

    // ---- @-mentions and reports

    private static Object atMe(Call c) throws Exception {
        int uid = me(c);
        TimelineData d = c.store().timeline;
        JSONArray list = new JSONArray();
        synchronized (d) {
            List<TimelineData.AtMe> mine = new ArrayList<TimelineData.AtMe>();
            for (TimelineData.AtMe a : d.atMes) {
                if (a.uid == uid && d.post(a.postId) != null) mine.add(a);
            }
            for (TimelineData.AtMe a : before(mine, a -> a.id, c)) {
                list.put(item(c, d.post(a.postId), uid).put("atmeid", String.valueOf(a.id)));
            }
            d.newAtMe.remove(uid);
        }
        return ok().put("list", list);
    }

    private static Object hasNewAtMe(Call c) throws Exception {
        int uid = me(c);
        TimelineData d = c.store().timeline;
        synchronized (d) {
            return ok().put("hasNew", d.newAtMe.contains(uid));
        }
    }

    /** Posts (type 3), comments (type 4), letters (type 2) by id; users by userId. */
    private static Object report(Call c) throws Exception {
        TimelineData.Report rep = new TimelineData.Report();
        rep.reporter = me(c);
        rep.id = c.param("id") != null ? c.param("id") : c.param("userId");
        rep.type = c.intParam("type", 0);
        if (rep.id == null) return code(-1);
        TimelineData d = c.store().timeline;
        synchronized (d) {
            d.reports.add(rep);
        }
        return ok();
    }

    // ---- helpers

    private static int me(Call c) throws Call.Fail {
        Integer uid = c.uid();
        if (uid == null) throw new Call.Fail(200, NO_PERMISSION);
        return uid;
    }

    /** |limit| rows, 20 when absent. */
    private static int pageSize(Call c) {
        int limit = Math.abs(c.intParam("limit", 20));
        return limit == 0 ? 20 : limit;
    }

    /** The items from offset last, at most |limit| of them. */
    private static <T> List<T> page(List<T> all, Call c) {
        return Call.page(all, c.intParam("last", 0), pageSize(c));
    }

    /** The |limit| items before id last (the latest when last is 0), newest first; the list is in id order. */
    private static <T> List<T> before(List<T> all, ToIntFunction<T> id, Call c) {
        List<T> page = new ArrayList<T>(Call.window(all, id, c.intParam("last", 0), -pageSize(c)));
        Collections.reverse(page);
        return page;
    }

    private static JSONObject author(Call c, JSONObject o, int uid) throws JSONException {
        return c.store().putUser(o, uid, "uid", "uname", "uavatar");
    }

    private static JSONObject item(Call c, TimelineData.Post p, Integer viewer) throws JSONException {
        TimelineData d = c.store().timeline;
        JSONObject o = author(c, fields(d, p, viewer).put("id", String.valueOf(p.id)), p.uid);
        if (p.pid != 0) o.put("pid", String.valueOf(p.pid));
        if (p.refId != 0) {
            TimelineData.Post ref = d.post(p.refId);
            JSONObject q;
            if (ref == null) {
                q = new JSONObject().put("id", "-1").put("uname", "").put("uavatar", "")
                        .put("content", new JSONObject().put("text", "原帖已被删除"));
            } else {
                q = author(c, fields(d, ref, viewer).put("id", String.valueOf(ref.id)), ref.uid);
            }
            o.put("ref", q);
        }
        return o;
    }

    private static JSONObject fields(TimelineData d, TimelineData.Post p, Integer viewer) throws JSONException {
        JSONObject content = new JSONObject().put("text", escape(p.text));
        if (!p.images.isEmpty()) content.put("images", new JSONArray(p.images));
        return new JSONObject().put("occur", p.occur).put("forwards", d.forwardsOf(p.id).size())
                .put("comments", d.commentsOf(p.id).size()).put("likes", p.likes.size())
                .put("liked", viewer != null && p.likes.containsKey(viewer) ? 1 : 0).put("content", content);
    }

    private static void linkTopics(TimelineData d, String text) {
        Matcher m = TOPIC.matcher(text);
        while (m.find()) d.topic(m.group(1));
    }

    /** An @-mention record and a CMD_ATME push for each user the text names by nickname. */
    private static void mention(Call c, String text, int postId) throws JSONException {
        Set<Integer> named = new LinkedHashSet<Integer>();
        Matcher m = MENTION.matcher(text == null ? "" : text);
        while (m.find()) {
            for (Store.User u : c.store().usersNamed(m.group(1))) named.add(u.id);
        }
        for (int uid : named) {
            c.store().timeline.addAtMe(uid, postId);
            c.server().push.publish("u" + uid, new JSONObject().put("cmd", "CMD_ATME")
                    .put("args", String.valueOf(postId)).toString());
        }
    }

    /** A 1x1 white GIF. */
    private static byte[] gif() {
        int[] b = {0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, 0x80, 0, 0, 0xFF, 0xFF, 0xFF, 0, 0, 0,
                0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B};
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) out[i] = (byte) b[i];
        return out;
    }
}
