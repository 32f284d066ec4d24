/*
 * Each request goes through post, get or send with a Handler that reads the reply's code field. On
 * code 0 the call's Done updates the shared UserInfo or mMetaObject first, and only then is the
 * Listener's onSuccess called, so a listener always sees the updated state. A Done that throws
 * JSONException turns the success into ERROR_CODE_JSON_ERROR. The singleton also holds the fetched
 * meta JSON and the avatar file path, which saveLocalImagePath must set before updateUserAvatar.
 */
package com.zaldalix.xiliuji.processor;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zaltador.android.CokeApplication;
import com.zaltador.android.tools.Loger;
import com.zaldalix.xiliuji.data.model.UserInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.zaldalix.xiliuji.processor.ProcessorConstant.*;

/**
 * The account calls (URLManager.getAccountApi). The current user is the shared
 * UserInfo.getCurrentUserInfo(), persisted after each change. Every call reports back to its
 * Listener with the call's tag; a failure carries the server's code, or ERROR_CODE_JSON_ERROR /
 * ERROR_CODE_REQUEST_ERROR. A login (password, register, social) sends ACTION_USER_LOGIN and a
 * logout ACTION_USER_LOGOUT, through LocalBroadcastManager.
 */
public class UserProcessor {

    /**
     * Passed back unchanged to the Listener, so one listener can serve several calls and tell them
     * apart.
     */
    public static final int TAG_LOGIN = 0;
    public static final int TAG_LOGOUT = 1;
    public static final int TAG_GET_META = 2;
    public static final int TAG_UPDATE_META = 3;
    public static final int TAG_UPDATE_EMAIL = 4;
    public static final int TAG_UPDATE_MOBILE = 5;
    public static final int TAG_RENAME = 6;
    public static final int TAG_REGISTER = 7;
    public static final int TAG_SEND_CODE = 8;
    public static final int TAG_RECOVER = 9;
    public static final int TAG_REPASS = 10;
    public static final int TAG_UPDATE_AVATAR = 11;
    public static final int TAG_GET_INFO = 12;

    public static final String ACTION_USER_LOGIN = "ACTION_USER_LOGIN";
    public static final String ACTION_USER_LOGOUT = "ACTION_USER_LOGOUT";

    /** The send-code type: 1 mail, 2 mobile (as UserBindAccountActivity's bind types). */
    public static final String CODE_TYPE_EMAIL = "1";
    public static final String CODE_TYPE_MOBILE = "2";

    private static final String HTTP_PARAM_NEW_PASSWORD = "newpasswd";
    private static final String HTTP_PARAM_AVATAR = "avatar";
    private static final String HTTP_RESPONSE_META = "meta";

    public interface Listener {
        public void onSuccess(int tag);
        public void onFail(int errCode, int tag);
    }

    /**
     * The success step of one call, run only when the reply's code is 0 and before the Listener
     * hears of it.
     */
    private interface Done {
        void run(JSONObject response) throws JSONException;
    }

    /**
     * Holder idiom: the instance is created when getInstance first touches Internal, and JVM class
     * initialisation makes that happen once.
     */
    private static class Internal {
        public static UserProcessor instance = new UserProcessor();
    }

    public static UserProcessor getInstance() {
        return Internal.instance;
    }

    /** The fetched background profile; null while the user has none. */
    private JSONObject mMetaObject = null;
    /**
     * The image file uploaded by updateUserAvatar; null until saveLocalImagePath is called.
     */
    private String mLocalImagePath = null;

    public UserInfo getUserInfo() {
        return UserInfo.getCurrentUserInfo();
    }

    public Object getUserMetaObject() {
        return mMetaObject;
    }

    public void saveLocalImagePath(String path) {
        mLocalImagePath = path;
    }

    /**
     * Sends the username and password the caller has already put into the current UserInfo.
     */
    public void doUserLogin(Listener listener) {
        UserInfo user = getUserInfo();
        RequestParams params = new RequestParams();
        params.add(HTTP_PARAM_USERNAME, user.mUsername);
        params.add(HTTP_PARAM_PASSWORD, user.mPassword);
        post(URLManager.UserApiNum.API_NUM_LOGIN, params, TAG_LOGIN, listener, new Done() {
            @Override
            public void run(JSONObject response) {
                // true keeps the password in UserInfo, so it is persisted along with the new key.
                setLoginKey(response, true);
            }
        });
    }

