/*
 * Wraps the timeline server API: posting, liking, commenting, forwarding, deleting and reporting
 * posts, following topics, and loading timelines, comments, topic data and a banner. Each public
 * request method builds its URL through URLManager, creates a fresh AsyncHttpClient, attaches the
 * user cookie headers on most calls, and returns at once. The result comes back later through one
 * of the nested listener interfaces. Every response handler follows the same pattern: reject an
 * empty body, parse the JSON, check the integer "code" field, then either map it to a local status
 * code or copy fields into model objects such as TimeLineMessage, TimeLineComment or TopicEntity.
 * The class keeps no mutable state of its own, so calls are independent and may be issued in any
 * order.
 */
package com.zaldalix.xiliuji.processor.timeline;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zaldalix.xiliuji.data.model.timeline.TimeLineComment;
import com.zaldalix.xiliuji.data.model.timeline.TimeLineMessage;
import com.zaldalix.xiliuji.data.model.timeline.TopicEntity;
import com.zaldalix.xiliuji.processor.FileUtil;
import com.zaldalix.xiliuji.processor.URLManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton with a private constructor; callers reach it only through getInstance(). None of the
 * methods keep per-call data in fields, so one shared instance can serve overlapping requests.
 */
public class TimeLineProcessor {

    /**
     * Created eagerly when the class loads, so getInstance() never returns null and needs no
     * locking.
     */
    private static TimeLineProcessor ourInstance = new TimeLineProcessor();

    /**
     * Action codes passed back as the third argument of
     * OnSendTimeLineListener.onSendTimeLineFinish, so a single listener can tell which request
     * finished. The values 6 to 9 also select the branch taken inside processTimeLineActions, and
     * 10 and 11 tag the follow and banner callbacks.
     */
    public static final int ACTION_SEND_TIMELINE = 1;
    public static final int ACTION_SEND_COMMENTS = 2;
    public static final int ACTION_SEND_FORWARD = 3;
    public static final int ACTION_SEND_LIKE = 4;
    public static final int ACTION_CANCEL_LIKE = 5;
    public static final int ACTION_DELETE_TIMELINE = 6;
    public static final int ACTION_REPORT_TIMELINE = 7;
    public static final int ACTION_DELETE_COMMENT = 8;
    public static final int ACTION_REPORT_COMMENT = 9;
    public static final int ACTION_FOLLOW_OR_NOT_TOPIC = 10;
    public static final int ACTION_LOAD_BANNER_DATA = 11;

    /**
     * Values meant for the "type" query parameter of getTopicSummary, which sends the int as a
     * decimal string; 0 pairs with a topic name and 1 with a topic id in the targetName argument.
     */
    public static final int TOPIC_REQUEST_TYPE_NAME = 0;
    public static final int TOPIC_REQUEST_TYPE_ID = 1;

    public static TimeLineProcessor getInstance() {
        return ourInstance;
    }

    private TimeLineProcessor() {
    }

