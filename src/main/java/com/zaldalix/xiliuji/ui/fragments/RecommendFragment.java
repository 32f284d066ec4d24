/*
 * Shows a list of recommended schools for one of three tiers (0, 1, 2), picked with three tab
 * buttons. The chosen tier lives in the host activity's mRecommendFlag, and the fetched lists are
 * cached in its mTempDatas map under the keys "recommend_0" to "recommend_2". loadingRecommendData
 * is the central path. It first decides between a not-logged-in panel, a no-profile panel and the
 * list; for the list it uses a cached tier if one exists, otherwise it fetches every tier through
 * RecommendProcessor, shows one and caches them all. Coming back from a screen started with either
 * request code clears the cache and reloads.
 */
package com.zaldalix.xiliuji.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltador.android.core.BaseFragment;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.SchoolMeta;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.processor.RecommendProcessor;
import com.zaldalix.xiliuji.processor.UserProcessor;
import com.zaldalix.xiliuji.ui.activities.SchoolListActivity;
import com.zaldalix.xiliuji.ui.activities.SchoolListAdapter;
import com.zaldalix.xiliuji.ui.activities.SchoolMetaActivity;
import com.zaldalix.xiliuji.ui.activities.UserCenterActivity;
import com.zaldalix.xiliuji.ui.activities.UserProfileActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecommendFragment extends BaseFragment {

    /**
     * Request codes passed to startActivityForResult; onActivityResult treats both the same way,
     * by clearing the cache and reloading.
     */
    public static final int RESULT_CODE_LOGIN = 292;
    public static final int RESULT_CODE_CHANGE_PROFILE = 291;
    private TextView mReachBtn;
    private TextView mMatchBtn;
    private TextView mSafeBtn;
    private ListView mSchoolList;
    /**
     * Backing list shared with mAapter; it is refilled in place with clear and addAll, never
     * reassigned, so the adapter keeps reading the same list object.
     */
    private List<SchoolMeta> mSchoolMetas = new ArrayList<SchoolMeta>();
    private SchoolListAdapter mAapter;
    private View mListLoadingContent;
    /**
     * Set before a fetch starts and cleared in its callback; while it is true, a call that misses
     * the cache starts no second request.
     */
    private boolean isLoading = false;
    private View mReloadBtn;
    /**
     * Host activity; it owns the shared tier flag and cache, so both outlive this fragment's
     * views.
     */
    private SchoolListActivity mActivity;
    private View mEmptyView;
    private View mListErrorContent;
    private View mNotLoginContent;
    private View mLoginBtn;
    private View mNoProfileContent;
    private View mProfileBtn;
    private ImageView mModifyProfileBtn;

    public static RecommendFragment newInstance() {
        RecommendFragment fragment = new RecommendFragment();
        return fragment;
    }

    public RecommendFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not a SchoolListActivity; onCreateView relies
        // on this field being set here first.
        mActivity = (SchoolListActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.fragment_recommend, container, false);
        // Order matters: initData attaches the adapter to mSchoolList and loadingRecommendData
        // toggles panels, so every view must be looked up first.
        initView(convertView);
        initData();
        initListener();
        return convertView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Redraws the tab highlight from the activity-held flag each time the fragment becomes
        // visible.
        drawGearFlag();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so even a cancelled return reloads. Removing the three cache
        // keys forces loadingRecommendData to fetch instead of serving stale lists, and it
        // rechecks login and profile first.
        if (requestCode == RESULT_CODE_CHANGE_PROFILE || requestCode == RESULT_CODE_LOGIN) { // 修改了档案或登录
            // 清空缓存数据
            mActivity.mTempDatas.remove("recommend_0");
            mActivity.mTempDatas.remove("recommend_1");
            mActivity.mTempDatas.remove("recommend_2");
            loadingRecommendData();
        }
    }

    private void initView(View convertView) {
        mReachBtn = (TextView) convertView.findViewById(R.id.reach_btn);
        mMatchBtn = (TextView) convertView.findViewById(R.id.match_btn);
        mSafeBtn = (TextView) convertView.findViewById(R.id.safe_btn);
        mModifyProfileBtn = (ImageView) convertView.findViewById(R.id.modify_profile_btn);
        mSchoolList = (ListView) convertView.findViewById(R.id.school_list);
        mListLoadingContent = convertView.findViewById(R.id.list_loading_content);
        mEmptyView = convertView.findViewById(R.id.empty);
        mListErrorContent = convertView.findViewById(R.id.list_error_content);
        mReloadBtn = convertView.findViewById(R.id.reload_btn);
        mNotLoginContent = convertView.findViewById(R.id.no_login_content);
        mLoginBtn = convertView.findViewById(R.id.login_btn);
        mNoProfileContent = convertView.findViewById(R.id.no_profile_content);
        mProfileBtn = convertView.findViewById(R.id.edit_profile_btn);
        // ListView shows this view by itself when the adapter is empty; loadingRecommendData also
        // sets its visibility directly.
        mSchoolList.setEmptyView(mEmptyView);
    }

    private void initData() {
        mAapter = new SchoolListAdapter(mActivity, mSchoolMetas, 1);
        mSchoolList.setAdapter(mAapter);
        loadingRecommendData();
    }

    private void initListener() {
        mReachBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tab that is already selected does nothing. Example: flag is 1, tap
                // here, so flag becomes 0, "recommend_0" is loaded (from cache if present) and the
                // highlight moves.
                if (mActivity.mRecommendFlag != 0) {
                    MobclickAgent.onEvent(getActivity(), "reachBtnClick");
                    mActivity.mRecommendFlag = 0;
                    loadingRecommendData();
                    drawGearFlag();
                }
            }
        });

        mMatchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity.mRecommendFlag != 1) {
                    MobclickAgent.onEvent(getActivity(), "matchBtnClick");
                    mActivity.mRecommendFlag = 1;
                    loadingRecommendData();
                    drawGearFlag();
                }
            }
        });

        mSafeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity.mRecommendFlag != 2) {
                    MobclickAgent.onEvent(getActivity(), "safeBtnClick");
                    mActivity.mRecommendFlag = 2;
                    loadingRecommendData();
                    drawGearFlag();
                }
            }
        });

        mModifyProfileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "recommend_modifyProfileBtnClick");
                // Logged in: open the profile editor with a request code so the list refreshes on
                // return. Otherwise plain startActivity is used, which delivers no result, so
                // onActivityResult does not run when that screen closes.
                if (UserInfo.getCurrentUserInfo().isLogin()) {
                    startActivityForResult(new Intent(mActivity, UserProfileActivity.class), RESULT_CODE_CHANGE_PROFILE);
                } else {
                    // 先去登陆
                    startActivity(new Intent(mActivity, UserCenterActivity.class));
                }
            }
        });

        mReloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingRecommendData();
            }
        });

        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses RESULT_CODE_CHANGE_PROFILE; either code leads to the same cache clear and
                // reload in onActivityResult.
                startActivityForResult(new Intent(mActivity, UserCenterActivity.class), RESULT_CODE_CHANGE_PROFILE);
            }
        });

        mProfileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(mActivity, UserProfileActivity.class), RESULT_CODE_CHANGE_PROFILE);
            }
        });

        mSchoolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Skips clicks while the backing list is empty; the selected school's id is then
                // passed to the detail screen as the "KEY_SCHOOL_URI" extra.
                if (mSchoolMetas == null || mSchoolMetas.size() <= 0) {
                    return;
                }
                SchoolMeta meta = (SchoolMeta) mSchoolList.getAdapter().getItem(position);

                Intent intent = new Intent(mActivity, SchoolMetaActivity.class);
                intent.putExtra("KEY_SCHOOL_URI", meta.id);
                startActivity(intent);
            }
        });
    }

    /**
     * 描绘档位标志
     */
    private void drawGearFlag() {
        // Clears all three backgrounds first so only the selected tab gets the orange drawable. A
        // flag outside 0 to 2 leaves no tab highlighted and the text colours unchanged.
        mReachBtn.setBackgroundDrawable(null);
        mMatchBtn.setBackgroundDrawable(null);
        mSafeBtn.setBackgroundDrawable(null);

        if (mActivity.mRecommendFlag == 0) {
            mReachBtn.setBackgroundResource(R.drawable.bottom_orange_button);
            mReachBtn.setTextColor(Color.parseColor("#EC7D4A"));
            mMatchBtn.setTextColor(Color.parseColor("#000000"));
            mSafeBtn.setTextColor(Color.parseColor("#000000"));
        } else if (mActivity.mRecommendFlag == 1) {
            mMatchBtn.setBackgroundResource(R.drawable.bottom_orange_button);
            mReachBtn.setTextColor(Color.parseColor("#000000"));
            mMatchBtn.setTextColor(Color.parseColor("#EC7D4A"));
            mSafeBtn.setTextColor(Color.parseColor("#000000"));
        } else if (mActivity.mRecommendFlag == 2) {
            mSafeBtn.setBackgroundResource(R.drawable.bottom_orange_button);
            mReachBtn.setTextColor(Color.parseColor("#000000"));
            mMatchBtn.setTextColor(Color.parseColor("#000000"));
            mSafeBtn.setTextColor(Color.parseColor("#EC7D4A"));
        }
    }

    private void loadingRecommendData() {
        // 判断是否登陆
        if (!UserInfo.getCurrentUserInfo().isLogin()) { // 未登陆
            mSchoolList.setVisibility(View.GONE);
            mListLoadingContent.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.GONE);
            mListErrorContent.setVisibility(View.GONE);
            mNoProfileContent.setVisibility(View.GONE);
            mNotLoginContent.setVisibility(View.VISIBLE);
        } else if (UserProcessor.getInstance().getUserMetaObject() == null) {
            mSchoolList.setVisibility(View.GONE);
            mListLoadingContent.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.GONE);
            mListErrorContent.setVisibility(View.GONE);
            mNotLoginContent.setVisibility(View.GONE);
            mNoProfileContent.setVisibility(View.VISIBLE);
        } else {
            // The key is built from the tier, e.g. flag 2 gives "recommend_2". A key that is
            // present but mapped to null falls through to a fetch.
            if (mActivity.mTempDatas.containsKey("recommend_" + mActivity.mRecommendFlag)) {
                List<SchoolMeta> temp = mActivity.mTempDatas.get("recommend_" + mActivity.mRecommendFlag);
                if (temp != null) {
                    mSchoolMetas.clear();
                    mSchoolMetas.addAll(temp);

                    if (mSchoolMetas != null) {
                        mAapter.notifyDataSetChanged();
                        mListErrorContent.setVisibility(View.GONE);
                        mEmptyView.setVisibility(View.GONE);
                        mListLoadingContent.setVisibility(View.GONE);
                        mNotLoginContent.setVisibility(View.GONE);
                        mNoProfileContent.setVisibility(View.GONE);
                        // A cache hit returns early, so no request is made and isLoading is left
                        // untouched.
                        return;
                    }
                }
            }

            // While a request is pending, a cache miss changes nothing; the pending callback will
            // render whatever tier is selected when it arrives.
            if (!isLoading) {
                isLoading = true;
                mListLoadingContent.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
                mListErrorContent.setVisibility(View.GONE);
                mNoProfileContent.setVisibility(View.GONE);
                mNotLoginContent.setVisibility(View.GONE);
                // One request returns the lists for every tier as a map keyed "recommend_N".
                RecommendProcessor.getInstance().loadRecommendList(mActivity, new RecommendProcessor.OnRecommendListListener() {
                    @Override
                    public void onListLoad(int code, Map<String, List<SchoolMeta>> recommendLists) {
                        // Non-empty success: show the current tier's list (an empty list if its
                        // key is missing) and cache every returned tier. Example: the response
                        // holds recommend_0 to recommend_2 and flag 1 is shown, so later switches
                        // to tabs 0 and 2 come from mTempDatas with no new request.
                        if (code == 0 && recommendLists != null && recommendLists.size() > 0) {
                            mSchoolMetas.clear();
                            List<SchoolMeta> temp = recommendLists.get("recommend_" + mActivity.mRecommendFlag);
                            if (temp != null) {
                                mSchoolMetas.addAll(temp);
                            }
                            mAapter.notifyDataSetChanged();

                            mSchoolList.setVisibility(View.VISIBLE);
                            // 缓存学校列表
                            mActivity.mTempDatas.putAll(recommendLists);
                        } else if (code == 0 && recommendLists != null && recommendLists.size() == 0) {
                            mSchoolMetas.clear();
                            mAapter.notifyDataSetChanged();
                            mEmptyView.setVisibility(View.VISIBLE);
                        } else if (code != 0) {
                            mListErrorContent.setVisibility(View.VISIBLE);
                            mSchoolList.setVisibility(View.GONE);
                        }

                        // Runs on every outcome, so a later call can start a new request and the
                        // spinner never stays up.
                        isLoading = false;
                        mListLoadingContent.setVisibility(View.GONE);
                    }
                });
            }
        }
    }
}