    public void doUserLogout(Listener listener) {
        post(URLManager.UserApiNum.API_NUM_LOGOUT, new RequestParams(), TAG_LOGOUT, listener, new Done() {
            @Override
            public void run(JSONObject response) {
                // Local state is cleared only after the server answers code 0; on any failure the
                // user stays logged in on the device.
                clearUser();
                sendBroadcast(ACTION_USER_LOGOUT);
            }
        });
    }

    /** Registers with mUsername (a mail or a mobile, as mRegisterType says) and logs in. */
    public void doUserRegister(Listener listener) {
        UserInfo user = getUserInfo();
        RequestParams params = new RequestParams();
        if (user.mRegisterType == UserInfo.UserRegisterType.TYPE_EMAIL) {
            params.add(HTTP_PARAM_EMAIL, user.mUsername);
            params.add(HTTP_PARAM_EMAIL_CODE, user.mAuthCode);
        } else {
            params.add(HTTP_PARAM_MOBILE, user.mUsername);
            params.add(HTTP_PARAM_MOBILE_CODE, user.mAuthCode);
        }
        params.add(HTTP_PARAM_PASSWORD, user.mPassword);
        params.add(HTTP_PARAM_NAME, user.mNickName);
        // Agreement to the terms is always sent as accepted.
        params.add(HTTP_PARAM_AGREE, "1");
        post(URLManager.UserApiNum.API_NUM_REGISTER, params, TAG_REGISTER, listener, new Done() {
            @Override
            public void run(JSONObject response) {
                setLoginKey(response, true);
            }
        });
    }

    public void fetchAuthCode(Listener listener) {
        UserInfo user = getUserInfo();
        // Uses the register type and username already in UserInfo, as filled during sign-up.
        fetchAuthCode(user.mRegisterType, user.mUsername, listener);
    }

    public void fetchAuthCode(UserInfo.UserRegisterType type, String target, Listener listener) {
        RequestParams params = new RequestParams();
        // Any type other than TYPE_EMAIL is sent as a mobile code request.
        if (type == UserInfo.UserRegisterType.TYPE_EMAIL) {
            params.add(HTTP_PARAM_TYPE, CODE_TYPE_EMAIL);
            params.add(HTTP_PARAM_EMAIL, target);
        } else {
            params.add(HTTP_PARAM_TYPE, CODE_TYPE_MOBILE);
            params.add(HTTP_PARAM_MOBILE, target);
        }
        // No Done: sending a code changes no local state, so success only reaches the listener.
        post(URLManager.UserApiNum.API_NUM_SEND_CODE, params, TAG_SEND_CODE, listener, null);
    }

    public void recoverUserPassword(String userName, String newPwd, String authCode, Listener listener) {
        RequestParams params = new RequestParams();
        params.add(HTTP_PARAM_USERNAME, userName);
        params.add(HTTP_PARAM_PASSWORD, newPwd);
        params.add(HTTP_PARAM_CODE, authCode);
        post(URLManager.UserApiNum.API_NUM_RECOVER, params, TAG_RECOVER, listener, null);
    }

    public void updateUserPwd(String oldPwd, final String newPwd, Listener listener) {
        RequestParams params = new RequestParams();
        params.add(HTTP_PARAM_PASSWORD, oldPwd);
        params.add(HTTP_PARAM_NEW_PASSWORD, newPwd);
        post(URLManager.UserApiNum.API_NUM_REPASS, params, TAG_REPASS, listener, new Done() {
            @Override
            public void run(JSONObject response) {
                // The new password is stored locally only once the server has accepted it, which
                // keeps the saved copy in step with the account.
                getUserInfo().mPassword = newPwd;
                getUserInfo().persist();
            }
        });
    }

    public void doGetUserInfo(Listener listener) {
        get(URLManager.UserApiNum.API_NUM_GETINFO, TAG_GET_INFO, listener, new Done() {
            @Override
            public void run(JSONObject response) {
                // readProfile keeps the current value of every field the reply leaves out, then
                // the whole user is saved.
                readProfile(getUserInfo(), response);
                getUserInfo().persist();
            }
        });
    }

