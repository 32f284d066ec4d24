/*
 * Loads the school recommendation lists with an asynchronous GET that carries the user cookie
 * headers, parses the JSON text reply and hands the result to OnRecommendListListener.
 * parseSchoolMeta converts each of the arrays top, match and base into SchoolMeta objects, stored
 * under the keys recommend_0, recommend_1 and recommend_2. The one eagerly created instance keeps
 * no fields. Its rc values are the reverse of LookupProcessor's: here -1 means the request failed
 * and -2 means the reply could not be used.
 */
package com.zaldalix.xiliuji.processor;

import android.content.Context;

import com.zaltador.android.tools.Loger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zaldalix.xiliuji.data.model.SchoolMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendProcessor {

    private RecommendProcessor() {
    }

    /**
     * Built when the class loads and shared by all callers.
     */
    private static RecommendProcessor ourInstance = new RecommendProcessor();

    public static RecommendProcessor getInstance() {
        return ourInstance;
    }

    /**
     * Returns at once. The Context is handed to AsyncHttpClient, which ties the request to it, and
     * addUserCookie supplies the headers argument.
     */
    public void loadRecommendList(Context context, final OnRecommendListListener listener) {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = URLManager.getRecommendSchoolUrl();
        client.get(context, url, URLManager.addUserCookie(),
                null, new TextHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String result) {
                        // A null or empty body, a non-zero code, a missing data object or bad JSON
                        // all fall through to onListLoad(-2, null).
                        if (result != null && !result.equals("")) {
                            try {
                                JSONObject jobj = new JSONObject(result);
                                int code = jobj.optInt("code");
                                if (code == 0) {
                                    JSONObject data = jobj.optJSONObject("data");
                                    if (data != null) {
                                        // A missing or empty array adds no key, so a successful
                                        // map may hold any subset of the three keys, or none.
                                        Map<String, List<SchoolMeta>> schools = new HashMap<String, List<SchoolMeta>>();
                                        JSONArray topArray = data.optJSONArray("top");
                                        if (topArray != null && topArray.length() > 0) {
                                            List<SchoolMeta> topList = new ArrayList<SchoolMeta>();
                                            for (int i = 0; i < topArray.length(); i++) {
                                                JSONObject school = topArray.optJSONObject(i);
                                                topList.add(parseSchoolMeta(school));
                                            }
                                            schools.put("recommend_0", topList);
                                        }
                                        JSONArray matchArray = data.optJSONArray("match");
                                        if (matchArray != null && matchArray.length() > 0) {
                                            List<SchoolMeta> matchList = new ArrayList<SchoolMeta>();
                                            for (int i = 0; i < matchArray.length(); i++) {
                                                JSONObject school = matchArray.optJSONObject(i);
                                                matchList.add(parseSchoolMeta(school));
                                            }
                                            schools.put("recommend_1", matchList);
                                        }
                                        JSONArray baseArray = data.optJSONArray("base");
                                        if (baseArray != null && baseArray.length() > 0) {
                                            List<SchoolMeta> baseList = new ArrayList<SchoolMeta>();
                                            for (int i = 0; i < baseArray.length(); i++) {
                                                JSONObject school = baseArray.optJSONObject(i);
                                                baseList.add(parseSchoolMeta(school));
                                            }
                                            schools.put("recommend_2", baseList);
                                        }
                                        // rc 0 always comes with a non-null map.
                                        listener.onListLoad(0, schools);
                                        return;
                                    } else if (data != null && data.length() == 0) {
                                        listener.onListLoad(0, new HashMap<String, List<SchoolMeta>>());
                                        return;
                                    }
                                }
                            } catch (JSONException e) {
                                Loger.e("loadSchoolList parse result to json error", e);
                            }
                        }
                        listener.onListLoad(-2, null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String res, Throwable t) {
                        // Reached on an HTTP or network failure.
                        listener.onListLoad(-1, null);
                    }
                });
    }

    /**
     * Reads the recommendation schema, whose keys differ from the search reply: name holds the
     * Chinese name, alongside name_en, school_logo and attributes. Tuition and accept_ratio are
     * kept as strings in tuitionString and accept_ratioString rather than as numbers. Missing keys
     * give 0 or an empty string, and attrs stays unset for a missing or empty array.
     */
    private SchoolMeta parseSchoolMeta(JSONObject jsonObject) {
        SchoolMeta schoolMeta = new SchoolMeta();
        schoolMeta.id = jsonObject.optInt("id");
        schoolMeta.nameEn = jsonObject.optString("name_en");
        schoolMeta.nameZh = jsonObject.optString("name");
        schoolMeta.logo = jsonObject.optString("school_logo");
        schoolMeta.rank = jsonObject.optInt("rank");
        schoolMeta.tuitionString = jsonObject.optString("tuition");
        schoolMeta.accept_ratioString = jsonObject.optString("accept_ratio");
        JSONArray attrs = jsonObject.optJSONArray("attributes");
        if (attrs != null && attrs.length() > 0) {
            schoolMeta.attrs = new String[attrs.length()];
            for (int j = 0; j < attrs.length(); j++) {
                schoolMeta.attrs[j] = attrs.optString(j);
            }
        }

        return schoolMeta;
    }

    /**
     * rc is 0 with the map described above, -1 when the request failed and -2 when the reply could
     * not be used; in both error cases the map is null.
     */
    public interface OnRecommendListListener {
        public void onListLoad(int rc, Map<String, List<SchoolMeta>> subscribes);
    }

}
