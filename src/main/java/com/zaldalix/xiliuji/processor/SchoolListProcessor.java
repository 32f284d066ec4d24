/*
 * Fetches one page of the school list for a sort order and filter settings, and parses it into
 * SchoolMeta objects. loadSchoolList builds the URL from URLManager.getSchoolListUrl and appends a
 * query parameter for each filled-in LookupMeta field. It then issues an asynchronous GET with a
 * TextHttpResponseHandler and hands the result to OnSchoolListListener. addPage plays no part in
 * the request; it is passed back unchanged with the result. Result codes are 0 for a parsed list,
 * -1 for a failed request and -2 for an empty or unusable response.
 */
package com.zaldalix.xiliuji.processor;

import com.zaltador.android.tools.Loger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zaldalix.xiliuji.data.model.LookupMeta;
import com.zaldalix.xiliuji.data.model.SchoolMeta;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolListProcessor {
    public interface OnSchoolListListener
    {
        /**
         * resCode 0 arrives with a non-null list, which may be empty. -1 and -2 arrive with null.
         */
        void onListLoad(int resCode, boolean add, List<SchoolMeta> schoolMeta);
    }

    /**
     * Created eagerly. The private constructor makes getInstance the only way to obtain it.
     */
    private static SchoolListProcessor ourInstance = new SchoolListProcessor();

    public static SchoolListProcessor getInstance() {
        return ourInstance;
    }

    private SchoolListProcessor()
    {
    }


    public void loadSchoolList(int sort, final boolean addPage, int page,
                               LookupMeta lookupMeta, final OnSchoolListListener listener)
    {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        // page is incremented before use, so page 0 asks URLManager for page 1.
        String url = URLManager.getSchoolListUrl(sort, page+1);
        StringBuilder sb = new StringBuilder(url);
        if(null != lookupMeta)
        {
            // List filters are joined with "|" and then URL-encoded as UTF-8. For example, types A
            // and B become A|B, which is sent as A%7CB. A null or empty list adds nothing.
            if (null != lookupMeta.mSchoolTypes && lookupMeta.mSchoolTypes.size() > 0)
            {
                sb.append("&attr=");
                try {
                    sb.append(URLEncoder.encode(URLManager.join(lookupMeta.mSchoolTypes.toArray(), "|"), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    Loger.e("URLEncoder.encode()", e);
                }
            }

            if (null != lookupMeta.mRanks && lookupMeta.mRanks.size() > 0)
            {
                sb.append("&rank=");
                try {
                    sb.append(URLEncoder.encode(URLManager.join(lookupMeta.mRanks.toArray(), "|"), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    Loger.e("URLEncoder.encode()", e);
                }
            }

            if (null != lookupMeta.mFees && lookupMeta.mFees.size() > 0)
            {
                sb.append("&tuition=");
                try {
                    sb.append(URLEncoder.encode(URLManager.join(lookupMeta.mFees.toArray(), "|"), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    Loger.e("URLEncoder.encode()", e);
                }
            }

            if (null != lookupMeta.mStates && lookupMeta.mStates.size() > 0)
            {
                sb.append("&state=");
                try {
                    sb.append(URLEncoder.encode(URLManager.join(lookupMeta.mStates.toArray(), "|"), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    Loger.e("URLEncoder.encode()", e);
                }
            }

            // The score thresholds are appended as raw strings without URL encoding. An empty
            // string counts as unset.
            if (null != lookupMeta.mTOFELMin && !lookupMeta.mTOFELMin.equals(""))
            {
                sb.append("&ug_toefl_min=").append(lookupMeta.mTOFELMin);
            }

            if (null != lookupMeta.mSATAvg && !lookupMeta.mSATAvg.equals(""))
            {
                sb.append("&ug_sat_avg=").append(lookupMeta.mSATAvg);
            }

            if (null != lookupMeta.mSAT2 && !lookupMeta.mSAT2.equals(""))
            {
                sb.append("&ug_sat2=").append(lookupMeta.mSAT2);
            }
        }

        httpClient.get(sb.toString(), new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                // Every HTTP or network failure gives -1, whatever the status.
                listener.onListLoad(-1, addPage, null);
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                // An empty or null body is reported as -2 before any parsing is tried.
                if(null == s || s.equals(""))
                {
                    listener.onListLoad(-2, addPage, null);
                    return;
                }

                try {
                    JSONObject jObject = new JSONObject(s);
                    // optInt returns 0 when "code" is absent or not numeric, so such a body takes
                    // the success path.
                    int code = jObject.optInt("code");
                    if(code == 0) // 获取成功啦
                    {
                        JSONObject data = jObject.optJSONObject("data");
                        if(null != data)
                        {
                            JSONArray list = data.optJSONArray("list");
                            // A non-empty "list" is converted element by element. An empty list is
                            // a successful empty result, and a missing list falls through to -2.
                            if(null != list && list.length() > 0) // 有大学
                            {
                                List<SchoolMeta> schoolArray = new ArrayList<SchoolMeta>();
                                for(int x = 0; x < list.length(); x++)
                                {
                                    JSONObject jo = list.optJSONObject(x);
                                    SchoolMeta school = new SchoolMeta();
                                    // optInt and optString give 0 or "" for missing fields instead
                                    // of throwing, so incomplete school entries still load.
                                    school.id = jo.optInt("id");
                                    school.uri = jo.optString("uri");
                                    JSONObject name = jo.optJSONObject("name");
                                    if(null != name)
                                    {
                                        String nameEn = name.optString("en_us");
                                        if(null != nameEn && !nameEn.equals(""))
                                        {
                                            school.nameEn = nameEn;
                                        }
                                        String nameZh = name.optString("zh_cn");
                                        // When zh_cn is empty, nameZh takes the English name. For
                                        // example, {"en_us":"X"} sets both names to X. When both
                                        // names are empty, neither field is assigned.
                                        if(null != nameZh && !nameZh.equals(""))
                                        {
                                            school.nameZh = nameZh;
                                        }
                                        else
                                        {
                                            if(null != nameEn && !nameEn.equals(""))
                                            {
                                                school.nameZh = nameEn;
                                            }
                                        }
                                    }
                                    school.logo = jo.optString("logo");
                                    school.rank = jo.optInt("rank");
                                    school.tuition = jo.optInt("tuition");
                                    // optDouble gives NaN when accept_ratio is missing or not
                                    // numeric.
                                    school.accept_ratio = jo.optDouble("accept_ratio");
                                    JSONArray attrs = jo.optJSONArray("attrs");
                                    // attrs is assigned only when the array is non-empty.
                                    // Otherwise the field keeps the value SchoolMeta starts with.
                                    if(null != attrs && attrs.length() > 0)
                                    {
                                        school.attrs = new String[attrs.length()];
                                        for(int y = 0; y < attrs.length(); y++)
                                        {
                                            school.attrs[y] = attrs.optString(y);
                                        }
                                    }

                                    JSONObject ugAppDl = jo.optJSONObject("ug_app_dl");
                                    if(null != ugAppDl)
                                    {
                                        // Only the "rd" value is taken from ug_app_dl.
                                        school.rd = ugAppDl.optString("rd");
                                    }

                                    schoolArray.add(school);
                                }

                                listener.onListLoad(0, addPage, schoolArray);
                                return;
                            }
                            else if(null != list && list.length() == 0) // 没大学呢
                            {
                                listener.onListLoad(0, addPage, new ArrayList<SchoolMeta>());
                                return;
                            }
                        }
                    }
                } catch (JSONException e) {
                    // The parse error is logged and control falls through to the -2 callback
                    // below.
                    Loger.e("loadSchoolList parse result to json error", e);
                }

                // Reached for every success-status response that did not return early: a non-zero
                // code, missing data, a missing list or a parse error.
                listener.onListLoad(-2, addPage, null);
            }
        });
    }
}