    public void updateUserName(Listener listener) {
        RequestParams params = new RequestParams();
        // The caller sets mNickName beforehand, so the name is already changed locally; success
        // only persists it.
        params.add(HTTP_PARAM_NAME, getUserInfo().mNickName);
        post(URLManager.UserApiNum.API_NUM_RENAME, params, TAG_RENAME, listener, new Done() {
            @Override
            public void run(JSONObject response) {
                getUserInfo().persist();
            }
        });
    }

    /** Uploads the image given to saveLocalImagePath; mAvatar becomes the server's URL of it. */
    public void updateUserAvatar(Listener listener) {
        RequestParams params = new RequestParams();
        try {
            params.put(HTTP_PARAM_AVATAR, new File(mLocalImagePath), "image/jpeg");
        } catch (FileNotFoundException e) {
            // If the file is not found, the call fails at once with ERROR_CODE_LOGIC_ERROR and no
            // request is made.
            fail(listener, ERROR_CODE_LOGIC_ERROR, TAG_UPDATE_AVATAR);
            return;
        }
        // No content type: the multipart entity brings its own.
        send(URLManager.UserApiNum.API_NUM_UPAVATAR, params, null, TAG_UPDATE_AVATAR, listener, new Done() {
            @Override
            public void run(JSONObject response) {
                // If the reply has no avatar field, the old URL is kept.
                getUserInfo().mAvatar = response.optString(HTTP_RESPONSE_AVATAR, getUserInfo().mAvatar);
                getUserInfo().persist();
            }
        });
    }

    /** Saves the given fields of the background profile, or all of UserInfo.mMeta when null. */
    public void updateMeta(Listener listener, HashMap<String, String> meta) {
        // The snapshot is taken from mMeta before the request. On success mMetaObject becomes this
        // full snapshot, even when only some fields were sent.
        final JSONObject all = metaToJson(getUserInfo().mMeta);
        RequestParams params = new RequestParams();
        // null sends every Meta field; otherwise only the given pairs are sent.
        if (meta == null) {
            for (java.util.Iterator<String> it = all.keys(); it.hasNext(); ) {
                String key = it.next();
                // optString turns numeric fields into text, so a float 3.5 is sent as "3.5".
                params.add(key, all.optString(key));
            }
        } else {
            for (Map.Entry<String, String> e : meta.entrySet()) {
                params.add(e.getKey(), e.getValue());
            }
        }
        post(URLManager.UserApiNum.API_NUM_UPMETA, params, TAG_UPDATE_META, listener, new Done() {
            @Override
            public void run(JSONObject response) {
                mMetaObject = all;
            }
        });
    }

    public void fetchUserMeta(Listener listener) {
        get(URLManager.UserApiNum.API_NUM_GETMETA, TAG_GET_META, listener, new Done() {
            @Override
            public void run(JSONObject response) {
                // A reply without a meta object sets mMetaObject to null and leaves UserInfo.mMeta
                // as it was.
                JSONObject meta = response.optJSONObject(HTTP_RESPONSE_META);
                mMetaObject = meta;
                if (meta != null) {
                    readMeta(getUserInfo().mMeta, meta);
                }
            }
        });
    }

    /** Binds mEmail (TYPE_EMAIL, tag 4) or mMobile (tag 5) with mAuthCode. */
    public void updateUserEmailOrMobile(UserInfo.UserRegisterType type, Listener listener) {
        UserInfo user = getUserInfo();
        RequestParams params = new RequestParams();
        if (type == UserInfo.UserRegisterType.TYPE_EMAIL) {
            params.add(HTTP_PARAM_EMAIL, user.mEmail);
            params.add(HTTP_PARAM_EMAIL_CODE, user.mAuthCode);
            // persistDone saves UserInfo, whose mEmail or mMobile the caller has already set.
            post(URLManager.UserApiNum.API_NUM_UPEMAIL, params, TAG_UPDATE_EMAIL, listener, persistDone);
        } else {
            params.add(HTTP_PARAM_MOBILE, user.mMobile);
            params.add(HTTP_PARAM_MOBILE_CODE, user.mAuthCode);
            post(URLManager.UserApiNum.API_NUM_UPMOBILE, params, TAG_UPDATE_MOBILE, listener, persistDone);
        }
    }

