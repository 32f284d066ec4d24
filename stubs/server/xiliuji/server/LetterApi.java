/* Part of the replacement server (stubs/server): it stands in for the app's backend and iComet push server, which can't be had. */
package xiliuji.server;

import static xiliuji.server.Call.code;
import static xiliuji.server.Call.escape;
import static xiliuji.server.Call.ok;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Private letters (host api.service.example): /chat/sessions, /chat/messages, /chat/send, /chat/rm,
 * /chat/have (reports on letters go to the timeline's /user/report). A letter pushes {"cmd":"CMD_UPDATE","args":"<sender uid>"} on its receiver's channel
 * u<uid>.
 */
final class LetterApi {
    static final String HOST = "api.service.example";

    static void register(Router r, ReplacementServer s) {
        r.on("GET", HOST, "/chat/sessions", LetterApi::sessions);
        r.on("GET", HOST, "/chat/messages", LetterApi::messages);
        r.on("POST", HOST, "/chat/send", LetterApi::send);
        r.on("POST", HOST, "/chat/rm", LetterApi::remove);
        r.on("GET", HOST, "/chat/have", LetterApi::have);
    }

    /** One entry per peer, the latest conversation first; start/limit page through them. */
    private static Object sessions(Call c) throws Exception {
        int me = c.requireUid();
        Map<Integer, LetterData.Letter> last = new LinkedHashMap<Integer, LetterData.Letter>();
        Map<Integer, Integer> unread = new LinkedHashMap<Integer, Integer>();
        for (LetterData.Letter l : c.store().letters.of(me)) {
            int peer = l.from == me ? l.to : l.from;
            last.remove(peer);
            last.put(peer, l);
            if (l.to == me && !l.read) {
                unread.put(peer, unread.getOrDefault(peer, 0) + 1);
            }
        }
        List<Integer> peers = new ArrayList<Integer>(last.keySet());
        java.util.Collections.reverse(peers);
        JSONArray list = new JSONArray();
        for (int peer : Call.page(peers, c.intParam("start", 0), c.intParam("limit", 20))) {
            LetterData.Letter l = last.get(peer);
            list.put(c.store().putUser(new JSONObject(), peer, "targetUserId", "targetUserName", "targetUserAvatar")
                    .put("lastMessage", l.type == 2 ? "[图片]" : l.type == 3 ? "[语音]" : escape(l.data))
                    .put("date", l.date)
                    .put("unreadNumber", unread.getOrDefault(peer, 0)));
        }
        return ok().put("list", list);
    }

    /**
     * The conversation with targetUserId, oldest first. limit < 0: the |limit| letters before
     * lastMessageId; limit > 0: the letters after lastMessageId, or the latest when it is empty.
     * unread=1 gives only the peer's letters not fetched yet. The peer's letters returned are read.
     */
    private static Object messages(Call c) throws Exception {
        int me = c.requireUid();
        int peer = c.intParam("targetUserId", -1);
        boolean onlyUnread = "1".equals(c.param("unread"));
        List<LetterData.Letter> all = new ArrayList<LetterData.Letter>();
        for (LetterData.Letter l : c.store().letters.between(me, peer)) {
            if (!onlyUnread || (l.to == me && !l.read)) {
                all.add(l);
            }
        }
        List<LetterData.Letter> page = Call.window(all, l -> l.id, c.intParam("lastMessageId", -1), c.intParam("limit", 20));
        JSONArray list = new JSONArray();
        synchronized (c.store().letters) {
            for (LetterData.Letter l : page) {
                if (l.to == me) {
                    l.read = true;
                }
                list.put(json(l));
            }
        }
        return ok().put("list", list);
    }

    private static Object send(Call c) throws Exception {
        Integer me = c.uid();
        if (me == null) {
            // the app shows this message
            return code(-1, "请先登录");
        }
        int peer = c.intParam("userId", -1);
        if (c.store().user(peer) == null) {
            return code(-1, "用户不存在");
        }
        int type = c.intParam("contentType", 1);
        String data;
        if (type == 1) {
            data = c.param("content");
            if (data == null || data.trim().isEmpty()) {
                return code(-1, "消息内容不能为空");
            }
        } else if (type == 2 || type == 3) {
            data = c.saveFile("media");
            if (data == null) {
                return code(-1, "文件上传失败");
            }
        } else {
            return code(-1, "消息类型错误");
        }
        LetterData.Letter l = c.store().letters.add(me, peer, type, data, type == 3 ? c.intParam("size", 0) : 0);
        c.server().push.publish("u" + peer,
                new JSONObject().put("cmd", "CMD_UPDATE").put("args", String.valueOf(me)).toString());
        return code(0, "success").put("id", String.valueOf(l.id)).put("date", l.date);
    }

    /** Only the sender deletes a letter. */
    private static Object remove(Call c) throws Exception {
        int me = c.requireUid();
        LetterData.Letter l = c.store().letters.get(c.intParam("messageId", -1));
        if (l == null || l.from != me) {
            return code(-1, "没有删除权限");
        }
        c.store().letters.remove(l.id);
        return ok();
    }

    private static Object have(Call c) throws Exception {
        int me = c.requireUid();
        boolean result = false;
        for (LetterData.Letter l : c.store().letters.of(me)) {
            result |= l.to == me && !l.read;
        }
        return ok().put("result", result);
    }

    static JSONObject json(LetterData.Letter l) throws JSONException {
        return new JSONObject().put("id", String.valueOf(l.id)).put("from", String.valueOf(l.from))
                .put("to", String.valueOf(l.to)).put("status", 1).put("date", l.date)
                .put("content", new JSONObject().put("type", l.type)
                        .put("data", l.type == 1 ? escape(l.data) : l.data).put("size", l.size));
    }
}
