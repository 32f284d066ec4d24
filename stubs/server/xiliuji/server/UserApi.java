/* Part of the replacement server (stubs/server): it stands in for the app's backend and iComet push server, which can't be had. */
package xiliuji.server;

import static xiliuji.server.Call.code;
import static xiliuji.server.Call.ok;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Accounts and users. On www.service.example/api: /user/login, logout, reg, code, recover,
 * repasswd, rename, upavatar, upmeta, getmeta, getinfo, upemail, upmobile. On api.service.example:
 * /user/fans, fuhrern, follow, unfollow, pushToBL, popFromBL, search, profile. On
 * www.oauth-backend.example/api/oauth: qq, weibo, weixin, which bind the social id to the user
 * that the headers name, or else sign in (or create) the user that the social id names. Replies
 * are {"code":0,...}, or the negative code the app maps.
 */
final class UserApi {
    static final String ACCOUNT_HOST = "www.service.example";
    static final String USER_HOST = "api.service.example";
    static final String OAUTH_HOST = "www.oauth-backend.example";

    /** The background profile's fields (UserInfo.Meta); gender and signature are the profile's own. */
    static final String[] META_INT = {"tf_l", "tf_r", "tf_s", "tf_w", "sat_m", "sat_r", "sat_w",
            "act_e", "act_m", "act_r", "act_sr", "hs_rank", "gender"};

