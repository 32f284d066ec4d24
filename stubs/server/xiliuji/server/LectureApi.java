/* Part of the replacement server (stubs/server): it stands in for the app's backend and iComet push server, which can't be had. */
package xiliuji.server;

import static xiliuji.server.Call.code;
import static xiliuji.server.Call.escape;
import static xiliuji.server.Call.ok;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Live lectures: the list and one lecture's info, joining and leaving, the members and their
 * freezing by a moderator, and the messages of a lecture (paged by id in both directions, sent as
 * text, image or audio, removed). Lectures, their moderators and members come from seed.json's
 * "lectures"; each new message pushes {"cmd" : "CMD_UPDATE"} on the channel l<lectureId>.
 */
public final class LectureApi {
    static final String HOST = "api.service.example";
    static final String UPDATE = "{\"cmd\" : \"CMD_UPDATE\"}";
    /** Member status: 1 may speak, 2 frozen by a moderator. */
    static final int MEMBER_NORMAL = 1, MEMBER_FROZEN = 2;
    /** Server codes the app maps to its own texts (LectureActivity.joinLecture). */
    static final int NO_RIGHT = -10001, NO_LECTURE = -10002;

    /** All lecture state; every read and change holds its lock. */
    public static final class Data {
        public final Map<Integer, Lecture> lectures = new LinkedHashMap<Integer, Lecture>();
        public final List<Message> messages = new ArrayList<Message>();
        int nextMessageId = 1;

        /** A new message of a lecture, sent now; the token is the sender's (one of its own when none). */
        public synchronized Message add(int lectureId, int uid, int type, String data, int size, String token) {
            Message m = new Message();
            m.id = nextMessageId++;
            m.lectureId = lectureId;
            m.uid = uid;
            m.type = type;
            m.data = data;
            m.size = size;
            m.token = token == null || token.isEmpty() ? "s" + m.id : token;
            m.occur = System.currentTimeMillis() / 1000;
            messages.add(m);
            return m;
        }
    }

    public static final class Lecture {
        public int id, status;
        public String start, endTime, title, desc, logo;
        public final List<Integer> moderators = new ArrayList<Integer>();
        /** user id -> member status, in the order they became members. */
        public final Map<Integer, Integer> members = new LinkedHashMap<Integer, Integer>();
        /** Members in the lecture room now (joined and not left). */
        public final Set<Integer> present = new LinkedHashSet<Integer>();
    }

    public static final class Message {
        public int id, lectureId, uid, type, size;
        public String data, token;
        public long occur;
    }

    static void register(Router r, ReplacementServer s) {
        final Store store = s.store;
        final Data d = store.lectures;
        seed(store, d);

        r.on("GET", HOST, "/lecture/list", c -> {
            JSONArray list = new JSONArray();
            synchronized (d) {
                List<Lecture> all = new ArrayList<Lecture>(d.lectures.values());
                for (Lecture l : Call.page(all, c.intParam("start", 0), c.intParam("limit", 20))) list.put(json(store, l));
            }
            return ok().put("list", list);
        });
        r.on("GET", HOST, "/lecture/info", c -> {
            synchronized (d) {
                Lecture l = d.lectures.get(c.intParam("id", 0));
                if (l == null) return code(NO_LECTURE, "讲座不存在");
                return ok().put("data", json(store, l));
            }
        });
        r.on("POST", HOST, "/lecture/user/join", c -> {
            int uid = c.requireUid();
            synchronized (d) {
                Lecture l = d.lectures.get(c.intParam("lectureId", 0));
                if (l == null) return code(NO_LECTURE, "讲座不存在");
                if (!l.members.containsKey(uid)) l.members.put(uid, MEMBER_NORMAL);
                l.present.add(uid);
            }
            return code(0, "success");
        });
        r.on("POST", HOST, "/lecture/user/leave", c -> {
            int uid = c.requireUid();
            synchronized (d) {
                Lecture l = d.lectures.get(c.intParam("lectureId", 0));
                if (l == null) return code(NO_LECTURE, "讲座不存在");
                l.present.remove(uid);
            }
            return code(0, "success");
        });
        r.on("GET", HOST, "/lecture/user/members", c -> {
            JSONArray list = new JSONArray();
            synchronized (d) {
                Lecture l = d.lectures.get(c.intParam("lectureId", 0));
                if (l == null) return code(NO_LECTURE, "讲座不存在");
                for (Map.Entry<Integer, Integer> m : l.members.entrySet()) {
                    list.put(store.putUser(new JSONObject(), m.getKey(), "userId", "userName", "userAvatar")
                            .put("status", m.getValue()));
                }
            }
            return ok().put("list", list);
        });
        r.on("POST", HOST, "/lecture/user/freeze", c -> setMember(c, d, MEMBER_FROZEN));
        r.on("POST", HOST, "/lecture/user/free", c -> setMember(c, d, MEMBER_NORMAL));

        r.on("GET", HOST, "/lecture/message/list", c -> {
            int lectureId = c.intParam("lectureId", 0), last = c.intParam("lastMessageId", 0);
            List<Message> all = new ArrayList<Message>();
            synchronized (d) {
                if (!d.lectures.containsKey(lectureId)) return code(NO_LECTURE, "讲座不存在");
                for (Message m : d.messages) {
                    if (m.lectureId == lectureId) all.add(m);
                }
            }
            // limit < 0: the |limit| messages before lastMessageId (the latest ones when it is 0);
            // limit > 0: the first limit messages after it. Always oldest first.
            JSONArray list = new JSONArray();
            for (Message m : Call.window(all, m -> m.id, last, c.intParam("limit", 20))) list.put(json(store, m));
            return ok().put("list", list);
        });
        r.on("POST", HOST, "/lecture/message/send", c -> {
            int uid = c.requireUid();
            int lectureId = c.intParam("lectureId", 0), type = c.intParam("contentType", 1);
            Message m;
            synchronized (d) {
                Lecture l = d.lectures.get(lectureId);
                if (l == null) return code(NO_LECTURE, "讲座不存在");
                Integer status = l.members.get(uid);
                if (status == null) return code(NO_RIGHT, "请先加入讲座");
                if (status != MEMBER_NORMAL) return code(-1, "您已被禁言，暂时不能发言");
                String data = type == 1 ? escape(c.param("content")) : c.saveFile("media");
                if (data == null || data.isEmpty()) return code(-1, type == 1 ? "内容不能为空" : "文件上传失败");
                m = d.add(lectureId, uid, type, data, c.intParam("size", 0), c.param("token"));
            }
            s.push.publish("l" + lectureId, UPDATE);
            return code(0, "success").put("id", String.valueOf(m.id)).put("date", m.occur);
        });
        r.on("POST", HOST, "/lecture/message/rm", c -> {
            int uid = c.requireUid(), id = c.intParam("messageId", 0);
            synchronized (d) {
                for (Message m : d.messages) {
                    if (m.id != id) continue;
                    Lecture l = d.lectures.get(m.lectureId);
                    if (m.uid != uid && (l == null || !l.moderators.contains(uid))) return code(NO_RIGHT, "无权删除");
                    d.messages.remove(m);
                    return code(0, "success");
                }
            }
            return code(-1, "消息不存在");
        });
    }

