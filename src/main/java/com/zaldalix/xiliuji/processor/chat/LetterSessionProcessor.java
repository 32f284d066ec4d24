/*
 * Keeps the local table of letter sessions, one row per conversation partner of the current user,
 * in step with the server and hands rows to callers. A single shared instance wraps
 * LetterSessionManager for storage. When the local table is empty, syncUserSession does a full
 * paged download on a background HandlerThread. Otherwise it sends one async request and merges
 * the returned rows into existing ones. Both paths report through OnSyncSessionListener, and
 * session ids are always the current uid string followed by the target uid string.
 */
package com.zaldalix.xiliuji.processor.chat;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zaldalix.xiliuji.data.manager.LetterSessionManager;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.data.model.chat.ChatMessage;
import com.zaldalix.xiliuji.data.model.chat.LetterSessionTable;
import com.zaldalix.xiliuji.processor.FileUtil;
import com.zaldalix.xiliuji.processor.URLManager;
import com.zaldalix.xiliuji.ui.activities.chat.LetterSessionsActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LetterSessionProcessor {
    /**
     * Created on the first getInstance call; the Context from that call supplies the
     * LetterSessionManager, and contexts passed later are ignored.
     */
    private static LetterSessionProcessor mInstance;

    /**
     * Background handler for the initial full download, created together with mHandlerThread by
     * the first call that finds the table empty and reused by later ones.
     */
    private Handler mHandler;
    private HandlerThread mHandlerThread;

    private LetterSessionManager mLetterSessionManager;

    public static synchronized LetterSessionProcessor getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new LetterSessionProcessor(context);
        }

        return mInstance;
    }

    private LetterSessionProcessor(Context context) {
        mLetterSessionManager = LetterSessionManager.getInstance(context);
    }

    /**
     * Default first page: rows 0 to 19 of the current user's sessions, in whatever order the
     * manager returns.
     */
    public List<LetterSessionTable> getSessionsByUid() {
        return mLetterSessionManager.getSessionsByUid(0, 20);
    }

    public List<LetterSessionTable> getSessionsByUid(long start, long limit) {
        return mLetterSessionManager.getSessionsByUid(start, limit);
    }

    public void clearUnReadBySessionId(String sessionId) {
        mLetterSessionManager.clearUnReadBySessionId(sessionId);
    }

    /**
     * The table counts as uninitialised when the manager reports zero or fewer sessions, and this
     * choice decides which sync path runs.
     */
    public boolean isInitStatus() {
        long count = mLetterSessionManager.getSessionCountByUid();
        if(count <= 0) {
            return true;
        }
        return false;
    }

    public void syncUserSession(final Context context, final OnSyncSessionListener listener, long timestamp) {
        // The default local window is start 0 and limit 30, which differs from the 20 used by
        // getSessionsByUid().
        syncUserSession(context, listener, 0, 30, timestamp);
    }

    /**
     * start and limit choose the local rows returned at the end, or the window sent with the
     * incremental request; the initial download pages on its own in steps of 20. In the initial
     * path, context must be a LetterSessionsActivity, because the result is posted back through
     * its runOnUiThread.
     */
    public void syncUserSession(final Context context, final OnSyncSessionListener listener, final long start, final long limit, final long timestamp) {
        if(isInitStatus()) {
            if(mHandler == null && mHandlerThread == null) {
                mHandlerThread = new HandlerThread("SyncUserSession HandlerThread");
                mHandlerThread.start();

                mHandler = new Handler(mHandlerThread.getLooper());
            }

            // The download runs on the background looper, so the blocking HttpURLConnection calls
            // stay off the UI thread, and queued initial syncs run one after another.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean next = true;
                    int size = 0;
                    long syncIndex = 0;
                    long syncLimit = 20;

                    HttpURLConnection urlConn = null;
                    // Pages until a short page arrives: with 45 remote sessions the requests use
                    // index 0, 20 and 40, receive 20, 20 and 5 rows, and 5 != 20 stops the loop.
                    // With exactly 40, a third request returns 0 rows and stops it. Any error also
                    // ends the loop and keeps the pages already saved.
                    while(next) {
                        String urlString = URLManager.syncUserSessionUrl(syncIndex, syncLimit, timestamp, true);
                        try {
                            StringBuilder resultData = new StringBuilder();
                            urlConn = (HttpURLConnection) new URL(urlString).openConnection();
                            urlConn.setConnectTimeout(10000);
                            urlConn.setRequestMethod("GET");
                            // Credentials go out as custom headers here, while the incremental
                            // path passes URLManager.addUserCookie() as its headers.
                            urlConn.setRequestProperty("x-xlj-uid", String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid));
                            urlConn.setRequestProperty("x-xlj-ukey", UserInfo.getCurrentUserInfo().xlj_ukey);

                            // On any other status resultData stays empty, so the JSONObject
                            // constructor below throws JSONException and the loop ends.
                            if (urlConn.getResponseCode() == 200) {
                                InputStreamReader in = new InputStreamReader(urlConn.getInputStream());
                                BufferedReader buffer = new BufferedReader(in);

                                String inputLine;
                                while ((inputLine = buffer.readLine()) != null) {
                                    resultData.append(inputLine).append("\n");
                                }
                                in.close();
                            }

                            JSONObject result = new JSONObject(resultData.toString());
                            if(result.optInt("code", -1) == 0) {
                                size = parseLetterSessionTables(result.optJSONArray("list"));
                                // size counts only the entries that were saved, so a page with a
                                // null entry comes back short and also ends paging.
                                if(size > 0 && size == syncLimit) {
                                    next = true;
                                    syncIndex += size;
                                }
                                else {
                                    next = false;
                                }
                            }
                            else {
                                next = false;
                            }
                        } catch (IOException e) {
                            next = false;
                        } catch (JSONException e) {
                            next = false;
                        }
                        finally {
                            if (urlConn != null) {
                                urlConn.disconnect();
                            }
                        }
                    }//end while

                    ((LetterSessionsActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Always reported with code 0 and read from the local table, so a
                            // failed or partial download still yields the rows stored so far,
                            // which may be none.
                            List<LetterSessionTable> temp = LetterSessionProcessor.getInstance(context).getSessionsByUid(start, limit);
                            if(listener != null) {
                                listener.onSyncSessionFinished(0, "init finish.", temp);
                            }
                        }
                    });
                }
            });
        }
        else {
            // The incremental path sends one async request for the start/limit window and merges
            // the returned rows into existing local rows.
            AsyncHttpClient httpClient = new AsyncHttpClient();
            String url = URLManager.syncUserSessionUrl(start, limit, timestamp, false);
            httpClient.get(context, url, URLManager.addUserCookie(), null, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A network failure falls back to the locally stored window, still reported
                    // with code 0.
                    List<LetterSessionTable> temp = LetterSessionProcessor.getInstance(context).getSessionsByUid(start, limit);
                    if(listener != null) {//fail, but local data have.
                        listener.onSyncSessionFinished(0, "local data.", temp);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // An empty body, a missing listener or a parse error each skips the merge and
                    // drops to the local fallback at the end. With no listener, nothing from the
                    // server is stored and nothing is reported.
                    if(responseString != null && !responseString.equals("") && listener != null) {
                        try {
                            JSONObject result = new JSONObject(responseString);
                            int code = result.optInt("code", -1);
                            if(code == 0) {
                                List<LetterSessionTable> temp;
                                JSONArray list = result.optJSONArray("list");
                                // A zero code with a null or empty list also falls through to the
                                // local fallback, so the caller gets cached rows instead of an
                                // empty result.
                                if(list != null && list.length() > 0) {
                                    String userId = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid);
                                    temp = new ArrayList<>();

                                    for(int x = 0; x < list.length(); ++x) {
                                        JSONObject item = list.optJSONObject(x);
                                        if(item != null) {
                                            String targetUserId = item.optString("targetUserId");
                                            // Same key format everywhere: uid 12 and target 345
                                            // give "12345", which matches rows written by
                                            // updateSession or the initial download.
                                            String sessionId = userId + targetUserId;

                                            LetterSessionTable hasTable = mLetterSessionManager.getSessionBySessionId(sessionId);
                                            // An existing row keeps its other stored fields; only
                                            // the five server fields are overwritten, and unRead
                                            // takes the server count instead of adding to it.
                                            if(hasTable != null) {
                                                hasTable.lastMsg = FileUtil.unescapeHtmlString(item.optString("lastMessage"));
                                                hasTable.lastDate = item.optInt("date");
                                                hasTable.unRead = item.optInt("unreadNumber");
                                                hasTable.targetName = item.optString("targetUserName");
                                                hasTable.avatar = item.optString("targetUserAvatar");

                                                mLetterSessionManager.saveOrUpdateLetterSession(hasTable);

                                                temp.add(hasTable);
                                            }
                                            else {
                                                LetterSessionTable table = new LetterSessionTable();
                                                table.sessionId = userId + targetUserId;
                                                table.targetId = targetUserId;
                                                table.userId = userId;
                                                table.targetName = item.optString("targetUserName");
                                                table.avatar = item.optString("targetUserAvatar");
                                                table.lastMsg = FileUtil.unescapeHtmlString(item.optString("lastMessage"));
                                                table.lastDate = item.optInt("date");
                                                table.unRead = item.optInt("unreadNumber");

                                                mLetterSessionManager.saveOrUpdateLetterSession(table);

                                                temp.add(table);
                                            }//end else
                                        }//end if
                                    }//end for

                                    // The returned list holds the server's items in server order,
                                    // not a fresh read of the local table.
                                    listener.onSyncSessionFinished(0, "success", temp);
                                    return;
                                }//end if
                            }
                            else {
                                // A non-zero server code is passed through with a null list, and
                                // no local rows are read.
                                listener.onSyncSessionFinished(code, "code not zero!", null);
                                return;
                            }//end else
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }//end catch
                    }//end if

                    List<LetterSessionTable> temp = LetterSessionProcessor.getInstance(context).getSessionsByUid(start, limit);
                    if(listener != null) {//fail, but local data have.
                        listener.onSyncSessionFinished(0, "local data.", temp);
                    }
                }//end onSuccess()
            });
        }
    }

    /**
     * Called at most once per sync call. Code 0 covers both fresh and cached data, so only the
     * message tells them apart.
     */
    public interface OnSyncSessionListener {
        public void onSyncSessionFinished(int code, String message, List<LetterSessionTable> temp);
    }

    /**
     * Records a chat message as the session's last message and returns the session id. Returns
     * null, writing nothing, when targetId is null or empty or message is null.
     */
    public String updateSession(String targetId, String targetAvatar, String targetName, ChatMessage message, boolean unRead) {
        String sessionId = null;
        if(targetId != null && message != null && !targetId.equals("")) {
            String userId = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid);
            sessionId = userId + targetId;

            LetterSessionTable table = mLetterSessionManager.getSessionBySessionId(sessionId);
            if(table == null) {
                table = new LetterSessionTable();
                table.sessionId = sessionId;
                table.userId = userId;
                table.targetId = targetId;
            }

            // An empty avatar or name argument leaves the stored value untouched, so callers that
            // only know the id don't erase it.
            if(targetAvatar != null && !targetAvatar.equals("")) {
                table.avatar = targetAvatar;
            }

            if(targetName != null && !targetName.equals("")) {
                table.targetName = targetName;
            }
            else if(table.targetName == null || table.targetName.equals("")) {
                // A missing name keeps the stored name, or gets a fixed placeholder when none is stored.
                table.targetName = "佚名";
            }

            // Dates are kept in seconds: a current time of 1700000000500 ms becomes 1700000000.
            if(message.date != 0) {
                table.lastDate = message.date;
            }
            else {
                table.lastDate = System.currentTimeMillis() / 1000;
            }

            // Image and audio messages store a fixed label as the list preview instead of their
            // content.
            if(message.contentType == 2) {//IMAGE
                table.lastMsg = "[图片]";
            }
            else if(message.contentType == 3) {//AUDIO
                table.lastMsg = "[语音]";
            }
            else {//others should be TEXT
                table.lastMsg = message.content;
            }

            // unRead is a running count, raised by one per unread message and reset through
            // clearUnReadBySessionId.
            if(unRead) {
                table.unRead += 1;
            }

            mLetterSessionManager.saveOrUpdateLetterSession(table);
            sessionId = table.sessionId;
        }

        return sessionId;
    }

    /**
     * Empties the local session table, so isInitStatus can report true again and the next sync
     * takes the full-download path.
     */
    public void truncateSessionData() {
        mLetterSessionManager.truncateSessionTable();
    }

    /**
     * Builds a fresh row for every non-null item, saves it through saveOrUpdateLetterSession and
     * returns how many it wrote; a null or empty array gives 0. Only the initial download calls
     * it.
     */
    private int parseLetterSessionTables(JSONArray array) {
        int result = 0;

        if(array != null && array.length() > 0) {
            String userId = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid);
            for(int x = 0; x < array.length(); ++x) {
                JSONObject item = array.optJSONObject(x);
                if(item != null) {
                    LetterSessionTable table = new LetterSessionTable();
                    String targetUserId = item.optString("targetUserId");
                    table.sessionId = userId + targetUserId;
                    table.targetId = targetUserId;
                    table.userId = userId;
                    table.targetName = item.optString("targetUserName");
                    table.avatar = item.optString("targetUserAvatar");
                    try {//content use html code, so filter it.
                        table.lastMsg = FileUtil.unescapeHtmlString(item.optString("lastMessage"));
                    }
                    catch (Exception e) {
                        // If unescaping fails, the raw text is kept instead of dropping the item.
                        table.lastMsg = item.optString("lastMessage");
                    }
                    table.lastDate = item.optInt("date");
                    table.unRead = item.optInt("unreadNumber");

                    mLetterSessionManager.saveOrUpdateLetterSession(table);

                    result += 1;
                }//end if
            }//end for
        }//end if

        return result;
    }
}
