/*
 * Loads the detail record of one school by id and passes its "data" object on as JSON text.
 * loadSchoolMeta sends an asynchronous GET to URLManager.getSchoolDetailUrl(id). It calls
 * OnSchoolMetaListener once: with 0 and the data text, or with -1 and null after a failed request,
 * a non-zero or missing code, a missing data object or unparseable text.
 */
package com.zaldalix.xiliuji.processor;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolMetaProcessor {

    public interface OnSchoolMetaListener
    {
        void onSchoolMetaLoaded(int statusCode, String meta);
    }

    private static SchoolMetaProcessor ourInstance = new SchoolMetaProcessor();

    public static SchoolMetaProcessor getInstance() {
        return ourInstance;
    }

    private SchoolMetaProcessor() {
    }

    public void loadSchoolMeta(int id, final OnSchoolMetaListener listener)
    {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.get(URLManager.getSchoolDetailUrl(id), new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                listener.onSchoolMetaLoaded(-1, null);
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                try {
                    JSONObject jObj = new JSONObject(s);
                    // The -1 default makes a response without "code" count as a failure.
                    int code = jObj.optInt("code", -1);
                    if(0 == code)
                    {
                        JSONObject jData = jObj.optJSONObject("data");
                        if (jData != null) {
                            // The data object is turned back into text with toString instead of a
                            // model, so parsing is left to the listener.
                            listener.onSchoolMetaLoaded(0, jData.toString());
                            return;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                listener.onSchoolMetaLoaded(-1, null);
            }
        });
    }
}