    /**
     * Takes the uid, key and profile from a login reply, persists the user and sends
     * ACTION_USER_LOGIN. accountLogin is false for a social login, which has no password here.
     */
    public void setLoginKey(JSONObject response, boolean accountLogin) {
        UserInfo user = getUserInfo();
        // A missing uid becomes 0. isNull is also true for an absent key, so the key is null both
        // when the value is missing and when it is JSON null.
        user.xlj_uid = response.optInt(HTTP_RESPONSE_UID, 0);
        user.xlj_ukey = response.isNull(HTTP_RESPONSE_UKEY) ? null : response.optString(HTTP_RESPONSE_UKEY);
        if (!accountLogin) {
            // A social login sets no password, so any saved one from an earlier account login is
            // dropped.
            user.mPassword = "";
        }
        readProfile(user, response);
        user.persist();
        Loger.d("user " + user.xlj_uid + " logged in");
        // The broadcast goes out after persist, so receivers see the saved state.
        sendBroadcast(ACTION_USER_LOGIN);
    }

    /**
     * Shared by both bind calls; it only saves the UserInfo the caller has already changed.
     */
    private final Done persistDone = new Done() {
        @Override
        public void run(JSONObject response) {
            getUserInfo().persist();
        }
    };

    private void readProfile(UserInfo user, JSONObject o) {
        user.mNickName = o.optString(HTTP_RESPONSE_NAME, user.mNickName);
        // avatar wins over logo; if neither key is present, mAvatar keeps its old value.
        if (o.has(HTTP_RESPONSE_AVATAR)) {
            user.mAvatar = o.optString(HTTP_RESPONSE_AVATAR);
        } else if (o.has(HTTP_RESPONSE_LOGO)) {
            user.mAvatar = o.optString(HTTP_RESPONSE_LOGO);
        }
        user.mEmail = o.optString(HTTP_RESPONSE_MAIL, user.mEmail);
        user.mMobile = o.optString(HTTP_RESPONSE_PHONE, user.mMobile);
        JSONObject openIds = o.optJSONObject(HTTP_RESPONSE_OPENIDS);
        if (openIds != null) {
            // When an openids object is present, each platform missing from it is cleared to "";
            // without the object all three stay unchanged.
            user.mOpenIDQQ = openIds.optString("qq", "");
            user.mOpenIDWeibo = openIds.optString("weibo", "");
            user.mOpenIDWeixin = openIds.optString("weixin", "");
        }
        user.mMeta.signature = o.optString(HTTP_RESPONSE_SIGNATURE, user.mMeta.signature);
        user.mMeta.gender = o.optInt("gender", user.mMeta.gender);
        // As RelationProcessor: followedCnt counts the fans, followCnt the followed users.
        user.mFansCnt = o.optInt(HTTP_RESPONSE_FOLLOWED_COUNT, user.mFansCnt);
        user.mFuhrernCnt = o.optInt(HTTP_RESPONSE_FOLLOW_COUNT, user.mFuhrernCnt);
        user.mPostCnt = o.optInt(HTTP_RESPONSE_POST_COUNT, user.mPostCnt);
    }

    /** The logged-out state: the key and every profile field go, and so does the saved copy. */
    private void clearUser() {
        UserInfo user = getUserInfo();
        user.xlj_uid = 0;
        user.xlj_ukey = null;
        user.mPassword = "";
        user.mAuthCode = "";
        user.mNickName = "";
        user.mEmail = "";
        user.mMobile = "";
        user.mAvatar = "";
        user.mOpenIDQQ = "";
        user.mOpenIDWeibo = "";
        user.mOpenIDWeixin = "";
        user.mFansCnt = 0;
        user.mFuhrernCnt = 0;
        user.mPostCnt = 0;
        // A new Meta object replaces the old one, instead of its fields being reset one by one.
        user.mMeta = new UserInfo.Meta();
        mMetaObject = null;
        user.remove();
    }