    static void register(Router r, ReplacementServer s) {
        String a = "/api/user/";
        r.on("POST", ACCOUNT_HOST, a + "login", UserApi::login);
        r.on("*", ACCOUNT_HOST, a + "logout", UserApi::logout);
        r.on("POST", ACCOUNT_HOST, a + "reg", UserApi::register);
        r.on("POST", ACCOUNT_HOST, a + "code", UserApi::sendCode);
        r.on("POST", ACCOUNT_HOST, a + "recover", UserApi::recover);
        r.on("POST", ACCOUNT_HOST, a + "repasswd", UserApi::repasswd);
        r.on("POST", ACCOUNT_HOST, a + "rename", UserApi::rename);
        r.on("POST", ACCOUNT_HOST, a + "upavatar", UserApi::upavatar);
        r.on("POST", ACCOUNT_HOST, a + "upmeta", UserApi::upmeta);
        r.on("*", ACCOUNT_HOST, a + "getmeta", UserApi::getmeta);
        r.on("*", ACCOUNT_HOST, a + "getinfo", c -> profile(c, c.store().user(c.requireUid())));
        r.on("POST", ACCOUNT_HOST, a + "upemail", c -> bind(c, "email"));
        r.on("POST", ACCOUNT_HOST, a + "upmobile", c -> bind(c, "mobile"));

        r.on("GET", USER_HOST, "/user/fans", c -> relationList(c, true));
        r.on("GET", USER_HOST, "/user/fuhrern", c -> relationList(c, false));
        r.on("POST", USER_HOST, "/user/follow", c -> relation(c, "follow"));
        r.on("POST", USER_HOST, "/user/unfollow", c -> relation(c, "unfollow"));
        r.on("POST", USER_HOST, "/user/pushToBL", c -> relation(c, "block"));
        r.on("POST", USER_HOST, "/user/popFromBL", c -> relation(c, "unblock"));
        r.on("GET", USER_HOST, "/user/search", UserApi::search);
        r.on("GET", USER_HOST, "/user/profile", UserApi::miniProfile);

        r.on("POST", OAUTH_HOST, "/api/oauth/qq", c -> social(c, "qq", c.param("openid"), c.param("nickname")));
        r.on("POST", OAUTH_HOST, "/api/oauth/weibo", c -> social(c, "weibo", c.param("uid"), null));
        // The weixin "code" parameter is used directly as the social id. In WeChat's OAuth a code
        // is single-use and has to be exchanged for an openid. Here, each new code therefore names
        // a different account instead of mapping back to the same user.
        r.on("POST", OAUTH_HOST, "/api/oauth/weixin", c -> social(c, "weixin", c.param("code"), null));
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The current user's profile, as login, register and getinfo reply it. */
    static JSONObject profile(Call c, Store.User u) throws Exception {
        UserData d = c.store().userData;
        JSONObject o = ok().put("id", u.id).put("uKey", u.key).put("name", u.nickName)
                .put("avatar", u.avatar == null ? "" : u.avatar)
                .put("mail", u.email == null ? "" : u.email)
                .put("phone", u.mobile == null ? "" : u.mobile)
                .put("signature", u.meta.optString("signature", ""))
                .put("gender", u.meta.optInt("gender", 0))
                .put("followedCnt", d.fans(u.id).size())
                .put("followCnt", d.following(u.id).size())
                .put("postCnt", c.store().timeline.count(p -> p.uid == u.id));
        JSONObject ids = new JSONObject();
        for (Map.Entry<String, String> e : d.socialIds(u.id).entrySet()) {
            ids.put(e.getKey(), e.getValue());
        }
        return o.put("openIds", ids);
    }

    private static Object login(Call c) throws Exception {
        String name = c.param("uk"), password = c.param("passwd");
        if (empty(name) || empty(password)) return code(-1);
        Store.User u = c.store().userByName(name);
        if (u == null) return code(-2);
        if (!password.equals(u.password)) return code(-3);
        if (c.store().userData.banned.contains(u.id)) return code(-4);
        return profile(c, u);
    }

    /** The key is changed, so the one the app held no longer signs it in. */
    private static Object logout(Call c) throws Exception {
        c.store().user(c.requireUid()).key = Store.newKey();
        return ok();
    }

    /** The mail or mobile that a call names, by the type its parameters carry. */
    private static String target(Call c) {
        return c.param("email") != null ? c.param("email") : c.param("mobile");
    }

    private static Object sendCode(Call c) throws Exception {
        String type = c.param("type");
        String target = "1".equals(type) ? c.param("email") : "2".equals(type) ? c.param("mobile") : null;
        if (!"1".equals(type) && !"2".equals(type)) return code(-3);
        if (empty(target)) return code(-1);
        // The code is only recorded in UserData and is never sent to the mail or mobile, as a real
        // verification service would. It can only be read back through UserData.code.
        c.store().userData.issueCode(target.trim());
        return ok();
    }

    private static Object register(Call c) throws Exception {
        if (c.uid() != null) return code(-9);
        if (!"1".equals(c.param("agree"))) return code(-8);
        String target = target(c);
        String code = c.param("email") != null ? c.param("email_code") : c.param("mobile_code");
        String password = c.param("passwd"), name = c.param("name");
        if (empty(target) || empty(password) || empty(name)) return code(-400);
        Store store = c.store();
        synchronized (store) {
            if (store.userByName(target) != null || nickTaken(store, name, 0)) return code(-2);
            if (!store.userData.useCode(target, code)) return code(-6);
            Store.User u = store.addUser(target, password);
            u.nickName = name;
            if (c.param("email") != null) u.email = target;
            else u.mobile = target;
            return profile(c, u);
        }
    }

    private static boolean nickTaken(Store store, String name, int except) {
        for (Store.User u : store.usersNamed(name)) {
            if (u.id != except) return true;
        }
        return false;
    }

    private static Object recover(Call c) throws Exception {
        String name = c.param("uk"), password = c.param("passwd");
        Store.User u = c.store().userByName(name);
        if (u == null) return code(-3);
        if (empty(password)) return code(-1);
        String target = name.equals(u.email) || name.equals(u.mobile) ? name : null;
        if (!c.store().userData.useCode(target, c.param("code"))) return code(-2);
        u.password = password;
        return ok();
    }

    private static Object repasswd(Call c) throws Exception {
        Store.User u = c.store().user(c.requireUid());
        if (!u.password.equals(c.param("passwd"))) return code(-3);
        if (empty(c.param("newpasswd"))) return code(-1);
        u.password = c.param("newpasswd");
        return ok();
    }

    private static Object rename(Call c) throws Exception {
        Store.User u = c.store().user(c.requireUid());
        String name = c.param("name");
        if (empty(name)) return code(-1);
        synchronized (c.store()) {
            if (nickTaken(c.store(), name, u.id)) return code(-2);
            u.nickName = name;
        }
        return ok();
    }

    private static Object upavatar(Call c) throws Exception {
        Store.User u = c.store().user(c.requireUid());
        String url = c.saveFile("avatar");
        if (url == null) return code(-2);
        u.avatar = url;
        return ok().put("avatar", url);
    }

    /** Sets the profile fields the call carries; the others stay. */
    private static Object upmeta(Call c) throws Exception {
        Store.User u = c.store().user(c.requireUid());
        for (String key : META_INT) {
            if (c.param(key) != null) u.meta.put(key, c.intParam(key, 0));
        }
        if (c.param("hs_gpa") != null) u.meta.put("hs_gpa", Double.parseDouble(c.param("hs_gpa")));
        if (c.param("hs") != null) u.meta.put("hs", c.param("hs"));
        if (c.param("signature") != null) u.meta.put("signature", c.param("signature"));
        return ok();
    }

    /** "meta" is absent until the user has saved a background profile (any field but gender and signature). */
    private static Object getmeta(Call c) throws Exception {
        Store.User u = c.store().user(c.requireUid());
        for (java.util.Iterator<String> it = u.meta.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!key.equals("gender") && !key.equals("signature")) {
                return ok().put("meta", new JSONObject(u.meta.toString()));
            }
        }
        return ok();
    }

