/*
 * Checks the server for a newer app version and keeps update-prompt bookkeeping in shared
 * preferences. A single eagerly created instance offers getters and setters for the last version
 * seen and two stored long times. checkUpdate sends the installed version over HTTP and reports
 * the parsed result through CheckUpdateListener as an integer code. When an upgrade is found, its
 * version is recorded before the callback runs.
 */
package com.zaldalix.xiliuji.processor;

import com.zaltador.android.Configuration;
import com.zaltador.android.tools.Loger;
import com.zaltador.android.tools.system.SystemUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateProcessor {
    /**
     * Created when the class loads, but the constructor touches nothing.
     * Configuration.sharedPreferences only has to be ready when a getter, a setter or the
     * checkUpdate callback first uses it.
     */
    private static CheckUpdateProcessor ourInstance = new CheckUpdateProcessor();

    private static final String SP_KEY_LAST_CHECK_VERSION = "SP_KEY_LAST_CHECK_VERSION";
    private static final String SP_KEY_DAILY_CHECK_TIME = "SP_KEY_DAILY_CHECK_TIME";
    private static final String SP_KEY_LATER_CHECK_TIME = "SP_KEY_LATER_CHECK_TIME";

    public static CheckUpdateProcessor getInstance() {
        return ourInstance;
    }

    private CheckUpdateProcessor() {
    }

    public String getLastCheckVersion() {
        // Defaults to an empty string when no check has stored a version.
        return Configuration.sharedPreferences.getString(SP_KEY_LAST_CHECK_VERSION, "");
    }

    public long getDailyCheckTime() {
        // Both time values default to 0 when never set. The class stores whatever long the caller
        // supplies and does not interpret it.
        return Configuration.sharedPreferences.getLong(SP_KEY_DAILY_CHECK_TIME, 0);
    }

    public long getLaterCheckTime() {
        return Configuration.sharedPreferences.getLong(SP_KEY_LATER_CHECK_TIME, 0);
    }

    public void setLastCheckVersion(String version) {
        Configuration.sharedPreferences.edit().putString(SP_KEY_LAST_CHECK_VERSION, version).commit();
    }

    public void setDailyCheckTime(long dailyCheckTime) {
        Configuration.sharedPreferences.edit().putLong(SP_KEY_DAILY_CHECK_TIME, dailyCheckTime).commit();
    }

    public void setLaterCheckTime(long laterCheckTime) {
        Configuration.sharedPreferences.edit().putLong(SP_KEY_LATER_CHECK_TIME, laterCheckTime).commit();
    }

    /**
     * Codes passed to the listener: -1 for an HTTP failure, -2 for an unparsable body, 1 for an
     * available upgrade with info, and 2 for success without data or without an upgrade object.
     * Any other non-zero server code is passed through unchanged with null info.
     */
    public void checkUpdate(final CheckUpdateListener listener) {
        String version = SystemUtil.getVersion();
        String url = URLManager.getCheckUpdateUrl(version);
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.get(url, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The status code and body are discarded, so every transport failure maps to -1.
                listener.onChecked(-1, null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    int code = response.optInt("code", -1);
                    if (code == 0) {
                        JSONObject data = response.optJSONObject("data");
                        if (data != null) {
                            JSONObject upgrade = data.optJSONObject("upgrade");
                            if (upgrade != null) {
                                UpdateInfo info = new UpdateInfo();
                                info.version = upgrade.optString("version");
                                info.size = upgrade.optString("size");
                                info.url = upgrade.optString("url");
                                info.desc = upgrade.optString("desc");
                                // Only force equal to 1 marks a forced update; a missing or
                                // different value leaves the update optional.
                                int force = upgrade.optInt("force", 0);
                                if (force == 1) {
                                    info.force = true;
                                } else {
                                    info.force = false;
                                }
                                // The version is stored before the callback, so a listener that
                                // calls getLastCheckVersion already sees it. Missing fields arrive
                                // as empty strings from optString.
                                setLastCheckVersion(info.version);

                                listener.onChecked(1, info);
                            } else {
                                listener.onChecked(2, null);
                            }
                        } else {
                            listener.onChecked(2, null);
                        }
                    } else {
                        // Here the code is non-zero; a server code of 3, for example, reaches the
                        // listener as 3.
                        listener.onChecked(response.optInt("code", -1), null);
                    }

                } catch (JSONException e) {
                    Loger.e("checkUpdate.onSuccess() JSONException", e);
                    listener.onChecked(-2, null);
                }
            }
        });
    }

    /**
     * Non-static inner class, so instances can only be created through an outer instance, as
     * checkUpdate does.
     */
    public class UpdateInfo {
        public String version;
        public String url;
        public String desc;
        public String size;
        public boolean force;
    }
    public interface CheckUpdateListener {
        void onChecked(int code, UpdateInfo info);
    }
}
