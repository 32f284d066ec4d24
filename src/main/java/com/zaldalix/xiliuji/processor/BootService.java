/*
 * Background start-up work that runs on an IntentService worker thread. Each queued start fetches
 * the current user's favorite school ids over HTTP and caches them in shared preferences, then
 * starts the letter service. onHandleIntent runs syncFavoriteSchools first and only afterwards
 * checks for a positive xlj_uid, which it passes as a string to ICometLetterService. The
 * preference key is the same one FavoriteProcessor reads, so both classes share the cached list.
 */
package com.zaldalix.xiliuji.processor;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.zaltador.android.Configuration;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.processor.chat.ICometLetterService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class BootService extends IntentService {
    public static final String ACTION_BOOT = "com.xiliuji.ACTION_BOOT";
    public static final String ACTION_HAS_NEW_LETTERS = "com.xiliuji.ACTION_HAS_NEW_LETTERS";

    /**
     * The same key string that FavoriteProcessor uses privately. The value is the ids, each
     * followed by '&'; ids 3 and 17 give "3&17&".
     */
    public static final String SP_KEY_FAVORITE_LIST = "SP_KEY_FAVORITE_LIST";

    public static final String SP_KEY_HAS_NEW_LETTERS = "SP_KEY_HAS_NEW_LETTERS";

    /**
     * Starts this service to sync the favorite schools and start the letter service.
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionBoot(Context context) {
        // The intent carries no action or extras; onHandleIntent does the same work for any
        // non-null intent.
        Intent intent = new Intent(context, BootService.class);
        context.startService(intent);
    }

    public BootService() {
        super("BootService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            syncFavoriteSchools();

            // Only a user with a positive uid starts the letter service. The favorite sync above
            // has already run by this point, whatever the outcome of this check.
            if (UserInfo.getCurrentUserInfo() != null &&
                    UserInfo.getCurrentUserInfo().xlj_uid > 0) {
                ICometLetterService.startICometService(getApplication(),
                        String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid));
            }
        }
    }


    /**
     * Returns true only when the server answers code 0 with a non-empty data array and the list
     * has been written. Every network, parse or empty-data outcome returns false and leaves the
     * stored list unchanged.
     */
    private boolean syncFavoriteSchools() {
        String urlString = URLManager.getFavoriteListUrl();

        HttpURLConnection urlConn = null;
        try {
            StringBuilder resultData = new StringBuilder();
            URL url = new URL(urlString);
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setConnectTimeout(10000);
            urlConn.setRequestMethod("GET");
            // The current user's uid and ukey are sent as custom request headers, not as query
            // parameters.
            urlConn.setRequestProperty("x-xlj-uid", String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid));
            urlConn.setRequestProperty("x-xlj-ukey", UserInfo.getCurrentUserInfo().xlj_ukey);
            int code = urlConn.getResponseCode();
            // On any non-200 status the body is not read and resultData stays empty. The JSON
            // parse below then fails, and control reaches the JSONException branch, which returns
            // false.
            if (code == HttpURLConnection.HTTP_OK) {
                InputStreamReader in = new InputStreamReader(urlConn.getInputStream());
                BufferedReader buffer = new BufferedReader(in);
                String inputLine;
                while ((inputLine = buffer.readLine()) != null) {
                    resultData.append(inputLine).append("\n");
                }
                in.close();
            }

            JSONObject result = new JSONObject(resultData.toString());
            int errorCode = result.optInt("code", -1);
            if (errorCode == 0) {
                JSONArray data = result.optJSONArray("data");
                if (data != null && data.length() > 0) {
                    StringBuilder favoriteList = new StringBuilder();
                    for(int i=0; i<data.length(); i++) {
                        // optInt yields 0 for an entry that is not numeric, so such an entry is
                        // stored as 0.
                        favoriteList.append(data.optInt(i)).append("&");
                    }
                    // commit() writes synchronously on the worker thread before the method
                    // returns.
                    Configuration.sharedPreferences.edit().putString(SP_KEY_FAVORITE_LIST, favoriteList.toString()).commit();
                } else {
                    return false;
                }
            } else {
                return false;
            }

        } catch (MalformedURLException e) {
            return false;
        } catch (IOException e) {
            return false;
        } catch (JSONException e) {
            return false;
        } finally {
            // The connection is released on every path, including the early returns inside try.
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }

        return true;
    }
}