    /** A moderator of the lecture sets another member's status. */
    private static JSONObject setMember(Call c, Data d, int status) throws Exception {
        int uid = c.requireUid(), target = c.intParam("userId", 0);
        synchronized (d) {
            Lecture l = d.lectures.get(c.intParam("lectureId", 0));
            if (l == null) return code(NO_LECTURE, "讲座不存在");
            if (!l.moderators.contains(uid)) return code(NO_RIGHT, "无权限");
            if (!l.members.containsKey(target) || l.moderators.contains(target)) return code(-1, "用户不在讲座中");
            l.members.put(target, status);
        }
        return code(0, "success");
    }

    /**
     * seed.json "lectures": {"people": [{name, password, nickName}], "list": [{id, status, start,
     * endTime, title, desc, logo, moderators: [name], members: [{name, status}]}]}. People are
     * accounts, made here unless another area's seed already holds them under that name.
     */
    private static void seed(Store store, Data d) {
        JSONObject seed = store.seed.optJSONObject("lectures");
        if (seed == null) return;
        JSONArray people = seed.optJSONArray("people");
        for (int i = 0; people != null && i < people.length(); i++) {
            JSONObject p = people.optJSONObject(i);
            if (store.userByName(p.optString("name")) == null) {
                store.addUser(p.optString("name"), p.optString("password")).nickName = p.optString("nickName", p.optString("name"));
            }
        }
        JSONArray list = seed.optJSONArray("list");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            Lecture l = new Lecture();
            l.id = o.optInt("id");
            l.status = o.optInt("status", 1);
            l.start = o.optString("start");
            l.endTime = o.optString("endTime");
            l.title = o.optString("title");
            l.desc = o.optString("desc");
            l.logo = o.optString("logo");
            JSONArray mods = o.optJSONArray("moderators");
            for (int m = 0; mods != null && m < mods.length(); m++) {
                Store.User u = store.userByName(mods.optString(m));
                if (u == null) continue;
                l.moderators.add(u.id);
                l.members.put(u.id, MEMBER_NORMAL);
            }
            JSONArray members = o.optJSONArray("members");
            for (int m = 0; members != null && m < members.length(); m++) {
                Store.User u = store.userByName(members.optJSONObject(m).optString("name"));
                if (u != null) l.members.put(u.id, members.optJSONObject(m).optInt("status", MEMBER_NORMAL));
            }
            d.lectures.put(l.id, l);
        }
    }

    private static JSONObject json(Store store, Lecture l) throws Exception {
        JSONArray mods = new JSONArray();
        for (int id : l.moderators) {
            mods.put(store.putUser(new JSONObject(), id, "id", "name", "avatar"));
        }
        JSONObject meta = new JSONObject().put("title", l.title).put("desc", l.desc).put("logo", l.logo)
                .put("moderators", mods);
        return new JSONObject().put("id", String.valueOf(l.id)).put("status", l.status).put("start", l.start)
                .put("endTime", l.endTime).put("meta", meta);
    }

    private static JSONObject json(Store store, Message m) throws Exception {
        JSONObject content = new JSONObject().put("type", m.type).put("data", m.data).put("size", m.size)
                .put("token", m.token);
        return store.putUser(new JSONObject(), m.uid, "uid", "name", "avatar").put("id", String.valueOf(m.id))
                .put("lectureId", String.valueOf(m.lectureId)).put("status", 1)
                .put("occur", m.occur).put("content", content);
    }
}