    /** The meta's fields by name, as the server keys them (hs, hs_gpa, tf_l, ..., gender, signature). */
    private static JSONObject metaToJson(UserInfo.Meta meta) {
        JSONObject obj = new JSONObject();
        // The JSON keys are Meta's own field names, so each non-static field added to Meta also
        // becomes a request parameter in updateMeta.
        for (Field field : UserInfo.Meta.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    // Primitives are boxed. A null String is left out, because org.json's put with
                    // a null value removes the key, and a field that cannot be read is skipped.
                    obj.put(field.getName(), field.get(meta));
                } catch (Exception e) {
                    // pass through
                }
            }
        }
        return obj;
    }

    private static void readMeta(UserInfo.Meta meta, JSONObject obj) {
        for (Field field : UserInfo.Meta.class.getDeclaredFields()) {
            String name = field.getName();
            // Keys that are absent or JSON null leave the field's current value in place.
            if (Modifier.isStatic(field.getModifiers()) || !obj.has(name) || obj.isNull(name)) {
                continue;
            }
            try {
                Class<?> t = field.getType();
                // Only int, float and String fields are set; fields of any other type are left as
                // they are.
                if (t == int.class) {
                    field.setInt(meta, obj.getInt(name));
                } else if (t == float.class) {
                    field.setFloat(meta, (float) obj.getDouble(name));
                } else if (t == String.class) {
                    field.set(meta, obj.getString(name));
                }
            } catch (Exception e) {
                // pass through
            }
        }
    }

    private void sendBroadcast(String action) {
        // Local broadcast: only receivers registered in this process get it.
        LocalBroadcastManager.getInstance(CokeApplication.getApplication()).sendBroadcast(new Intent(action));
    }

    private void post(URLManager.UserApiNum api, RequestParams params, int tag, Listener listener, Done done) {
        // Every call except the avatar upload sends form data.
        send(api, params, HTTP_CONTENT_TYPE_FORM_DATA, tag, listener, done);
    }

    private void send(URLManager.UserApiNum api, RequestParams params, String contentType,
                      int tag, Listener listener, Done done) {
        // Each request uses a new AsyncHttpClient and carries the cookie header from
        // URLManager.addUserCookie.
        new AsyncHttpClient().post(CokeApplication.getApplication(), URLManager.getAccountApi(api),
                URLManager.addUserCookie(), params, contentType, new Handler(tag, listener, done));
    }

    private void get(URLManager.UserApiNum api, int tag, Listener listener, Done done) {
        // GET requests send no parameters; the session comes from the cookie alone.
        new AsyncHttpClient().get(CokeApplication.getApplication(), URLManager.getAccountApi(api),
                URLManager.addUserCookie(), null, new Handler(tag, listener, done));
    }

    private static void fail(Listener listener, int code, int tag) {
        // A null listener is allowed: the failure is then dropped.
        if (listener != null) {
            listener.onFail(code, tag);
        }
    }

    /** code 0 runs done, then onSuccess; any other code goes to onFail unchanged. */
    private static class Handler extends JsonHttpResponseHandler {
        private final int tag;
        private final Listener listener;
        private final Done done;

        Handler(int tag, Listener listener, Done done) {
            this.tag = tag;
            this.listener = listener;
            this.done = done;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            try {
                // A reply without a code field throws here; it counts as ERROR_CODE_JSON_ERROR,
                // and Done never runs.
                int code = response.getInt(HTTP_RESPONSE_CODE);
                if (code != 0) {
                    fail(listener, code, tag);
                    return;
                }
                if (done != null) {
                    done.run(response);
                }
            } catch (JSONException e) {
                fail(listener, ERROR_CODE_JSON_ERROR, tag);
                return;
            }
            // Reached only after Done finished without throwing, so the listener sees the updated
            // state.
            if (listener != null) {
                listener.onSuccess(tag);
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            super.onSuccess(statusCode, headers, response);
            // A top-level JSON array is not an expected reply, so it is reported as a JSON error.
            fail(listener, ERROR_CODE_JSON_ERROR, tag);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            // Each failure overload maps to ERROR_CODE_REQUEST_ERROR, so the HTTP status and error
            // body do not reach the listener.
            fail(listener, ERROR_CODE_REQUEST_ERROR, tag);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            fail(listener, ERROR_CODE_REQUEST_ERROR, tag);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            fail(listener, ERROR_CODE_REQUEST_ERROR, tag);
        }
    }
}