    /** Binds a mail or mobile that the code issued for it proves. */
    private static Object bind(Call c, String kind) throws Exception {
        Store.User u = c.store().user(c.requireUid());
        String target = c.param(kind);
        if (empty(target)) return code(-2);
        Store.User holder = c.store().userByName(target);
        if (holder != null && holder.id != u.id) return code(-2);
        if (!c.store().userData.useCode(target, c.param(kind + "_code"))) return code(-3);
        if (kind.equals("email")) u.email = target;
        else u.mobile = target;
        return ok();
    }

    /** The user a userId parameter names (type 2: by nickname), or the caller when it is empty. */
    private static Store.User named(Call c, String id, int type) throws Exception {
        if (empty(id)) return c.store().user(c.requireUid());
        if (type == 2) {
            List<Store.User> named = c.store().usersNamed(id);
            return named.isEmpty() ? null : named.get(0);
        }
        try {
            return c.store().user(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JSONObject row(Call c, Store.User u, Integer viewer) throws Exception {
        return c.store().putUser(new JSONObject(), u.id, "userId", "userName", "userAvatar")
                .put("isFollow", viewer != null && c.store().userData.follows(viewer, u.id))
                .put("signature", u.meta.optString("signature", ""));
    }

    private static JSONObject page(Call c, List<Store.User> users) throws Exception {
        Integer viewer = c.uid();
        JSONArray list = new JSONArray();
        for (Store.User u : Call.page(users, c.intParam("start", 0), c.intParam("limit", 20))) {
            list.put(row(c, u, viewer));
        }
        return ok().put("list", list);
    }

    private static Object relationList(Call c, boolean fans) throws Exception {
        Store.User u = named(c, c.param("userId"), 1);
        if (u == null) return code(-2);
        UserData d = c.store().userData;
        List<Store.User> users = new ArrayList<Store.User>();
        for (int id : fans ? d.fans(u.id) : d.following(u.id)) {
            users.add(c.store().user(id));
        }
        return page(c, users);
    }

    private static Object relation(Call c, String action) throws Exception {
        int me = c.requireUid();
        Store.User other = named(c, c.param("userId"), 1);
        if (other == null || other.id == me) return code(-2);
        UserData d = c.store().userData;
        if (action.equals("follow")) {
            if (d.blocks(other.id, me)) return code(-3);
            d.follow(me, other.id, true);
        } else if (action.equals("unfollow")) {
            d.follow(me, other.id, false);
        } else if (action.equals("block")) {
            d.block(me, other.id, true);
            d.follow(me, other.id, false);
            d.follow(other.id, me, false);
        } else {
            d.block(me, other.id, false);
        }
        return ok();
    }

    private static Object search(Call c) throws Exception {
        String keyword = c.param("keyword") == null ? "" : c.param("keyword").trim().toLowerCase();
        List<Store.User> found = new ArrayList<Store.User>();
        for (Store.User u : c.store().users()) {
            if (!keyword.isEmpty() && u.nickName.toLowerCase().contains(keyword)) found.add(u);
        }
        return page(c, found);
    }

    private static Object miniProfile(Call c) throws Exception {
        Store.User u = named(c, c.param("userId"), c.intParam("type", 1));
        if (u == null) return code(-2);
        Integer viewer = c.uid();
        UserData d = c.store().userData;
        return row(c, u, viewer).put("code", 0)
                .put("followedCnt", d.fans(u.id).size())
                .put("followCnt", d.following(u.id).size())
                .put("isBlocked", viewer != null && d.blocks(viewer, u.id));
    }

    /**
     * Binds the social id to the user that valid headers name; without them, signs in the user that
     * the social id names, creating the account on its first sign-in.
     */
    private static Object social(Call c, String provider, String id, String nickname) throws Exception {
        if (empty(id)) return code(-1);
        Store store = c.store();
        synchronized (store) {
            Integer me = c.uid();
            if (me != null) {
                store.userData.setSocialUser(provider, id, me);
                return profile(c, store.user(me));
            }
            Integer uid = store.userData.socialUser(provider, id);
            Store.User u;
            if (uid == null) {
                u = store.addUser(provider + "_" + id, Store.newKey());
                if (!empty(nickname)) u.nickName = nickname;
                store.userData.setSocialUser(provider, id, u.id);
            } else {
                u = store.user(uid);
            }
            if (store.userData.banned.contains(u.id)) return code(-4);
            return profile(c, u);
        }
    }
}