    /**
     * Fetches one topic's header data with a plain GET that carries no cookie headers. Reports
     * through the listener with 0 and a filled TopicEntity on success, the server's own code with
     * null when that code is non-zero, -99999 when parsing fails, and -99998 on transport failure.
     */
    public void getTopicSummary(Context context, String targetName, int type,
                                final OnLoadTopicSummaryListener listener) {
        String url = URLManager.getApiTopicSummary();
        AsyncHttpClient httpClient = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.add("name", targetName);
        // RequestParams.add takes strings, so the int is concatenated into text; for example
        // TOPIC_REQUEST_TYPE_ID goes on the wire as "1".
        params.add("type", ""+type);
        httpClient.get(url, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    // getInt, unlike optInt, throws when "code" is missing or not numeric. That
                    // exception lands in the catch below and becomes -99999, rather than
                    // defaulting to some value.
                    int code = jsonObject.getInt("code");
                    if (code != 0) {
                        listener.onLoadTopicSummaryFinish(code, null);
                        return;
                    }
                    // Every field here is read with the throwing getters, so a response missing
                    // any one of id, name, followedCnt, postCnt, desc or logo yields no entity at
                    // all, only the -99999 callback.
                    TopicEntity entity = new TopicEntity();
                    // The server sends id as a number while TopicEntity stores it as text; an id
                    // of 42 becomes "42".
                    entity.id = ""+jsonObject.getInt("id");
                    entity.title = jsonObject.getString("name");
                    entity.cntFollowed = jsonObject.getInt("followedCnt");
                    entity.cntPosts = jsonObject.getInt("postCnt");
                    entity.description = jsonObject.getString("desc");
                    entity.logo = jsonObject.getString("logo");
                    listener.onLoadTopicSummaryFinish(0, entity);
                } catch (Exception ex) {
                    // This catches any Exception, not just JSONException, so an exception thrown
                    // by the listener inside the success path also ends up here. It then triggers
                    // a second callback with -99999.
                    listener.onLoadTopicSummaryFinish(-99999, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                listener.onLoadTopicSummaryFinish(-99998, null);
            }

        });

    }

    /**
     * Posts a new timeline entry as a multipart body holding the text, any image files and a type
     * flag. Reports 0 with the new post id on success, and -100, -2 or -3 on failure, always
     * tagged ACTION_SEND_TIMELINE.
     */
    public void sendTimeline(Context context, String message, final List<String> images, final OnSendTimeLineListener lineListener) {
        final String url = URLManager.sendTimeLineUrl();
        AsyncHttpClient httpClient = new AsyncHttpClient();
        MultipartEntity param = new MultipartEntity();
        try {
            // The text is encoded explicitly as UTF-8 so non-ASCII message content survives the
            // multipart encoding. If the charset call throws, the stack trace is printed and the
            // request is still sent without the text part.
            param.addPart("text", new StringBody(message, Charset.forName("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The type flag is 1 for text only and becomes 2 once at least one image path is supplied.
        // A null list and an empty list both keep type 1.
        int type = 1;
        if (images != null && images.size() > 0) {
            type = 2;
            // Each image becomes its own part named by its index. With two paths the body holds
            // parts "image0" and "image1" and the type part is "2".
            for (int i=0; i<images.size(); i++) {
                String strPath = images.get(i);
                File file = new File(strPath);
                // The path is wrapped as a File without checking that it exists here; the file is
                // read only when the entity is written during the upload.
                param.addPart("image" + i, new FileBody(file));
            }
        }

        try {
            // Added after the image parts, so the type field follows the files in the multipart
            // body.
            param.addPart("type", new StringBody(String.valueOf(type), Charset.forName("utf-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        // This overload sends the cookie headers from URLManager.addUserCookie() and the prepared
        // entity. The null content type lets the multipart entity supply its own boundary header.
        httpClient.post(context, url, URLManager.addUserCookie(), param, null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // An empty or null body counts as failure with -100, and the raw body is passed as
                // the message. When the listener is null the guard simply returns, which keeps
                // every later line free of null checks on lineListener.
                if (responseString == null || responseString.equals("") || lineListener == null) {
                    if (lineListener != null) {
                        lineListener.onSendTimeLineFinish(-100, responseString, ACTION_SEND_TIMELINE);
                    }
                    return;
                }
                try {
                    JSONObject object = new JSONObject(responseString);
                    // optInt with a default of -1 means a body lacking "code" falls into the
                    // generic code < 0 failure branch below, not the success branch.
                    int code = object.optInt("code", -1);
                    // These two server codes are checked before the general negative test, so they
                    // surface as -100 with the fixed permission message rather than -2.
                    if (code == -10001 || code == -10009) {
                        lineListener.onSendTimeLineFinish(-100, "没有发表权限", ACTION_SEND_TIMELINE);
                        return;
                    }
                    // Any other negative code is collapsed to -2 with a generic send-failed text;
                    // the server's exact code is not passed on.
                    if (code < 0) {
                        lineListener.onSendTimeLineFinish(-2, "发送失败", ACTION_SEND_TIMELINE);
                        return;
                    }
                    // A code of zero or above counts as success. The server "id" goes to the
                    // listener in the message slot, and becomes an empty string if the field is
                    // absent.
                    String id = object.optString("id");
                    lineListener.onSendTimeLineFinish(0, id, ACTION_SEND_TIMELINE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not valid JSON reports -3, with the exception text as the
                    // message.
                    lineListener.onSendTimeLineFinish(-3, e.toString(), ACTION_SEND_TIMELINE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Transport or HTTP-level failure reports -100 with whatever body the server
                // returned, which may be null.
                if (lineListener != null) {
                    lineListener.onSendTimeLineFinish(-100, responseString, ACTION_SEND_TIMELINE);
                }
            }
        });

    }

    /**
     * Likes one post by its id, posting a form field with cookie headers. The handler matches
     * sendTimeline's except for the extra -10000 check, and results are tagged ACTION_SEND_LIKE.
     */
    public void sendTimeLineLike(Context context, String postId, final OnSendTimeLineListener lineListener) {
        final String url = URLManager.sendLikeTimeLineUrl();
        AsyncHttpClient httpClient = new AsyncHttpClient();
        RequestParams param = new RequestParams();
        param.put("postId", postId);
        httpClient.post(context, url, URLManager.addUserCookie(), param, null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (responseString == null || responseString.equals("") || lineListener == null) {
                    if (lineListener != null) {
                        lineListener.onSendTimeLineFinish(-100, responseString, ACTION_SEND_LIKE);
                    }
                    return;
                }
                try {
                    JSONObject object = new JSONObject(responseString);
                    int code = object.optInt("code", -1);
                    // This server code is passed through unchanged as -10000 together with a fixed
                    // message, so callers can tell it apart from the generic -2 failure.
                    if (code == -10000) {
                        lineListener.onSendTimeLineFinish(-10000, "已赞过", ACTION_SEND_LIKE);
                        return;
                    }
                    if (code == -10001 || code == -10009) {
                        lineListener.onSendTimeLineFinish(-100, "没有发表权限", ACTION_SEND_LIKE);
                        return;
                    }
                    if (code < 0) {
                        lineListener.onSendTimeLineFinish(-2, "发送失败", ACTION_SEND_LIKE);
                        return;
                    }
                    String id = object.optString("id");
                    lineListener.onSendTimeLineFinish(0, id, ACTION_SEND_LIKE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    lineListener.onSendTimeLineFinish(-3, e.toString(), ACTION_SEND_LIKE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (lineListener != null) {
                    lineListener.onSendTimeLineFinish(-100, responseString, ACTION_SEND_LIKE);
                }
            }
        });
    }

    /**
     * Removes a like with the same form field and the same response mapping as sendTimeLineLike,
     * including the -10000 branch, but every callback is tagged ACTION_CANCEL_LIKE.
     */
    public void cancelTimeLineLike(Context context, String postId, final OnSendTimeLineListener lineListener) {
        final String url = URLManager.cancelLikeTimeLineUrl();
        AsyncHttpClient httpClient = new AsyncHttpClient();
        RequestParams param = new RequestParams();
        param.put("postId", postId);
        httpClient.post(context, url, URLManager.addUserCookie(), param, null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (responseString == null || responseString.equals("") || lineListener == null) {
                    if (lineListener != null) {
                        lineListener.onSendTimeLineFinish(-100, responseString, ACTION_CANCEL_LIKE);
                    }
                    return;
                }
                try {
                    JSONObject object = new JSONObject(responseString);
                    int code = object.optInt("code", -1);
                    if (code == -10000) {
                        lineListener.onSendTimeLineFinish(-10000, "已赞过", ACTION_CANCEL_LIKE);
                        return;
                    }
                    if (code == -10001 || code == -10009) {
                        lineListener.onSendTimeLineFinish(-100, "没有发表权限", ACTION_CANCEL_LIKE);
                        return;
                    }
                    if (code < 0) {
                        lineListener.onSendTimeLineFinish(-2, "发送失败", ACTION_CANCEL_LIKE);
                        return;
                    }
                    String id = object.optString("id");
                    lineListener.onSendTimeLineFinish(0, id, ACTION_CANCEL_LIKE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    lineListener.onSendTimeLineFinish(-3, e.toString(), ACTION_CANCEL_LIKE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (lineListener != null) {
                    lineListener.onSendTimeLineFinish(-100, responseString, ACTION_CANCEL_LIKE);
                }
            }
        });
    }

    /**
     * Adds a comment to a post. commentType picks the payload: 1 sends content as the text field,
     * while 2 and 3 treat content as a local file path and upload it as image or audio. Any other
     * value sends only postId, type and size. Results are tagged ACTION_SEND_COMMENTS.
     */
    public void sendTimeLineComment(Context context, String postId, int commentType, String content,
                                    int voiceSize, final OnSendTimeLineListener lineListener) {
        final String url = URLManager.sendTimeLineCommentUrl();
        AsyncHttpClient httpClient = new AsyncHttpClient();
        RequestParams param = new RequestParams();
        param.put("postId", postId);
        param.put("type", commentType);
        if (commentType == 1) {
            param.put("text", content);
        } else if (commentType == 2) {
            File file = new File(content);
            try {
                // A missing file throws FileNotFoundException here; the trace is printed and the
                // request still goes out with no image part.
                param.put("image", file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else if (commentType == 3) {
            File file = new File(content);
            try {
                // The same as the image case: if the audio file is missing, the comment is posted
                // without the audio part.
                param.put("audio", file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // The size field is sent for every comment type, including text and image, so callers pass
        // some value, such as 0, even when no voice clip is attached.
        param.put("size", voiceSize);
        httpClient.post(context, url, URLManager.addUserCookie(), param, null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (responseString == null || responseString.equals("") || lineListener == null) {
                    if (lineListener != null) {
                        lineListener.onSendTimeLineFinish(-100, responseString, ACTION_SEND_COMMENTS);
                    }
                    return;
                }

                try {
                    JSONObject object = new JSONObject(responseString);
                    int code = object.optInt("code", -1);
                    if (code == -10001 || code == -10009) {
                        lineListener.onSendTimeLineFinish(-100, "没有发表权限", ACTION_SEND_COMMENTS);
                        return;
                    }
                    if (code < 0) {
                        lineListener.onSendTimeLineFinish(-2, "发送失败", ACTION_SEND_COMMENTS);
                        return;
                    }
                    String id = object.optString("id");
                    lineListener.onSendTimeLineFinish(0, id, ACTION_SEND_COMMENTS);
                } catch (JSONException e) {
                    e.printStackTrace();
                    lineListener.onSendTimeLineFinish(-3, e.toString(), ACTION_SEND_COMMENTS);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (lineListener != null) {
                    lineListener.onSendTimeLineFinish(-100, responseString, ACTION_SEND_COMMENTS);
                }
            }
        });
    }

    /**
     * Forwards a post with optional text. postId and oid travel as the "postId" and "refId"
     * fields, and the handler uses the shared send mapping tagged ACTION_SEND_FORWARD.
     */
    public void forwardTimeLine(Context context, String postId, String oid, String message,
                                final OnSendTimeLineListener lineListener) {
        final String url = URLManager.forwardTimeLineUrl();
        AsyncHttpClient httpClient = new AsyncHttpClient();
        RequestParams param = new RequestParams();
        param.put("postId", postId);
        param.put("text", message);
        param.put("refId", oid);
        httpClient.post(context, url, URLManager.addUserCookie(), param, null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (responseString == null || responseString.equals("") || lineListener == null) {
                    if (lineListener != null) {
                        lineListener.onSendTimeLineFinish(-100, responseString, ACTION_SEND_FORWARD);
                    }
                    return;
                }

                try {
                    JSONObject object = new JSONObject(responseString);
                    int code = object.optInt("code", -1);
                    if (code == -10001 || code == -10009) {
                        lineListener.onSendTimeLineFinish(-100, "没有发表权限", ACTION_SEND_FORWARD);
                        return;
                    }
                    if (code < 0) {
                        lineListener.onSendTimeLineFinish(-2, "发送失败", ACTION_SEND_FORWARD);
                        return;
                    }
                    String id = object.optString("id");
                    lineListener.onSendTimeLineFinish(0, id, ACTION_SEND_FORWARD);
                } catch (JSONException e) {
                    e.printStackTrace();
                    lineListener.onSendTimeLineFinish(-3, e.toString(), ACTION_SEND_FORWARD);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (lineListener != null) {
                    lineListener.onSendTimeLineFinish(-100, responseString, ACTION_SEND_FORWARD);
                }
            }
        });
    }

    /**
     * Loads one page of timeline entries. For type 1 the URL switches to the at-me user API and no
     * uid is sent; for any other type, the regular timeline URL is used and filtered by userId.
     * Parsed entries go to OnGetTimeLineListener.
     */
    public void getTimeLines(Context context, String userId, int offset, int size, int type,
                             final OnGetTimeLineListener listener) {
        String url = URLManager.getTimeLineUrl();
        if (type == 1) {
            url = URLManager.getUserApi(URLManager.UserApiNum.API_NUM_ATME);
        }
        AsyncHttpClient httpClient = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // Paging uses "last" for the offset and "limit" for the page size. For example, offset 20
        // and size 10 request up to ten items after position 20, as the server interprets last.
        params.put("last", offset);
        params.put("limit", size);
        if (type != 1) {
            params.put("uid", userId);
        }
        TextHttpResponseHandler handler = new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // In this method an empty body reports -2 with "no result", while
                // getTopicTimeLines and getAtMeTimeLines report -100 for the same case.
                if (responseString == null || responseString.equals("") || listener == null) {
                    if (listener != null) {
                        listener.onGetTimeLineFinish(-2, "no result", null);
                    }
                    return;
                }

                try {
                    JSONObject object = new JSONObject(responseString);
                    int code = object.optInt("code", -1);
                    // Any non-zero code, including the -1 default for a missing field, is passed
                    // through as-is with a null list.
                    if (code != 0) {
                        listener.onGetTimeLineFinish(code, "code not zero!", null);
                        return ;
                    }
                    JSONArray array = object.optJSONArray("list");
                    if (array != null && array.length() > 0) {
                        List<TimeLineMessage> lines = new ArrayList<TimeLineMessage>();
                        for (int i=0; i<array.length(); i++) {
                            JSONObject item = array.optJSONObject(i);
                            // Elements that are not JSON objects are skipped silently, so the
                            // resulting list can be shorter than the server array.
                            if (item!= null) {
                                TimeLineMessage line = new TimeLineMessage();
                                line.msgId = item.optString("id");
                                line.author = item.optString("uname");
                                line.authorId = item.optString("uid");
                                line.avatar = item.optString("uavatar");
                                // Missing numeric fields read as 0 through optLong and optInt, so
                                // an absent timestamp or count shows as zero, not as an error.
                                line.date = item.optLong("occur");
                                line.forward = item.optInt("forwards");
                                line.comment = item.optInt("comments");
                                line.favorite = item.optInt("likes");
                                // Any non-zero "liked" value sets the flag. A missing or zero
                                // value leaves hasFavorite at whatever TimeLineMessage starts
                                // with.
                                if (item.optInt("liked", 0) != 0) {
                                    line.hasFavorite = true;
                                }
                                if (item.optJSONObject("content") != null) {
                                    // If unescaping the HTML entities throws, the raw text is kept
                                    // instead, so a bad escape never drops the post.
                                    try {
                                        line.content = FileUtil.unescapeHtmlString(item.optJSONObject("content").optString("text"));
                                    } catch (Exception ex) {
                                        line.content = item.optJSONObject("content").optString("text");
                                    }

                                    // The images list is created only when the array has entries.
                                    // Otherwise line.images keeps the value set by
                                    // TimeLineMessage's own initializer.
                                    JSONArray image = item.optJSONObject("content").optJSONArray("images");
                                    if (image != null && image.length() > 0) {
                                        line.images = new ArrayList<String>();
                                        for (int j=0; j<image.length(); j++) {
                                            line.images.add(image.optString(j));
                                        }
                                    }
                                }
                                line.pid = item.optString("pid");
                                // A "ref" object marks a forwarded post; its id, author, counters,
                                // like flag, text and images go into the q-prefixed fields and
                                // oid, which forwardTimeLine later takes as refId.
                                if (item.optJSONObject("ref") != null) {
                                    line.oid = item.optJSONObject("ref").optString("id");
                                    line.qName = item.optJSONObject("ref").optString("uname");
                                    line.qAvatar = item.optJSONObject("ref").optString("uavatar");
                                    line.qforward = item.optJSONObject("ref").optInt("forwards");
                                    line.qcomment = item.optJSONObject("ref").optInt("comments");
                                    line.qfavorite = item.optJSONObject("ref").optInt("likes");
                                    // The quoted timestamp is read with optInt while the outer one
                                    // uses optLong, so the two occur values come through different
                                    // number conversions.
                                    line.qDate = item.optJSONObject("ref").optInt("occur");

                                    if (item.optJSONObject("ref").optInt("liked", 0) != 0) {
                                        line.qHasFavorite = true;
                                    }

                                    if (item.optJSONObject("ref").optJSONObject("content") != null) {
                                        try {
                                            // The quoted text gets the same
                                            // unescape-with-raw-fallback handling as the main
                                            // content.
                                            line.quota = FileUtil.unescapeHtmlString(item.optJSONObject("ref").optJSONObject("content").optString("text"));
                                        } catch (Exception ex) {
                                            line.quota = item.optJSONObject("ref").optJSONObject("content").optString("text");
                                        }
                                        JSONArray image2 = item.optJSONObject("ref").optJSONObject("content").optJSONArray("images");
                                        if (image2 != null && image2.length() > 0) {
                                            line.qimages = new ArrayList<String>();
                                            for (int j=0; j<image2.length(); j++) {
                                                line.qimages.add(image2.optString(j));
                                            }
                                        }
                                    }
                                }
                                lines.add(line);

                            }

                        }
                        // Success reports code 0 with the parsed list, which may still be empty if
                        // every array element was skipped.
                        listener.onGetTimeLineFinish(0, "success", lines);
                    } else {
                        // A missing or empty "list" still counts as success here and delivers an
                        // empty list instead of null, unlike the topic and at-me loaders.
                        listener.onGetTimeLineFinish(0, "success", new ArrayList<TimeLineMessage>());
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parsing failure reports -3 and a null list; items parsed before the error
                    // are discarded.
                    listener.onGetTimeLineFinish(-3, e.toString(), null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (listener != null) {
                    listener.onGetTimeLineFinish(-100, responseString, null);
                }
            }

        };

        // The request is sent as a GET with cookie headers, and the paging and uid values from
        // params go into the query string.
        httpClient.get(context, url, URLManager.addUserCookie(), params, handler);
    }


    /**
     * Loads one page of posts for a topic. Topic, offset and size are built into the URL by
     * URLManager, so no RequestParams are sent. Parsing matches getTimeLines field for field.
     */
    public void getTopicTimeLines(Context context, String topic, int offset, int size,
                             final OnGetTimeLineListener listener) {
        String url = URLManager.getTopicTimeLineUrl(topic, offset, size);

        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.get(context, url, URLManager.addUserCookie(), null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {


                // An empty body reports -100 here, while getTimeLines reports -2 for the same
                // case.
                if (responseString == null || responseString.equals("") || listener == null) {
                    if (listener != null) {
                        listener.onGetTimeLineFinish(-100, responseString, null);
                    }
                    return;
                }

                try {
                    JSONObject object = new JSONObject(responseString);
                    int code = object.optInt("code", -1);
                    if (code != 0) {
                        listener.onGetTimeLineFinish(code, "code not zero!", null);
                        return ;
                    }
                    JSONArray array = object.optJSONArray("list");
                    if (array != null && array.length() > 0) {
                        List<TimeLineMessage> lines = new ArrayList<TimeLineMessage>();
                        for (int i=0; i<array.length(); i++) {
                            JSONObject item = array.optJSONObject(i);
                            if (item!= null) {
                                TimeLineMessage line = new TimeLineMessage();
                                line.msgId = item.optString("id");
                                line.author = item.optString("uname");
                                line.authorId = item.optString("uid");
                                line.avatar = item.optString("uavatar");
                                line.date = item.optLong("occur");
                                line.forward = item.optInt("forwards");
                                line.comment = item.optInt("comments");
                                line.favorite = item.optInt("likes");
                                if (item.optInt("liked", 0) != 0) {
                                    line.hasFavorite = true;
                                }
                                if (item.optJSONObject("content") != null) {
                                    try {
                                        line.content = FileUtil.unescapeHtmlString(item.optJSONObject("content").optString("text"));
                                    } catch (Exception ex) {
                                        line.content = item.optJSONObject("content").optString("text");
                                    }

                                    JSONArray image = item.optJSONObject("content").optJSONArray("images");
                                    if (image != null && image.length() > 0) {
                                        line.images = new ArrayList<String>();
                                        for (int j=0; j<image.length(); j++) {
                                            line.images.add(image.optString(j));
                                        }
                                    }
                                }
                                line.pid = item.optString("pid");
                                if (item.optJSONObject("ref") != null) {
                                    line.oid = item.optJSONObject("ref").optString("id");
                                    line.qName = item.optJSONObject("ref").optString("uname");
                                    line.qAvatar = item.optJSONObject("ref").optString("uavatar");
                                    line.qforward = item.optJSONObject("ref").optInt("forwards");
                                    line.qcomment = item.optJSONObject("ref").optInt("comments");
                                    line.qfavorite = item.optJSONObject("ref").optInt("likes");
                                    line.qDate = item.optJSONObject("ref").optInt("occur");

                                    if (item.optJSONObject("ref").optInt("liked", 0) != 0) {
                                        line.qHasFavorite = true;
                                    }

                                    if (item.optJSONObject("ref").optJSONObject("content") != null) {
                                        try {
                                            line.quota = FileUtil.unescapeHtmlString(item.optJSONObject("ref").optJSONObject("content").optString("text"));
                                        } catch (Exception ex) {
                                            line.quota = item.optJSONObject("ref").optJSONObject("content").optString("text");
                                        }
                                        JSONArray image2 = item.optJSONObject("ref").optJSONObject("content").optJSONArray("images");
                                        if (image2 != null && image2.length() > 0) {
                                            line.qimages = new ArrayList<String>();
                                            for (int j=0; j<image2.length(); j++) {
                                                line.qimages.add(image2.optString(j));
                                            }
                                        }
                                    }
                                }
                                lines.add(line);

                            }

                        }
                        listener.onGetTimeLineFinish(0, "success", lines);
                    } else {
                        // When "list" is missing or empty, success code 0 comes with a null list,
                        // so listeners must null-check the list even when the code is 0.
                        listener.onGetTimeLineFinish(0, "empty value", null);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onGetTimeLineFinish(-3, e.toString(), null);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (listener != null) {
                    listener.onGetTimeLineFinish(-100, responseString, null);
                }
            }
        });
    }

    /**
     * Loads one page of posts that mention the current user from a URL built with offset and size.
     * It parses entries like getTimeLines but also records each item's "atmeid".
     */
    public void getAtMeTimeLines(Context context, int offset, int size,
                             final OnGetTimeLineListener listener) {
        String url = URLManager.getAtMeTimeLineUrl(offset, size);

        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.get(context, url, URLManager.addUserCookie(), null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {


                if (responseString == null || responseString.equals("") || listener == null) {
                    if (listener != null) {
                        listener.onGetTimeLineFinish(-100, responseString, null);
                    }
                    return;
                }

                try {
                    JSONObject object = new JSONObject(responseString);
                    int code = object.optInt("code", -1);
                    if (code != 0) {
                        listener.onGetTimeLineFinish(code, "code not zero!", null);
                        return ;
                    }
                    JSONArray array = object.optJSONArray("list");
                    if (array != null && array.length() > 0) {
                        List<TimeLineMessage> lines = new ArrayList<TimeLineMessage>();
                        for (int i=0; i<array.length(); i++) {
                            JSONObject item = array.optJSONObject(i);
                            if (item!= null) {
                                TimeLineMessage line = new TimeLineMessage();
                                line.msgId = item.optString("id");
                                // This is the only loader that reads atmeid; in the other two
                                // loaders, the field is left untouched.
                                line.atmeid = item.optString("atmeid");
                                line.author = item.optString("uname");
                                line.authorId = item.optString("uid");
                                line.avatar = item.optString("uavatar");
                                line.date = item.optLong("occur");
                                line.forward = item.optInt("forwards");
                                line.comment = item.optInt("comments");
                                line.favorite = item.optInt("likes");
                                if (item.optInt("liked", 0) != 0) {
                                    line.hasFavorite = true;
                                }
                                if (item.optJSONObject("content") != null) {
                                    try {
                                        line.content = FileUtil.unescapeHtmlString(item.optJSONObject("content").optString("text"));
                                    } catch (Exception ex) {
                                        line.content = item.optJSONObject("content").optString("text");
                                    }

                                    JSONArray image = item.optJSONObject("content").optJSONArray("images");
                                    if (image != null && image.length() > 0) {
                                        line.images = new ArrayList<String>();
                                        for (int j=0; j<image.length(); j++) {
                                            line.images.add(image.optString(j));
                                        }
                                    }
                                }
                                line.pid = item.optString("pid");
                                if (item.optJSONObject("ref") != null) {
                                    line.oid = item.optJSONObject("ref").optString("id");
                                    line.qName = item.optJSONObject("ref").optString("uname");
                                    line.qAvatar = item.optJSONObject("ref").optString("uavatar");
                                    line.qforward = item.optJSONObject("ref").optInt("forwards");
                                    line.qcomment = item.optJSONObject("ref").optInt("comments");
                                    line.qfavorite = item.optJSONObject("ref").optInt("likes");
                                    line.qDate = item.optJSONObject("ref").optInt("occur");

                                    if (item.optJSONObject("ref").optInt("liked", 0) != 0) {
                                        line.qHasFavorite = true;
                                    }

                                    if (item.optJSONObject("ref").optJSONObject("content") != null) {
                                        try {
                                            line.quota = FileUtil.unescapeHtmlString(item.optJSONObject("ref").optJSONObject("content").optString("text"));
                                        } catch (Exception ex) {
                                            line.quota = item.optJSONObject("ref").optJSONObject("content").optString("text");
                                        }
                                        JSONArray image2 = item.optJSONObject("ref").optJSONObject("content").optJSONArray("images");
                                        if (image2 != null && image2.length() > 0) {
                                            line.qimages = new ArrayList<String>();
                                            for (int j=0; j<image2.length(); j++) {
                                                line.qimages.add(image2.optString(j));
                                            }
                                        }
                                    }
                                }
                                lines.add(line);

                            }

                        }
                        listener.onGetTimeLineFinish(0, "success", lines);
                    } else {
                        // As with topic timelines, an empty page comes back as code 0 with a null
                        // list.
                        listener.onGetTimeLineFinish(0, "empty value", null);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onGetTimeLineFinish(-3, e.toString(), null);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (listener != null) {
                    listener.onGetTimeLineFinish(-100, responseString, null);
                }
            }
        });
    }

    /**
     * Loads comments or forwards for one post. Type 0 asks the comment URL with kind "1", type 1
     * uses the forward URL, and any other type asks the comment URL with kind "2". The type is
     * passed back unchanged in every callback so the caller can route the result.
     */
    public void loadTimeLineComments(String pid, int offset, int size, final int type,
                                     final OnGetCommentListener listener) {
        String url = "";
        if (type == 0) {
            url = URLManager.getTimeLineCommentUrl(pid, "1", offset, size);
        } else if (type == 1) {
            url = URLManager.getTimeLineForwardUrl(pid, offset, size);
        } else {
            url = URLManager.getTimeLineCommentUrl(pid, "2", offset, size);
        }
        AsyncHttpClient httpClient = new AsyncHttpClient();

        // This GET sends no cookie headers and takes no Context, unlike the timeline loaders.
        httpClient.get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {


                if (responseString == null || responseString.equals("") || listener == null) {
                    if (listener != null) {
                        // Every callback path passes the original type along, so one listener
                        // serving several tabs can tell which request answered.
                        listener.onGetCommentFinish(-100, responseString, type, null);
                    }
                    return;
                }

                try {
                    JSONObject object = new JSONObject(responseString);
                    int code = object.optInt("code", -1);
                    if (code != 0) {
                        listener.onGetCommentFinish(code, "code not zero!", type, null);
                        return ;
                    }
                    JSONArray array = object.optJSONArray("list");
                    if (array != null && array.length() > 0) {
                        List<TimeLineComment> lines = new ArrayList<TimeLineComment>();
                        for (int i=0; i<array.length(); i++) {
                            JSONObject item = array.optJSONObject(i);
                            if (item!= null) {
                                TimeLineComment line = new TimeLineComment();
                                line.commentId = item.optString("id");
                                line.authorId = item.optString("uid");
                                line.author = item.optString("uname");
                                line.avatar = item.optString("uavatar");
                                line.date = item.optLong("occur");
                                if (item.optJSONObject("content") != null) {
                                    // The content type decides which field is filled: 2 gives a
                                    // one-element image list, 3 gives audio and its size, and
                                    // anything else, including a missing type read as 0, is
                                    // treated as text.
                                    int typenum = item.optJSONObject("content").optInt("type");
                                    if (typenum == 2) {
                                        String strImage = item.optJSONObject("content").optString("image");
                                        // optString returns an empty string for a missing field,
                                        // so the image list is only created for a non-empty value;
                                        // otherwise images keeps its default.
                                        if (strImage != null && !strImage.equals("")) {
                                            line.images = new ArrayList<String>();
                                            line.images.add(strImage);
                                        }
                                    } else if (typenum == 3) {
                                        line.audio = item.optJSONObject("content").optString("audio");
                                        // The numeric "size" is stored as audioDesc, the
                                        // counterpart of the size sent by sendTimeLineComment.
                                        line.audioDesc = item.optJSONObject("content").optInt("size");

                                    } else {
                                        try {
                                            line.content = FileUtil.unescapeHtmlString(item.optJSONObject("content").optString("text"));
                                        } catch (Exception ex) {
                                            line.content = item.optJSONObject("content").optString("text");
                                        }
                                    }
                                }

                                lines.add(line);

                            }

                        }
                        listener.onGetCommentFinish(0, "success", type, lines);
                    } else {
                        // Unlike the timeline loaders, an empty comment list is reported as -2
                        // with "empty value", so callers treat no comments as a non-zero code.
                        listener.onGetCommentFinish(-2, "empty value", type, null);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onGetCommentFinish(-3, e.toString(), type, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (listener != null) {
                    listener.onGetCommentFinish(-100, responseString, type, null);
                }
            }
        });
    }



    /**
     * Deletes or reports a post or comment, chosen by action. Delete actions send the post or
     * comment id, while reports send the id plus a numeric report type, 3 for a post and 4 for a
     * comment. The action value is echoed in every callback.
     */
    public void processTimeLineActions(Context context, final int action, String id, final OnSendTimeLineListener lineListener) {
        // An action outside the four branches leaves the URL empty and the params empty, and the
        // post is still issued with them.
        String url = "";
        RequestParams param = new RequestParams();
        if (action == ACTION_DELETE_TIMELINE) {
            url = URLManager.deleteTimeLineUrl();
            param.put("postId", id);
        } else if (action == ACTION_REPORT_TIMELINE) {
            url = URLManager.reportTimeLineUrl();
            param.put("id", id);
            param.put("type", 3);
        } else if (action == ACTION_DELETE_COMMENT) {
            url = URLManager.deleteCommentUrl();
            param.put("commentId", id);
        } else if (action == ACTION_REPORT_COMMENT) {
            url = URLManager.reportCommentUrl();
            param.put("id", id);
            param.put("type", 4);
        }
        AsyncHttpClient client  = new AsyncHttpClient();
        client.post(context, url, URLManager.addUserCookie(), param, null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // An empty body or null listener returns with no callback at all, whereas most
                // send methods report -100 for an empty body.
                if (responseString == null || responseString.equals("") || lineListener == null) {
                    return;
                }
                try {
                    JSONObject object = new JSONObject(responseString);
                    int code = object.optInt("code", -1);
                    if (code == -10001 || code == -10009) {
                        lineListener.onSendTimeLineFinish(-100, "没有发表权限", action);
                        return;
                    }
                    if (code < 0) {
                        // Other negative codes report -2 with a process-failed text, a different
                        // string from the send-failed text used elsewhere.
                        lineListener.onSendTimeLineFinish(-2, "处理失败", action);
                        return;
                    }
                    String id = object.optString("id");
                    lineListener.onSendTimeLineFinish(0, id, action);
                } catch (JSONException e) {
                    e.printStackTrace();
                    lineListener.onSendTimeLineFinish(-3, e.toString(), action);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (lineListener != null) {
                    lineListener.onSendTimeLineFinish(-100, responseString, action);
                }
            }
        });
    }

    /**
     * Loads the topics linked to a user id, with cookie headers. Each list item becomes a
     * TopicEntity; success delivers the list with code 0, and errors map to the server code, -3 or
     * -100.
     */
    public void getUserTopic(Context context, String uid, final OnGetUserTopicListener listener){
        String url = URLManager.getUserTopicUrl(uid);
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.get(context, url, URLManager.addUserCookie(), null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // An empty body returns without calling the listener, so a caller waiting on this
                // callback gets no notice in that case.
                if (responseString == null || responseString.equals("") || listener == null) {
                    return;
                }

                try {
                    JSONObject object = new JSONObject(responseString);
                    int code = object.optInt("code", -1);
                    if (code != 0) {
                        listener.onGetUserTopicFinish(code, "code not zero!", null);
                        return ;
                    }
                    JSONArray array = object.optJSONArray("list");
                    if (array != null && array.length() > 0) {
                        List<TopicEntity> entities = new ArrayList<TopicEntity>();
                        for (int i=0; i<array.length(); i++) {
                            JSONObject item = array.optJSONObject(i);
                            if(item != null) {
                                TopicEntity entity = new TopicEntity();
                                entity.id = item.optString("id");
                                // "tid" is read with the throwing getString. One item without it
                                // aborts the whole parse into the -3 callback, and topics already
                                // collected are dropped.
                                entity.tid = item.getString("tid");
                                entity.logo = item.optString("logo");
                                entity.title = item.optString("name");
                                entity.description = item.optString("desc");
                                // optBoolean reads a missing "isFollow" as false.
                                entity.hasFocused = item.optBoolean("isFollow");
                                entities.add(entity);
                            }
                        }
                        // The code passed here is always 0, because any non-zero code returned
                        // earlier.
                        listener.onGetUserTopicFinish(code, "success!", entities);
                    } else {
                        // An empty or missing list reports 0 with a null list, even though the
                        // message text says "code not zero!", so callers should branch on the code
                        // and the list, not on the message.
                        listener.onGetUserTopicFinish(0, "code not zero!", null);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onGetUserTopicFinish(-3, e.toString(), null);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (listener != null) {
                    listener.onGetUserTopicFinish(-100, responseString, null);
                }
            }
        });


    }


    /**
     * Follows or unfollows a topic by posting its tid as "name". isFollow true selects the
     * unfollow URL and false selects the follow URL. Results use the shared send mapping tagged
     * ACTION_FOLLOW_OR_NOT_TOPIC.
     */
    public void followOrNotTopic(Context context, String tid, boolean isFollow, final OnSendTimeLineListener lineListener) {
        String url = null;
        if (isFollow) {
            url = URLManager.unfollowTopicUrl();
        } else {
            url = URLManager.followTopicUrl();
        }
        AsyncHttpClient client  = new AsyncHttpClient();
        RequestParams param = new RequestParams();
        param.put("name", tid);
        client.post(context, url, URLManager.addUserCookie(), param, null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // As in processTimeLineActions, an empty body produces no callback.
                if (responseString == null || responseString.equals("") || lineListener == null) {
                    return;
                }
                try {
                    JSONObject object = new JSONObject(responseString);
                    int code = object.optInt("code", -1);
                    if (code == -10001 || code == -10009) {
                        lineListener.onSendTimeLineFinish(-100, "没有发表权限", ACTION_FOLLOW_OR_NOT_TOPIC);
                        return;
                    }
                    if (code < 0) {
                        lineListener.onSendTimeLineFinish(-2, "发送失败", ACTION_FOLLOW_OR_NOT_TOPIC);
                        return;
                    }
                    String id = object.optString("id");
                    lineListener.onSendTimeLineFinish(0, id, ACTION_FOLLOW_OR_NOT_TOPIC);
                } catch (JSONException e) {
                    e.printStackTrace();
                    lineListener.onSendTimeLineFinish(-3, e.toString(), ACTION_FOLLOW_OR_NOT_TOPIC);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (lineListener != null) {
                    lineListener.onSendTimeLineFinish(-100, responseString, ACTION_FOLLOW_OR_NOT_TOPIC);
                }
            }
        });
    }

    /**
     * Receives user topic results; the last parameter holds TopicEntity items despite its name,
     * and it is null on every failure and on an empty list.
     */
    public interface OnGetUserTopicListener {
        public void onGetUserTopicFinish(int code, String message, List<TopicEntity> timeLineMessages);
    }

    /**
     * Shared by all three timeline loaders. Code 0 means success, with the list as an empty list,
     * a null list or entries depending on the method, and any other code carries a short reason or
     * raw body as message.
     */
    public interface OnGetTimeLineListener {
        public void onGetTimeLineFinish(int code, String message, List<TimeLineMessage> timeLineMessages);
    }

    /**
     * Shared by every write request. message carries the new id on success and a fixed text, raw
     * body or exception text on failure; action is one of the ACTION_ constants.
     */
    public interface OnSendTimeLineListener {
        public void onSendTimeLineFinish(int code, String message, int action);
    }

    /**
     * type echoes the type argument of loadTimeLineComments; comments is null whenever code is
     * non-zero.
     */
    public interface OnGetCommentListener {
        public void onGetCommentFinish(int code, String message, int type, List<TimeLineComment> comments);
    }

    /**
     * The entity is non-null only when code is 0.
     */
    public interface OnLoadTopicSummaryListener {
        public void onLoadTopicSummaryFinish(int code, TopicEntity entity);
    }

    /**
     * On success image and uri come from the server. On failure both slots carry fixed text, a raw
     * body, exception text or "error", so they are valid only when code is 0.
     */
    public interface OnLoadBannerListener {
        public void onLoadBannerFinish(int code, String image, String uri, int action);
    }
    
    
    /**
     * Fetches a single banner with cookie headers. On success the image and uri strings from the
     * "data" object are passed on. Every outcome calls the listener once when it is non-null,
     * using 0, -2, -3, -4 or -100.
     */
    public void getBannerData(Context context, final OnLoadBannerListener lineListener) {

        final String url = URLManager.getBannerDataUrl();
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.get(context, url, URLManager.addUserCookie(), null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Only a non-empty body with a listener is parsed; other cases drop to the shared
                // -4 callback below, which itself skips a null listener.
                if (responseString != null && !responseString.equals("") && lineListener != null) {
                    try {
                        JSONObject object = new JSONObject(responseString);
                        int code = object.optInt("code", -1);
                        // A negative code, including -1 for a missing field, reports -2.
                        if (code < 0) {
                            lineListener.onLoadBannerFinish(-2, "没有banner", "没有banner", ACTION_LOAD_BANNER_DATA);
                            return;
                        }
                        // Success needs both a zero code and a "data" object. Missing image or uri
                        // fields inside it come through as empty strings from optString.
                        if (code == 0 && object.optJSONObject("data") != null) {
                            String image = object.optJSONObject("data").optString("image");
                            String uri = object.optJSONObject("data").optString("uri");
                            lineListener.onLoadBannerFinish(0, image, uri, ACTION_LOAD_BANNER_DATA);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        lineListener.onLoadBannerFinish(-3, e.toString(), "error", ACTION_LOAD_BANNER_DATA);
                        return;
                    }
                }
                // Reached for an empty body, a positive code, or code 0 without "data". All of
                // these report -4 rather than success.
                if (lineListener != null) {
                    lineListener.onLoadBannerFinish(-4, "没有banner", "没有banner", ACTION_LOAD_BANNER_DATA);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (lineListener != null) {
                    // Network or HTTP failure reports -100 with the raw body in the image slot and
                    // "error" as the uri.
                    lineListener.onLoadBannerFinish(-100, responseString, "error", ACTION_LOAD_BANNER_DATA);
                }
            }
        });
    }


}
