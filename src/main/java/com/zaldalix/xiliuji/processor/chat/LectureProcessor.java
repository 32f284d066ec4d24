/*
 * Wraps the lecture chat HTTP API. Each public method builds a URL through URLManager, sends a GET
 * or POST with a new AsyncHttpClient, parses the JSON reply and reports through a one-method
 * listener. Calls return at once, and the listener fires later from the response handler. A reply
 * counts as success when its integer "code" is 0; sendLectureMessage only rejects negative codes.
 * HTTP failures, non-zero codes and JSON errors map to negative result values that differ from
 * method to method, and every method except syncLectures sends the user cookie from
 * URLManager.addUserCookie.
 */
package com.zaldalix.xiliuji.processor.chat;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zaldalix.xiliuji.data.model.chat.ChatUser;
import com.zaldalix.xiliuji.data.model.chat.Lecture;
import com.zaldalix.xiliuji.data.model.chat.LectureMessage;
import com.zaldalix.xiliuji.processor.FileUtil;
import com.zaldalix.xiliuji.processor.URLManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LectureProcessor {

    /**
     * Created eagerly when the class loads; the class has no other fields, so every caller shares
     * one instance that keeps nothing between calls.
     */
    private static LectureProcessor ourInstance = new LectureProcessor();

    /**
     * Receives the parsed lecture page, or a null list together with a failure code or an empty
     * result.
     */
    public interface OnLectureSyncListener {
        public void onLectureSyncFinished(int code, String msg, List<Lecture> lectures);
    }

    public interface OnLectureMessagesListener {
        public void onLectureMessagesFinished(int code, String msg, List<LectureMessage> messages);
    }

    /**
     * self is the local outcome and code is the HTTP status or the server's code: for example 0/0
     * on success, -3 plus the server's code when it is non-zero, -4/-1 when the reply is not JSON,
     * and -1 with the HTTP status on a transport failure.
     */
    public interface OnLectureControlListener {
        public void onLectureControlFinished(int self, int code, String msg);
    }

    public interface OnLectureMemberListener {
        public void onLectureMemberFinished(int code, String msg, List<ChatUser> members);
    }

    /**
     * receiveId and date are filled only on success; failures pass a null id and a date of -1, or
     * -2 when the server returned a negative code, and item is the message that was passed to
     * sendLectureMessage in every case.
     */
    public interface OnSendLectureMessageListener {
        public void onSendLectureMessageFinished(int code, String msg, String receiveId, long date, LectureMessage item);
    }

    public static LectureProcessor getInstance() {
        return ourInstance;
    }

    private LectureProcessor() {
    }

    /**
     * Fetches one page of lectures; index and count go straight into the URL, and unlike every
     * other request here no user cookie is attached.
     */
    public void syncLectures(int index, int count, final OnLectureSyncListener listener) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        String url = URLManager.getLectureListUrl(index, count);

        httpClient.get(url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                if (listener != null){
                    // Any transport or HTTP error reports -1, with the response body, possibly
                    // null, as the message.
                    listener.onLectureSyncFinished(-1, s, null);
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                // A null or empty body, or a null listener, ends here without any callback,
                // although the request was still sent.
                if (s != null && !s.equals("")){
                    if (listener != null){
                        try {
                            JSONObject respObj = new JSONObject(s);
                            // A reply without a code field reads as -1, the same value onFailure
                            // reports, and is handled as a non-zero code.
                            int code = respObj.optInt("code", -1);
                            if (code != 0){
                                listener.onLectureSyncFinished(code, "code not zero!", null);
                            } else{
                                JSONArray list = respObj.optJSONArray("list");
                                // A missing or empty list is still reported as code 0, but with a
                                // null list rather than an empty one.
                                if (list != null && list.length() > 0){
                                    List<Lecture> lectures = new ArrayList<Lecture>();
                                    for (int index = 0; index < list.length(); index++){
                                        JSONObject lecture = list.optJSONObject(index);
                                        // Array entries that are not objects are skipped. Three
                                        // entries with one string among them yield two lectures,
                                        // and if every entry is skipped the listener gets an empty
                                        // list with "success".
                                        if (lecture != null){
                                            Lecture item = new Lecture();
                                            item.id = lecture.optString("id");
                                            item.status = lecture.optInt("status");
                                            item.endTime = lecture.optString("endTime");
                                            // The start time is read from the key "start", while
                                            // the end time uses "endTime".
                                            item.startTime = lecture.optString("start");

                                            // Title, description, logo and moderators live in a
                                            // nested meta object; without it these fields keep
                                            // whatever a new Lecture holds.
                                            JSONObject meta = lecture.optJSONObject("meta");
                                            if (meta != null){
                                                item.title = meta.optString("title");
                                                item.desc = meta.optString("desc");
                                                item.logo = meta.optString("logo");

                                                // Moderators use the keys id, name and avatar,
                                                // unlike the member list, which uses userId,
                                                // userName and userAvatar. An absent or empty array
                                                // leaves item.moderators as a new Lecture has it.
                                                JSONArray moderators = meta.optJSONArray("moderators");
                                                if (moderators != null && moderators.length() > 0){
                                                    item.moderators = new ArrayList<ChatUser>();
                                                    for (int m = 0; m < moderators.length(); m++){
                                                        JSONObject md = moderators.optJSONObject(m);
                                                        if (md != null){
                                                            ChatUser moderator = new ChatUser();
                                                            moderator.userId = md.optString("id");
                                                            moderator.userName = md.optString("name");
                                                            moderator.userAvatar = md.optString("avatar");
                                                            item.moderators.add(moderator);
                                                        }
                                                    }
                                                }
                                            }

                                            lectures.add(item);
                                        }
                                    }

                                    // The list passed here holds only the entries that were
                                    // objects, in array order.
                                    listener.onLectureSyncFinished(0, "success", lectures);

                                } else{

                                    listener.onLectureSyncFinished(0, "onSuccess end", null);

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Parse errors report -3 here, while getLectureMessages uses -2 and
                            // getLectureMembers -4 for the same case.
                            listener.onLectureSyncFinished(-3, e.toString(), null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Loads chat messages of one lecture with the user cookie; messageId, num and uids are passed
     * to URLManager unchanged, so their meaning is decided by that URL builder.
     */
    public void getLectureMessages(Context context, String lectureId, String messageId, int num,
                                   String uids, final OnLectureMessagesListener listener) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        String url = URLManager.getLectureMessagesUrl(lectureId, messageId, num, uids);

        httpClient.get(context, url, URLManager.addUserCookie(), null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                if (listener != null){
                    listener.onLectureMessagesFinished(-1, s, null);
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                if (s != null && !s.equals("")){
                    if (listener != null){
                        try {
                            JSONObject respObj = new JSONObject(s);
                            int code = respObj.optInt("code", -1);
                            if (code != 0){
                                // A non-zero server code is passed through as the listener's code
                                // with a null list.
                                listener.onLectureMessagesFinished(code, "code not zero!", null);
                            } else{
                                JSONArray list = respObj.optJSONArray("list");
                                if (list != null && list.length() > 0){
                                    List<LectureMessage> messages = new ArrayList<LectureMessage>();
                                    for (int index = 0; index < list.length(); index++){
                                        JSONObject item = list.optJSONObject(index);
                                        if (item != null){
                                            LectureMessage message = new LectureMessage();
                                            message.id = item.optString("id");
                                            message.uid = item.optString("uid");
                                            message.lectureId = item.optString("lectureId");
                                            message.status = item.optInt("status");
                                            message.name = item.optString("name");
                                            message.avatar = item.optString("avatar");
                                            // The message time is read from the key "occur" as a
                                            // long, 0 when absent.
                                            message.date = item.optLong("occur");

                                            // Without a content object the type, text, size and
                                            // token stay unset, but the message is still added to
                                            // the list.
                                            if (item.optJSONObject("content") != null){
                                                message.contentType = item.optJSONObject("content").optInt("type");

                                                // The data text is HTML-unescaped. If that throws
                                                // any exception, the raw data string is kept, since
                                                // that exception would not be caught by the
                                                // JSONException handler below.
                                                try {
                                                    message.content = FileUtil.unescapeHtmlString(
                                                            item.optJSONObject("content").optString("data"));
                                                } catch (Exception e) {
                                                    message.content = item.optJSONObject("content").optString("data");
                                                }

                                                // Size defaults to 0 and the type to 0 when the
                                                // fields are absent.
                                                message.size = item.optJSONObject("content").optInt("size", 0);
                                                message.token = item.optJSONObject("content").optString("token");
                                            }

                                            messages.add(message);
                                        }
                                    }

                                    listener.onLectureMessagesFinished(0, "success", messages);

                                } else{

                                    // An absent or empty list gives code 0 with a null list, like
                                    // syncLectures.
                                    listener.onLectureMessagesFinished(0, "onSuccess end", null);

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A JSON error reports -2 with the exception text.
                            listener.onLectureMessagesFinished(-2, e.toString(), null);
                        }
                    }
                }
            }
        });
    }

    /**
     * POSTs the lecture id to the exit URL with the user cookie and reports through the self/code
     * pair.
     */
    public void exitLecture(Context context, String lectureId, final OnLectureControlListener listener) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        String url = URLManager.getLectureExitUrl();
        RequestParams params = new RequestParams();
        params.put("lectureId", lectureId);

        httpClient.post(context, url, URLManager.addUserCookie(), params, null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                if (listener != null){
                    // The HTTP status from the failed response is passed as code, alongside self =
                    // -1 and the body as the message.
                    listener.onLectureControlFinished(-1, i, s);
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                // An empty body gives no callback in this method, while freeUser reports -2 and
                // freezeUser and joinLecture report -1 for it.
                if (s != null && !s.equals("")){
                    if (listener != null){
                        try {
                            JSONObject respObj = new JSONObject(s);
                            int code = respObj.optInt("code", -1);
                            // Any non-zero server code, including -1 when the field is missing,
                            // becomes self = -3 with that code.
                            if (code != 0){
                                listener.onLectureControlFinished(-3, code, "code not zero!");
                            } else{
                                listener.onLectureControlFinished(0, code, "success");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onLectureControlFinished(-4, -1, e.toString());
                        }
                    }
                }
            }
        });
    }

    /**
     * POSTs the lecture id and the target user id to the free-user URL with the user cookie;
     * freezeUser sends the same two fields to its own URL.
     */
    public void freeUser(Context context, String lectureId, String uid, final OnLectureControlListener listener) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        String url = URLManager.getLectureFreeUserUrl();
        RequestParams params = new RequestParams();
        params.put("lectureId", lectureId);
        params.put("userId", uid);

        httpClient.post(context, url, URLManager.addUserCookie(), params, null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                if (listener != null){
                    listener.onLectureControlFinished(-1, i, s);
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                if (s != null && !s.equals("")){
                    if (listener != null){
                        try {
                            JSONObject respObj = new JSONObject(s);
                            int code = respObj.optInt("code", -1);
                            if (code != 0){
                                listener.onLectureControlFinished(-3, code, "code not zero!");
                            } else{
                                listener.onLectureControlFinished(0, code, "success");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onLectureControlFinished(-4, -1, e.toString());
                        }
                    }
                } else{
                    if (listener != null){
                        // An empty or null body reports self = -2 with the HTTP status; no other
                        // control method uses -2.
                        listener.onLectureControlFinished(-2, i, s);
                    }
                }
            }
        });
    }

    /**
     * Same request as freeUser, posted to the freeze URL; the two differ only in what an empty
     * body reports.
     */
    public void freezeUser(Context context, String lectureId, String uid, final OnLectureControlListener listener) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        String url = URLManager.getLectureFreezeUserUrl();
        RequestParams params = new RequestParams();
        params.put("lectureId", lectureId);
        params.put("userId", uid);

        httpClient.post(context, url, URLManager.addUserCookie(), params, null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                if (listener != null){
                    listener.onLectureControlFinished(-1, i, s);
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                if (s != null && !s.equals("")){
                    if (listener != null){
                        try {
                            JSONObject respObj = new JSONObject(s);
                            int code = respObj.optInt("code", -1);
                            if (code != 0){
                                listener.onLectureControlFinished(-3, code, "code not zero!");
                            } else{
                                listener.onLectureControlFinished(0, code, "success");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onLectureControlFinished(-4, -1, e.toString());
                        }
                    }
                } else{
                    if (listener != null){
                        // An empty body reports self = -1 with the HTTP status, the same values
                        // onFailure passes.
                        listener.onLectureControlFinished(-1, i, s);
                    }
                }
            }
        });
    }

    /**
     * POSTs only the lecture id to the join URL; results follow the same self/code scheme as
     * exitLecture, with -1 also for an empty body.
     */
    public void joinLecture(Context context, String lectureId, final OnLectureControlListener listener) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        String url = URLManager.getJoinLectureUrl();
        RequestParams params = new RequestParams();
        params.put("lectureId", lectureId);

        httpClient.post(context, url, URLManager.addUserCookie(), params, null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                if (listener != null){
                    listener.onLectureControlFinished(-1, i, s);
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                if (s != null && !s.equals("")){
                    if (listener != null){
                        try {
                            JSONObject respObj = new JSONObject(s);
                            int code = respObj.optInt("code", -1);
                            if (code != 0){
                                listener.onLectureControlFinished(-3, code, "code not zero!");
                            } else{
                                listener.onLectureControlFinished(0, code, "success");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onLectureControlFinished(-4, -1, e.toString());
                        }
                    }
                } else{
                    if (listener != null){
                        listener.onLectureControlFinished(-1, i, s);
                    }
                }
            }
        });
    }

    /**
     * Lists the members of one lecture with the user cookie; each member also carries an integer
     * status, 0 when absent.
     */
    public void getLectureMembers(Context context, String lectureId, final OnLectureMemberListener listener) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        String url = URLManager.getLectureMembersUrl(lectureId);

        httpClient.get(context, url, URLManager.addUserCookie(), null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                if (listener != null){
                    listener.onLectureMemberFinished(-1, s, null);
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                if (s != null && !s.equals("")){
                    if (listener != null){
                        try {
                            JSONObject respObj = new JSONObject(s);
                            int code = respObj.optInt("code", -1);
                            if (code != 0){
                                listener.onLectureMemberFinished(code, "code not zero!", null);
                            } else{
                                JSONArray list = respObj.optJSONArray("list");
                                // An empty or missing list yields code 0 with a null list; entries
                                // that are not objects are skipped.
                                if (list != null && list.length() > 0){
                                    List<ChatUser> users = new ArrayList<ChatUser>();
                                    for (int index = 0; index < list.length(); index++){
                                        JSONObject item = list.optJSONObject(index);
                                        if (item != null){
                                            ChatUser user = new ChatUser();
                                            user.userId = item.optString("userId");
                                            user.userName = item.optString("userName");
                                            user.userAvatar = item.optString("userAvatar");
                                            user.status = item.optInt("status");
                                            users.add(user);
                                        }
                                    }
                                    listener.onLectureMemberFinished(0, "success", users);
                                } else{
                                    listener.onLectureMemberFinished(0, "onSuccess end", null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // JSON errors report -4 here.
                            listener.onLectureMemberFinished(-4, e.toString(), null);
                        }
                    }
                }
            }
        });
    }

    /**
     * POSTs one message id to the removal URL; the reply is handled like exitLecture's, and an
     * empty body gives no callback.
     */
    public void removeLectureMessage(Context context, String messageId, final OnLectureControlListener listener) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        String url = URLManager.removeLectureMessageUrl();
        RequestParams params = new RequestParams();
        params.put("messageId", messageId);

        httpClient.post(context, url, URLManager.addUserCookie(), params, null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                if (listener != null){
                    listener.onLectureControlFinished(-1, i, s);
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                if (s != null && !s.equals("")){
                    if (listener != null){
                        try {
                            JSONObject respObj = new JSONObject(s);
                            int code = respObj.optInt("code", -1);
                            if (code != 0){
                                listener.onLectureControlFinished(-3, code, "code not zero!");
                            } else{
                                listener.onLectureControlFinished(0, code, "success");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onLectureControlFinished(-4, -1, e.toString());
                        }
                    }
                }
            }
        });
    }

    /**
     * Same single field and reply handling as removeLectureMessage, posted to the report URL
     * instead.
     */
    public void reportLectureMessage(Context context, String messageId, final OnLectureControlListener listener) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        String url = URLManager.reportLectureMessageUrl();
        RequestParams params = new RequestParams();
        params.put("messageId", messageId);

        httpClient.post(context, url, URLManager.addUserCookie(), params, null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                if (listener != null){
                    listener.onLectureControlFinished(-1, i, s);
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                if (s != null && !s.equals("")){
                    if (listener != null){
                        try {
                            JSONObject respObj = new JSONObject(s);
                            int code = respObj.optInt("code", -1);
                            if (code != 0){
                                listener.onLectureControlFinished(-3, code, "code not zero!");
                            } else{
                                listener.onLectureControlFinished(0, code, "success");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onLectureControlFinished(-4, -1, e.toString());
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends a message to the lecture with the given id; the message object passed in is handed
     * back in every callback, success or failure.
     */
    public void sendLectureMessage(Context context, String id, final LectureMessage message,
                                   final OnSendLectureMessageListener listener) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        String url = URLManager.sendLectureMessageUrl();
        RequestParams params = new RequestParams();
        try {
            // content type 1 sends text, types 2 and 3 upload the file at the given path
            String content = "";
            String path = "";
            int contentType = message.contentType;
            if (contentType == 1){
                content = message.content;
            } else if (contentType == 2 || contentType == 3){
                path = message.content;
            }

            params.put("lectureId", id);
            // Any content type other than 1, 2 or 3 sends neither content nor media, only the
            // lecture id, contentType, size and token.
            if (contentType == 1){
                params.put("content", content);
            } else if (contentType == 2 || contentType == 3){
                File sendFile = new File(path);
                // RequestParams.put with a File throws FileNotFoundException when the file does
                // not exist, which jumps to the catch below before any request is made.
                params.put("media", sendFile);
            }

            params.put("contentType", contentType);
            params.put("size", message.size);
            params.put("token", message.token);

            httpClient.post(context, url, URLManager.addUserCookie(), params, null, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                    if (listener != null){
                        // A transport failure reports -2, a null receive id and a date of -1.
                        listener.onSendLectureMessageFinished(-2, s, null, -1, message);
                    }
                }

                @Override
                public void onSuccess(int i, Header[] headers, String s) {
                    if (s != null && !s.equals("")){
                        if (listener != null){
                            try {
                                JSONObject respObj = new JSONObject(s);
                                int code = respObj.optInt("code", -1);
                                // Only negative codes count as failure here, so 0 or any positive
                                // code is treated as sent. A missing code reads as -1 and fails,
                                // with the server's msg field as the text.
                                if (code < 0){
                                    String errStr = respObj.optString("msg");
                                    listener.onSendLectureMessageFinished(-2, errStr, null, -2, message);
                                } else{
                                    // The server's id and date are reported as receiveId and date;
                                    // a missing date reads as 0.
                                    String receiveId = respObj.optString("id");
                                    long date = respObj.optLong("date");
                                    listener.onSendLectureMessageFinished(0, "success", receiveId, date, message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // An unparsable reply reports -3 with the exception text and a
                                // date of -1.
                                listener.onSendLectureMessageFinished(-3, e.toString(), null, -1, message);
                            }
                        }
                    } else{
                        if (listener != null){
                            // An empty or null body reports -4 and a date of -1.
                            listener.onSendLectureMessageFinished(-4, s, null, -1, message);
                        }
                    }
                }
            });
        } catch (FileNotFoundException e) {
            if (listener != null){
                // A missing media file is reported synchronously, on the calling thread, with -2
                // and a date of -1; no request is sent.
                listener.onSendLectureMessageFinished(-2, e.toString(), null, -1, message);
            }
        }
    }
}
