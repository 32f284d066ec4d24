/*
 * Keeps the user's favorite school ids in memory and in shared preferences, and talks to the
 * server to add, remove and list favorites. The singleton loads the '&'-joined id string written
 * by BootService or by earlier calls, and isFavoriteSchool answers from that in-memory list.
 * addFavorite and deleteFavorite replace both copies with the full list the server returns, then
 * notify their listener and broadcast ACTION_FAVORITE_CHANGED locally. loadFavoriteList fetches
 * full school records and leaves the cached ids untouched.
 */
package com.zaldalix.xiliuji.processor;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zaltador.android.Configuration;
import com.zaltador.android.tools.Loger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zaldalix.xiliuji.data.model.SchoolMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteProcessor {
    /**
     * Built when the class loads, and the constructor reads preferences.
     * Configuration.sharedPreferences must therefore be initialised before FavoriteProcessor is
     * first referenced.
     */
    private static FavoriteProcessor ourInstance = new FavoriteProcessor();

    /**
     * Sent through LocalBroadcastManager after a successful add or delete, so receivers must
     * register with the local manager to hear it.
     */
    public static final String ACTION_FAVORITE_CHANGED = "com.xiliuji.ACTION_FAVORITE_CHANGED";
    private static final String SP_KEY_FAVORITE_LIST = "SP_KEY_FAVORITE_LIST";

    public static FavoriteProcessor getInstance() {

        return ourInstance;
    }

    /**
     * Holds ids as decimal strings. Existing lists are only ever replaced as a whole, never
     * edited, which matters because a list from Arrays.asList is fixed-size and add on it throws.
     */
    private List<String> mFavoriteList = new ArrayList<String>();

    private FavoriteProcessor() {
        // The stored form is "3&17&", and split drops the trailing empty piece, giving ["3",
        // "17"]. With no stored key the default splits to one empty element, which matches no
        // school id.
        String temp = Configuration.sharedPreferences.getString(SP_KEY_FAVORITE_LIST, "");
        if (temp != null && temp.split("&").length > 0) {
            mFavoriteList = Arrays.asList(temp.split("&"));
        }
    }

    /**
     * Compares the decimal form of schoolId, so 17 matches the stored "17". The answer reflects
     * only the last load or server reply; no request is made here.
     */
    public boolean isFavoriteSchool(int schoolId) {
        if (mFavoriteList != null) {
            return mFavoriteList.contains(String.valueOf(schoolId));
        } else {
            mFavoriteList = new ArrayList<String>();
            String temp = Configuration.sharedPreferences.getString(SP_KEY_FAVORITE_LIST, "");
            if (temp != null && temp.split("&").length > 0) {
                mFavoriteList = Arrays.asList(new String[]{temp});
                return mFavoriteList.contains(String.valueOf(schoolId));
            }
        }

        return false;
    }

    /**
     * Posts item=schoolId and type=SCHOOL as a form with the headers from
     * URLManager.addUserCookie(). Listener states are -2 on transport failure and 0 once the
     * returned list is cached. It gets -1 for a non-zero code, missing or empty data, or bad JSON.
     */
    public void addFavorite(final Context context, final int schoolId, final FavoriteStateListener listener) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        String url = URLManager.getAddFavoriteSchoolUrl();
        RequestParams params = new RequestParams();
        params.put("item", schoolId);
        params.put("type", "SCHOOL");

        httpClient.post(context, url, URLManager.addUserCookie(), params, "application/x-www-form-urlencoded", new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                listener.onStateChanged(-2);
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                try {
                    JSONObject object = new JSONObject(s);
                    int code = object.optInt("code", -1);
                    if (code == 0) {
                        JSONArray data = object.optJSONArray("data");
                        // The server replies with the whole favorite list, not just the added id,
                        // so the reply replaces the cache. An empty array counts as failure here,
                        // unlike in deleteFavorite.
                        if (data != null && data.length() > 0) {
                            mFavoriteList = new ArrayList<String>();
                            StringBuilder favoriteList = new StringBuilder();
                            for(int x=0; x<data.length(); x++) {
                                mFavoriteList.add(String.valueOf(data.optInt(x)));
                                favoriteList.append(data.optInt(x)).append("&");
                            }
                            Configuration.sharedPreferences.edit().putString(SP_KEY_FAVORITE_LIST, favoriteList.toString()).commit();

                            // The listener is told before the broadcast goes out. The return stops
                            // the code below from also reporting -1.
                            listener.onStateChanged(0);
                            LocalBroadcastManager.getInstance(context).
                                    sendBroadcast(new Intent(ACTION_FAVORITE_CHANGED));
                            return;
                        }
                    }

                } catch (JSONException e) {
                    Loger.e("addFavorite.onSuccess() JSONException", e);

                }

                // Reached by every outcome except the cached success, including a caught
                // JSONException.
                listener.onStateChanged(-1);
            }
        });
    }

    /**
     * Same request shape and state codes as addFavorite, sent to the delete URL. The only
     * difference is that an empty returned list counts as success.
     */
    public void deleteFavorite(final Context context, final int schoolId, final FavoriteStateListener listener) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        String url = URLManager.getDeleteFavoriteSchoolUrl();
        RequestParams params = new RequestParams();
        params.put("item", schoolId);
        params.put("type", "SCHOOL");

        httpClient.post(context, url, URLManager.addUserCookie(), params, "application/x-www-form-urlencoded", new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                listener.onStateChanged(-2);
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                try {
                    JSONObject object = new JSONObject(s);
                    int code = object.optInt("code", -1);
                    if (code == 0) {
                        JSONArray data = object.optJSONArray("data");
                        if (data != null && data.length() > 0) {
                            mFavoriteList = new ArrayList<String>();
                            StringBuilder favoriteList = new StringBuilder();
                            for(int x=0; x<data.length(); x++) {
                                mFavoriteList.add(String.valueOf(data.optInt(x)));
                                favoriteList.append(data.optInt(x)).append("&");
                            }
                            Configuration.sharedPreferences.edit().putString(SP_KEY_FAVORITE_LIST, favoriteList.toString()).commit();

                            listener.onStateChanged(0);
                            LocalBroadcastManager.getInstance(context).
                                    sendBroadcast(new Intent(ACTION_FAVORITE_CHANGED));
                            return;
                        } else if (data != null && data.length() == 0) {
                            mFavoriteList = new ArrayList<String>();
                            Configuration.sharedPreferences.edit().remove(SP_KEY_FAVORITE_LIST).commit();

                            listener.onStateChanged(0);
                            LocalBroadcastManager.getInstance(context).
                                    sendBroadcast(new Intent(ACTION_FAVORITE_CHANGED));
                            return;
                        }
                    }

                } catch (JSONException e) {
                    Loger.e("addFavorite.onSuccess() JSONException", e);

                }

                listener.onStateChanged(-1);
            }
        });
    }

    /**
     * Fetches full school records with the cookie headers and no parameters. Results are -1 on
     * transport failure and 0 with a list, possibly empty, on success. It gets -2 for an empty
     * body, a non-zero code, missing data or bad JSON.
     */
    public void loadFavoriteList(Context context, final OnFavoriteDownloadListener listener) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        String url = URLManager.getFavoriteSchoolUrl();
        httpClient.get(context, url, URLManager.addUserCookie(), null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                listener.onDownloaded(-1, null);
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {

                if (s == null || s.equals("")) {
                    listener.onDownloaded(-2, null);
                    return;
                }

                try {
                    JSONObject result = new JSONObject(s);
                    // With no default given, optInt returns 0 when code is absent, so such a reply
                    // is treated as success if it carries a data array.
                    int code = result.optInt("code");
                    if (code == 0) {
                        JSONArray data = result.optJSONArray("data");
                        if (data != null && data.length() > 0) {
                            List<SchoolMeta> resultList = new ArrayList<SchoolMeta>();

                            for(int x=0; x<data.length(); x++) {
                                JSONObject meta = data.optJSONObject(x);
                                SchoolMeta schoolMeta = new SchoolMeta();
                                // Missing fields take org.json's defaults: 0 from optInt and an
                                // empty string from optString.
                                schoolMeta.id = meta.optInt("id");
                                schoolMeta.nameEn = meta.optString("school_name_en");
                                schoolMeta.nameZh = meta.optString("school_name");
                                schoolMeta.logo = meta.optString("school_logo");
                                schoolMeta.rank = meta.optInt("school_rank");
                                schoolMeta.tuitionString = meta.optString("tuition");
                                schoolMeta.accept_ratioString = meta.optString("accept_ratio");
                                schoolMeta.rd = meta.optString("rd");

                                JSONArray attrs = meta.optJSONArray("attributes");
                                // attrs is assigned only when the array is present and non-empty;
                                // otherwise SchoolMeta keeps its own value for it.
                                if (attrs != null && attrs.length() > 0) {
                                    schoolMeta.attrs = new String[attrs.length()];
                                    for (int y=0; y<attrs.length(); y++) {
                                        schoolMeta.attrs[y] = attrs.optString(y);
                                    }
                                }

                                resultList.add(schoolMeta);
                            }

                            listener.onDownloaded(0, resultList);
                            return;

                        } else if (data != null && data.length() == 0) {
                            // With code 0 and no favorites, callers get an empty list rather than
                            // null.
                            listener.onDownloaded(0, new ArrayList<SchoolMeta>());
                            return;
                        }
                    }

                } catch (JSONException e) {
                    Loger.e("loadSchoolList parse result to json error", e);
                }

                listener.onDownloaded(-2, null);
            }
        });
    }


    /**
     * As loadFavoriteList calls it, code 0 comes with a non-null list, and -1 and -2 come with
     * null.
     */
    public interface OnFavoriteDownloadListener {
        void onDownloaded(int code, List<SchoolMeta> data);
   }

    /**
     * State 0 means the cache now matches the server's reply, -1 means a rejected or unreadable
     * reply, and -2 means a transport failure.
     */
    public interface FavoriteStateListener {
        void onStateChanged(int state);
   }
}
