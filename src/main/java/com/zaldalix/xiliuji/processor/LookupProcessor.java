/*
 * Builds school-search requests from a keyword, sort order, page and LookupMeta filters, sends
 * them with AsyncHttpClient and turns the JSON reply into SchoolMeta objects handed to
 * LookupListener. It also parses filter-definition JSON, such as asset text read by
 * getLookupFilterCondition, into LookupListMeta or LookupGroupCondition. The one eagerly created
 * instance holds no fields, so calls do not depend on each other or on their order. doLookup
 * returns at once, and its outcome arrives later through onLookupFinish: rc 0 with a list, -1 for
 * a reply that could not be used, or -2 for a failed request.
 */
package com.zaldalix.xiliuji.processor;

import android.content.Context;

import com.zaltador.android.tools.Loger;
import com.zaltador.android.tools.system.SystemUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.zaldalix.xiliuji.data.model.LookupGroupCondition;
import com.zaldalix.xiliuji.data.model.LookupGroupMeta;
import com.zaldalix.xiliuji.data.model.LookupListMeta;
import com.zaldalix.xiliuji.data.model.LookupMeta;
import com.zaldalix.xiliuji.data.model.SchoolMeta;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LookupProcessor {

    private LookupProcessor() {
    }

    /**
     * Created when the class loads, so getInstance needs no locking and every caller shares this
     * one object.
     */
    private static LookupProcessor ourInstance = new LookupProcessor();

    public static LookupProcessor getInstance() {
        return ourInstance;
    }

    public String getLookupFilterCondition(Context context, String fileName) {
        // Returns the asset contents as text; the context argument plays no part in the read.
        String result = new String(SystemUtil.readAssetsFile(fileName));
        return result;
    }

    /**
     * Every query parameter is appended to the search URL before one asynchronous GET is issued.
     * isLoadMore is never sent to the server; the response handler hands it back unchanged in the
     * callback.
     */
    public void doLookup(final String keyword, LookupMeta condition, int order, final boolean isLoadMore, int pageNo, final LookupListener listener) {
        StringBuilder sb = new StringBuilder(URLManager.getSearchSchoolUrl());
        // pageNo is zero-based, the API counts pages from 1
        if (pageNo > 0) {
            // For example, pageNo 2 sends &p=3, while pageNo 0 or a negative value sends no p
            // parameter at all.
            sb.append("&p=").append(pageNo + 1);
        }
        sb.append("&order=");
        // Maps the caller's order values 1, 2 and 3 to API values 2, 3 and 4. Any other value,
        // including 0, falls back to 1, so order is always present in the URL.
        if (order == 1) {
            sb.append("2");
        } else if (order == 2) {
            sb.append("3");
        } else if (order == 3) {
            sb.append("4");
        } else {
            sb.append("1");
        }
        // A null or empty keyword adds no q. If UTF-8 encoding threw, &q= would stay with an empty
        // value and the request would still go out.
        if (keyword != null && !keyword.equals("")) {
            sb.append("&q=");
            try {
                sb.append(URLEncoder.encode(keyword, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Loger.e("URLEncoder.encode()", e);
            }
        }
        if (condition != null) {
            // Multi-value filters are joined with the | separator and then encoded as a whole, so
            // the separator travels as %7C; if join yields A|B, the URL gets &attr=A%7CB. A null
            // or empty list leaves the parameter out.
            if (condition.mSchoolTypes != null && condition.mSchoolTypes.size() > 0) {
                sb.append("&attr=");
                try {
                    String urlParam = URLEncoder.encode(URLManager.join(condition.mSchoolTypes.toArray(), "|"), "UTF-8");
                    sb.append(urlParam);
                } catch (UnsupportedEncodingException e) {
                    Loger.e("URLEncoder.encode()", e);
                }
            }
            if (condition.mRanks != null && condition.mRanks.size() > 0) {
                sb.append("&rank=");
                try {
                    String urlParam = URLEncoder.encode(URLManager.join(condition.mRanks.toArray(), "|"), "UTF-8");
                    sb.append(urlParam);
                } catch (UnsupportedEncodingException e) {
                    Loger.e("URLEncoder.encode()", e);
                }
            }
            if (condition.mFees != null && condition.mFees.size() > 0) {
                sb.append("&fee=");
                try {
                    String urlParam = URLEncoder.encode(URLManager.join(condition.mFees.toArray(), "|"), "UTF-8");
                    sb.append(urlParam);
                } catch (UnsupportedEncodingException e) {
                    Loger.e("URLEncoder.encode()", e);
                }
            }
            if (condition.mStates != null && condition.mStates.size() > 0) {
                sb.append("&state=");
                try {
                    String urlParam = URLEncoder.encode(URLManager.join(condition.mStates.toArray(), "|"), "UTF-8");
                    sb.append(urlParam);
                } catch (UnsupportedEncodingException e) {
                    Loger.e("URLEncoder.encode()", e);
                }
            }
            // Score thresholds are appended as given, without URL encoding, and only when they are
            // non-empty.
            if (condition.mTOFELMin != null && !condition.mTOFELMin.equals("")) {
                sb.append("&ug_toefl_min=").append(condition.mTOFELMin);
            }
            if (condition.mSATAvg != null && !condition.mSATAvg.equals("")) {
                sb.append("&ug_sat_avg=").append(condition.mSATAvg);
            }
            if (condition.mSAT2 != null && !condition.mSAT2.equals("")) {
                sb.append("&ug_sat2=").append(condition.mSAT2);
            }
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(sb.toString(), new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Stays -1 because it is only reached when no success path has returned. A non-200
                // status, a non-zero code, a missing data object or list, or any parsing exception
                // all end at the failure call below.
                int errorCode = -1;
                if (statusCode == 200) {
                    try {
                        int code = response.optInt("code");
                        if (code == 0) {
                            JSONObject data = response.optJSONObject("data");
                            if (data != null) {
                                JSONArray schools = data.optJSONArray("list");
                                // A non-empty list builds one SchoolMeta per entry. An entry that
                                // is not an object makes school null, and the resulting exception
                                // is caught below, failing the whole page with -1.
                                if (schools != null && schools.length() > 0) {
                                    List<SchoolMeta> schoolList = new ArrayList<SchoolMeta>();
                                    for (int i = 0; i < schools.length(); i++) {
                                        JSONObject school = schools.optJSONObject(i);
                                        SchoolMeta schoolMeta = new SchoolMeta();
                                        schoolMeta.id = school.optInt("id");
                                        schoolMeta.uri = school.optString("uri");
                                        JSONObject name = school.optJSONObject("name");
                                        // optString gives an empty string for a missing key, hence
                                        // the empty checks. The Chinese name falls back to the
                                        // English one, so a school with only en_us gets that text
                                        // in both fields; without a name object, both fields stay
                                        // unset.
                                        if (name != null) {
                                            String enName = name.optString("en_us");
                                            if (enName != null && !enName.equals("")) {
                                                schoolMeta.nameEn = enName;
                                            }
                                            String tmp = name.optString("zh_cn");
                                            if (tmp != null && !tmp.equals("")) {
                                                schoolMeta.nameZh = tmp;
                                            } else {
                                                if (enName != null && !enName.equals("")) {
                                                    schoolMeta.nameZh = enName;
                                                }
                                            }
                                        }
                                        schoolMeta.logo = school.optString("logo");
                                        schoolMeta.rank = school.optInt("rank");
                                        schoolMeta.tuition = school.optInt("tuition");
                                        // optDouble gives NaN when accept_ratio is absent, while
                                        // the optInt fields default to 0.
                                        schoolMeta.accept_ratio = school.optDouble("accept_ratio");
                                        JSONArray attrs = school.optJSONArray("attrs");
                                        // attrs stays unset when the array is missing or empty.
                                        if (attrs != null && attrs.length() > 0) {
                                            schoolMeta.attrs = new String[attrs.length()];
                                            for (int j = 0; j < attrs.length(); j++) {
                                                schoolMeta.attrs[j] = attrs.optString(j);
                                            }
                                        }
                                        // Only the rd value of ug_app_dl is kept.
                                        JSONObject ug_app_dl = school.optJSONObject("ug_app_dl");
                                        if (ug_app_dl != null) {
                                            schoolMeta.rd = ug_app_dl.optString("rd");
                                        }
                                        schoolList.add(schoolMeta);
                                    }
                                    listener.onLookupFinish(0, isLoadMore, schoolList);
                                    return;
                                } else if (schools != null && schools.length() == 0) {
                                    listener.onLookupFinish(0, isLoadMore, new ArrayList<SchoolMeta>());
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Loger.e("doLookup parse result to json error", e);
                    }
                }
                listener.onLookupFinish(errorCode, isLoadMore, null);
            }

            // Transport failures, whether the error body is text or JSON, report -2 with a null
            // list.
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                int errorCode = -2;
                listener.onLookupFinish(errorCode, isLoadMore, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t,
                                  JSONObject errorResponse) {
                int errorCode = -2;
                listener.onLookupFinish(errorCode, isLoadMore, null);
            }

        });

    }

    /**
     * Returns null for null or empty text or malformed JSON. Otherwise returns a meta whose
     * mConditions is a LinkedHashMap in filter order, skipping entries with an empty key or value;
     * a repeated key keeps its first position but takes the last value. A missing or empty filter
     * array still returns the meta, with mConditions left as LookupListMeta sets it. A filter
     * entry that is not an object makes getJSONObject throw, which turns the whole result into
     * null.
     */
    public LookupListMeta parseLookupListCondition(String result) {
        if (result != null && !result.equals("")) {
            LookupListMeta meta = new LookupListMeta();
            try {
                JSONObject jobj = new JSONObject(result);
                meta.mTitle = jobj.optString("title", "");
                meta.mType = jobj.optString("type", "");
                JSONArray items = jobj.optJSONArray("filter");
                if (items != null && items.length() > 0) {
                    meta.mConditions = new LinkedHashMap<String, String>();
                    for (int i = 0; i < items.length(); i++) {
                        String key = items.getJSONObject(i).optString("key", "");
                        String value = items.getJSONObject(i).optString("value", "");
                        if (!key.equals("") && !value.equals("")) {
                            meta.mConditions.put(key, value);
                        }
                    }
                }
                return meta;
            } catch (JSONException e) {
                Loger.e("parseLookupListCondition error", e);
            }
        }
        return null;
    }

    /**
     * Unlike parseLookupListCondition, a missing or empty filter array returns null here. Groups
     * keep array order and non-object entries are skipped. Each group's conditions go into a
     * HashMap, so their order is not kept, and pairs with an empty key or value are dropped. A
     * group without a list is still added, its mConditions left as LookupGroupMeta sets it.
     */
    public LookupGroupCondition parseLookupGroupCondition(String result) {
        if (result != null && !result.equals("")) {
            LookupGroupCondition condition = new LookupGroupCondition();
            try {
                JSONObject jobj = new JSONObject(result);
                condition.mTitle = jobj.optString("title", "");
                condition.mType = jobj.optString("type", "");
                JSONArray groups = jobj.optJSONArray("filter");
                if (groups != null && groups.length() > 0) {
                    condition.mConditions = new ArrayList<LookupGroupMeta>();
                    for (int i = 0; i < groups.length(); i++) {
                        JSONObject jgroup = groups.optJSONObject(i);
                        if (jgroup != null) {
                            LookupGroupMeta meta = new LookupGroupMeta();
                            meta.mGroupName = jgroup.optString("group");
                            JSONArray conditions = jgroup.optJSONArray("list");
                            if (conditions != null && conditions.length() > 0) {
                                meta.mConditions = new HashMap<String, String>();
                                for (int j = 0; j < conditions.length(); j++) {
                                    JSONObject jcondition = conditions.optJSONObject(j);
                                    if (jcondition != null) {
                                        String key = jcondition.optString("key");
                                        String value = jcondition.optString("value");
                                        if (!key.equals("") && !value.equals("")) {
                                            meta.mConditions.put(key, value);
                                        }
                                    }
                                }
                            }
                            condition.mConditions.add(meta);
                        }
                    }
                    return condition;
                }
            } catch (JSONException e) {
                Loger.e("parseLookupListCondition error", e);
            }
        }
        return null;
    }

    /**
     * rc is 0 on success, -1 when the reply could not be used and -2 when the request failed.
     * schoolList is null unless rc is 0.
     */
    public interface LookupListener {

        public void onLookupFinish(int rc, boolean isLoadMore, List<SchoolMeta> schoolList);

    }

}
