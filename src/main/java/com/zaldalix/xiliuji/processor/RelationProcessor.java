/*
 * Wraps the user-relationship HTTP endpoints: listing fans or followed users, searching users,
 * fetching a short profile, and the follow, unfollow, report and blacklist actions. Each public
 * method picks an endpoint through URLManager, builds RequestParams and sends an asynchronous
 * request with a new AsyncHttpClient and the headers from URLManager.addUserCookie(). Its
 * JsonHttpResponseHandler reads the integer "code" field and treats 0 as success. List responses
 * become LinkedUser objects through getResponseUsers. Results go only to the caller's listener,
 * which also gets the relation or action type back so one listener can serve several requests.
 */
package com.zaldalix.xiliuji.processor;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zaldalix.xiliuji.data.model.timeline.LinkedUser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelationProcessor {

    /**
     * Picks the endpoint in getRelationUsers and is handed back to RelationUserListener, so the
     * caller can tell which list arrived.
     */
    public enum RelationUserType {
        RELATION_USER_TYPE_FANS,
        RELATION_USER_TYPE_FAHRERN
    }

    /**
     * Picks the endpoint in action(). ACTION_TYPE_FOLLOW is the starting value there, and each
     * other constant has its own branch.
     */
    public enum ActionType {
        ACTION_TYPE_FOLLOW,
        ACTION_TYPE_UNFOLLOW,
        ACTION_TYPE_REPORT,
        ACTION_TYPE_ADD_TO_BLACKLIST,
        ACTION_TYPE_REMOVE_FROM_BLACKLIST
    }

    /**
     * Suggested paging values. The methods take start and limit as arguments and never fill these
     * in themselves.
     */
    public static final int DEFAULT_LIMIT = 20;
    public static final int DEFAULT_START = 0;

    private static final String PARAM_USERID = "userId";
    private static final String PARAM_KEYWORD = "keyword";
    private static final String PARAM_TYPE = "type";
    private static final String PARAM_LIMIT = "limit";
    private static final String PARAM_START = "start";

    /**
     * Internal is initialised by the JVM on the first call here, so the single instance is created
     * lazily and only once.
     */
    public static RelationProcessor getInstance() {
        return RelationProcessor.Internal.instance;
    }

    /**
     * In every listener of this class, success passes code 0. Failure passes the server's non-zero
     * code, -99999 when the response body could not be parsed, or -99998 when the request itself
     * failed. msg is always "".
     */
    public interface SearchListener {
        public void onSearchSuccess(int code, List<LinkedUser> users);
        public void onSearchFailed(int code, String msg);

    }

    /**
     * Receives the single LinkedUser built by getMiniProfile. It includes follower counts and
     * block state, which getResponseUsers does not fill.
     */
    public interface ProfileListener {
        public void onGetProfileSuccess(int code, LinkedUser user);
        public void onGetProfileFailed(int code, String msg);
    }

    public interface RelationUserListener {
        public void onGetRelationUserSuccess(int code, List<LinkedUser> users,
                                             RelationUserType relationUserType);
        public void onGetRelationUserFailed(int code, String msg,
                                             RelationUserType relationUserType);
    }

    /**
     * onActionSuccess carries no data. Success only means the server answered with code 0.
     */
    public interface ActionListener {
        public void onActionSuccess(int code, ActionType actionType);
        public void onActionFailed(int code, String msg, ActionType actionType);

    }

    private static class Internal {
        public static RelationProcessor instance = new RelationProcessor();
    }

    /**
     * Builds one LinkedUser from each element of the server's "list" array, reading userId,
     * userAvatar, userName, isFollow and signature. getString and getBoolean throw JSONException
     * when a key is missing or has the wrong type. One bad element therefore fails the whole call,
     * and the callers report -99999 instead of a partial list. An empty array gives an empty list.
     */
    private List<LinkedUser> getResponseUsers(JSONArray array) throws JSONException {
        List<LinkedUser> result = new ArrayList<LinkedUser>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject jobj = (JSONObject)array.get(i);
            LinkedUser user = new LinkedUser();
            user.userId = jobj.getString("userId");
            user.avatar = jobj.getString("userAvatar");
            user.name = jobj.getString("userName");
            user.hasFollowed = jobj.getBoolean("isFollow");
            user.description = jobj.getString("signature");
            result.add(user);
        }
        return result;
    }

    /**
     * 获取用户的粉丝列表，或者获取用户关注的用户列表
     *
     * @param context
     * @param targetUser 目标user对象的Id，为null或空时不传该参数
     * @param type 获取粉丝用户列表（RELATION_USER_TYPE_FANS）或关注的用户列表（RELATION_USER_TYPE_FAHRERN）
     * @param start 开始获取的位置，默认为0
     * @param limit 每页长度，默认为20
     * @param listener 获取结果的回调
     */
    public void getRelationUsers(Context context, String targetUser,
                                 final RelationUserType type, int start,
                                 int limit, final RelationUserListener listener) {
        // The fans endpoint is the default. Only RELATION_USER_TYPE_FAHRERN switches to
        // API_NUM_FUHRERN, so a null type also requests fans.
        String apiUrl = URLManager.getUserApi(URLManager.UserApiNum.API_NUM_FANS);
        if (type == RelationUserType.RELATION_USER_TYPE_FAHRERN) {
            apiUrl = URLManager.getUserApi(URLManager.UserApiNum.API_NUM_FUHRERN);
        }

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // A null or empty id leaves the userId parameter out entirely instead of sending it empty.
        if (targetUser != null && targetUser.length() > 0) {
            params.add(PARAM_USERID, targetUser);
        }
        // start and limit are sent as decimal strings exactly as passed. For example, start 20 and
        // limit 20 send start=20 and limit=20.
        params.add(PARAM_LIMIT, "" + limit);
        params.add(PARAM_START, "" + start);

        client.get(context, apiUrl, URLManager.addUserCookie(), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            // getInt throws when "code" is missing or not a number. That lands in
                            // the catch below and reports -99999.
                            int errCode = response.getInt("code");
                            if (errCode != 0) {
                                listener.onGetRelationUserFailed(errCode, "", type);
                            } else {
                                // "list" is read only when the code is 0. A missing list or a
                                // malformed element also throws into the catch.
                                JSONArray array = response.getJSONArray("list");
                                List<LinkedUser> users = getResponseUsers(array);
                                listener.onGetRelationUserSuccess(errCode, users, type);
                            }
                        } catch (JSONException e) {
                            listener.onGetRelationUserFailed(-99999, "", type);
                        }
                    }

                    // Each onFailure overload handles a different error body: a JSON object, a
                    // JSON array or plain text. All of them report -99998 with the same type.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        listener.onGetRelationUserFailed(-99998, "", type);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        listener.onGetRelationUserFailed(-99998, "", type);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        listener.onGetRelationUserFailed(-99998, "", type);
                    }
                });
    }

    /**
     * 点击关注，或者点击取消关注，或者举报某个用户，或者屏蔽某个用户，或者取消屏蔽某个用户
     *
     * @param context
     * @param targetUserId 目标用户Id
     * @param type 操作类型
     * @param listener 获取结果后的回调
     */
    public void action(Context context, String targetUserId,
                       final ActionType type, final ActionListener listener) {
        // FOLLOW is the starting value and is kept when type is ACTION_TYPE_FOLLOW or null.
        URLManager.UserApiNum apiNum = URLManager.UserApiNum.API_NUM_FOLLOW;
        if (type == ActionType.ACTION_TYPE_ADD_TO_BLACKLIST) {
            apiNum = URLManager.UserApiNum.API_NUM_PUSH_TO_BL;

        } else if (type == ActionType.ACTION_TYPE_REMOVE_FROM_BLACKLIST) {
            apiNum = URLManager.UserApiNum.API_NUM_POP_FROM_BL;

        } else if (type == ActionType.ACTION_TYPE_REPORT) {
            apiNum = URLManager.UserApiNum.API_NUM_REPORT;

        } else if (type == ActionType.ACTION_TYPE_UNFOLLOW) {
            apiNum = URLManager.UserApiNum.API_NUM_UNFOLLOW;
        }

        String apiUrl = URLManager.getUserApi(apiNum);
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // The target id is always added, unlike the optional userId in the list and profile
        // requests.
        params.add(PARAM_USERID, targetUserId);

        // This is a POST with a form-urlencoded content type. The other three methods use GET.
        client.post(context, apiUrl, URLManager.addUserCookie(), params,
                "application/x-www-form-urlencoded",
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            // Only "code" decides the outcome; the rest of the body is ignored.
                            int errCode = response.getInt("code");
                            if (errCode == 0) {
                                listener.onActionSuccess(errCode, type);
                            } else {
                                listener.onActionFailed(errCode, "", type);
                            }
                        } catch (JSONException e) {
                            listener.onActionFailed(-99999, "", type);
                        }
                    }

                    // HTTP or network failures are reported as -99998 with the action type.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        listener.onActionFailed(-99998, "", type);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        listener.onActionFailed(-99998, "", type);
                    }
                });
    }

    /**
     * 搜索查找用户
     *
     * @param context
     * @param keyword 搜索用户的关键字
     * @param start 开始获取的位置，默认为0
     * @param limit 每页长度，默认为20
     * @param listener 获取结果的回调
     */
    public void searchUser(Context context, String keyword, int start,
                           int limit, final SearchListener listener) {
        String apiUrl = URLManager.getUserApi(URLManager.UserApiNum.API_NUM_SEARCH);

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // keyword is added as given, with no null or empty check here.
        params.add(PARAM_KEYWORD, keyword);
        params.add(PARAM_LIMIT, "" + limit);
        params.add(PARAM_START, "" + start);

        client.get(context, apiUrl, URLManager.addUserCookie(), params,
                new JsonHttpResponseHandler() {
                    // Any failure path reports -99998 to the search listener.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        listener.onSearchFailed(-99998, "");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        listener.onSearchFailed(-99998, "");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        listener.onSearchFailed(-99998, "");
                    }

                    // Parsing matches getRelationUsers. Code 0 leads to reading "list" through
                    // getResponseUsers, and any JSONException becomes -99999.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            int errCode = response.getInt("code");
                            if (errCode != 0) {
                                listener.onSearchFailed(errCode, "");
                            } else {
                                JSONArray array = response.getJSONArray("list");
                                List<LinkedUser> users = getResponseUsers(array);
                                listener.onSearchSuccess(errCode, users);
                            }
                        } catch (JSONException e) {
                            listener.onSearchFailed(-99999, "");
                        }
                    }
                });
    }

    /**
     * 获取一个用户的详细信息
     *
     * @param context
     * @param targetUserId 目标用户Id，为null时不传该参数
     * @param type 仅在为1或2时作为参数传递
     * @param listener 获取结果的回调
     */
    public void getMiniProfile(Context context, String targetUserId, int type,
                               final ProfileListener listener) {
        String apiUrl = URLManager.getUserApi(
                URLManager.UserApiNum.API_NUM_MINI_PROFILE);
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // Only a null id leaves the parameter out; an empty string is still sent. getRelationUsers
        // also drops empty ids.
        if (targetUserId != null) {
            params.add(PARAM_USERID, targetUserId);
        }
        // type is forwarded only when it is 1 or 2. For example, 0 or 3 sends no type parameter.
        if (type == 2 || type == 1) {
            params.add(PARAM_TYPE, "" + type);
        }

        client.get(context, apiUrl, URLManager.addUserCookie(), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            int errCode = response.getInt("code");
                            // Profile fields are read from the top level of the response, not from
                            // a list. cntFans comes from followedCnt and cntFuhrern from
                            // followCnt.
                            if (errCode == 0) {
                                LinkedUser user = new LinkedUser();
                                user.description = response.getString("signature");
                                user.avatar = response.getString("userAvatar");
                                user.name = response.getString("userName");
                                user.cntFans = response.getInt("followedCnt");
                                user.cntFuhrern = response.getInt("followCnt");
                                user.userId = response.getString("userId");
                                user.hasFollowed = response.getBoolean("isFollow");
                                // Each getter throws when its key is absent, so a profile without
                                // isBlocked reports -99999 even when the code is 0.
                                user.hasBlocked = response.getBoolean("isBlocked");

                                listener.onGetProfileSuccess(errCode, user);
                            } else {
                                listener.onGetProfileFailed(errCode, "");
                            }
                        } catch (JSONException e) {
                            listener.onGetProfileFailed(-99999, "");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        listener.onGetProfileFailed(-99998, "");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        listener.onGetProfileFailed(-99998, "");
                    }
                });

    }
}
