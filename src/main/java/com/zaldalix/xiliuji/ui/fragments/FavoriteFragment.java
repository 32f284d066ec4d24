/*
 * Shows the signed-in user's favorite schools inside a SchoolListActivity. Every onStart and every
 * reload tap goes through loadingFavoriteData. That method shows a login prompt when signed out.
 * Otherwise it reuses the list cached in the activity's mTempDatas under "favorite", or downloads
 * it through FavoriteProcessor while switching between the loading, empty, error and list views.
 * The adapter wraps mSchoolMetas, so results are copied into that same list and the adapter is
 * then notified. Tapping a row opens SchoolMetaActivity for that school's id.
 */
package com.zaldalix.xiliuji.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaltador.android.core.BaseFragment;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.SchoolMeta;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.processor.FavoriteProcessor;
import com.zaldalix.xiliuji.ui.activities.SchoolListActivity;
import com.zaldalix.xiliuji.ui.activities.SchoolListAdapter;
import com.zaldalix.xiliuji.ui.activities.SchoolMetaActivity;
import com.zaldalix.xiliuji.ui.activities.UserCenterActivity;

import java.util.ArrayList;
import java.util.List;

public class FavoriteFragment extends BaseFragment {

    /**
     * The host activity also owns the mTempDatas cache that this fragment reads and fills.
     */
    private SchoolListActivity      mActivity;

    private ListView                mSchoolList;
    private View                    mListLoadingContent;
    private View                    mEmptyView;
    private View                    mListErrorContent;
    private View                    mNotLoginContent;
    private View                    mReloadBtn;
    private View                    mLoginBtn;

    private SchoolListAdapter       mAapter;
    /**
     * The adapter keeps this same list instance, so the code clears and refills it in place
     * instead of replacing it.
     */
    private List<SchoolMeta>        mSchoolMetas = new ArrayList<SchoolMeta>();

    /**
     * Set while a download is in flight, so a reload tap during the onStart load does not start a
     * second request.
     */
    private boolean                 isLoading = false;

    public static FavoriteFragment newInstance(){
        FavoriteFragment fragment = new FavoriteFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to any activity other than SchoolListActivity throws ClassCastException here.
        mActivity = (SchoolListActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.fragment_favorite, container, false);
        // initView must run first, because initData and initListener use the views it looks up.
        initView(convertView);
        initData();
        initListener();
        return convertView;
    }

    @Override
    public void onStart() {
        super.onStart();
        loadingFavoriteData();
    }

    private void initView(View convertView){
        mSchoolList = (ListView) convertView.findViewById(R.id.school_list);
        mListLoadingContent = convertView.findViewById(R.id.list_loading_content);
        mEmptyView = convertView.findViewById(R.id.empty);
        mListErrorContent = convertView.findViewById(R.id.list_error_content);
        mReloadBtn = convertView.findViewById(R.id.reload_btn);
        mNotLoginContent = convertView.findViewById(R.id.no_login_content);
        mLoginBtn = convertView.findViewById(R.id.login_btn);

        // The ListView shows the empty view automatically whenever the adapter has no items.
        mSchoolList.setEmptyView(mEmptyView);
    }

    private void initData(){
        mAapter = new SchoolListAdapter(mActivity, mSchoolMetas, 2);
        mSchoolList.setAdapter(mAapter);
    }

    private void initListener(){
        mReloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingFavoriteData();
            }
        });

        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.startActivity(new Intent(mActivity, UserCenterActivity.class));
            }
        });

        mSchoolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Taps are ignored while the list is empty. position indexes the adapter, which
                // wraps mSchoolMetas.
                if (mSchoolMetas != null && mSchoolMetas.size() > 0) {
                    SchoolMeta meta = (SchoolMeta) mSchoolList.getAdapter().getItem(position);
                    Intent intent = new Intent(mActivity, SchoolMetaActivity.class);
                    intent.putExtra("KEY_SCHOOL_URI", meta.id);
                    startActivity(intent);
                }
            }
        });
    }

    private void loadingFavoriteData(){
        // When signed out, every other state view is hidden, leaving only the login prompt.
        if(!UserInfo.getCurrentUserInfo().isLogin()){
            mSchoolList.setVisibility(View.GONE);
            mListLoadingContent.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.GONE);
            mListErrorContent.setVisibility(View.GONE);

            mNotLoginContent.setVisibility(View.VISIBLE);
        } else {
            // A cache hit skips the network and returns early. Only a successful non-empty
            // download is cached, so an empty result is fetched again on every onStart.
            if (mActivity.mTempDatas.containsKey("favorite")) {
                List<SchoolMeta> temp = mActivity.mTempDatas.get("favorite");
                if (temp != null) {
                    mSchoolMetas.clear();
                    mSchoolMetas.addAll(temp);
                    if (mSchoolMetas != null) {
                        mSchoolList.setVisibility(View.VISIBLE);
                        mAapter.notifyDataSetChanged();

                        mListErrorContent.setVisibility(View.GONE);
                        mEmptyView.setVisibility(View.GONE);
                        mListLoadingContent.setVisibility(View.GONE);

                        mNotLoginContent.setVisibility(View.GONE);
                        return;
                    }
                }
            }

            // While a load is already running, this call changes nothing; the pending callback
            // updates the views when it arrives.
            if (!isLoading) {
                isLoading = true;
                mListLoadingContent.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
                mListErrorContent.setVisibility(View.GONE);
                mNotLoginContent.setVisibility(View.GONE);
                FavoriteProcessor.getInstance().loadFavoriteList(mActivity, new FavoriteProcessor.OnFavoriteDownloadListener() {
                    @Override
                    public void onDownloaded(int code, List<SchoolMeta> favoriteList) {
                        // There are three outcomes. Success with items fills and caches the list.
                        // Success with no items clears the list and shows the empty view, without
                        // caching. A nonzero code shows the error view and hides the list. A zero
                        // code with a null list matches no branch and only hides the loading view.
                        if (code == 0 && favoriteList != null && favoriteList.size() > 0) {
                            mSchoolMetas.clear();
                            mSchoolMetas.addAll(favoriteList);
                            mSchoolList.setVisibility(View.VISIBLE);
                            mAapter.notifyDataSetChanged();
                            // The downloaded list object itself is cached, not the fragment's
                            // mSchoolMetas copy.
                            mActivity.mTempDatas.put("favorite", favoriteList);
                        } else if (code == 0 && favoriteList != null && favoriteList.size() == 0) {
                            mSchoolMetas.clear();
                            mAapter.notifyDataSetChanged();
                            mEmptyView.setVisibility(View.VISIBLE);
                        } else if (code != 0) {
                            mListErrorContent.setVisibility(View.VISIBLE);
                            mSchoolList.setVisibility(View.GONE);
                        }
                        // The flag is reset and the spinner hidden on every outcome, which lets
                        // the reload button work again.
                        isLoading = false;
                        mListLoadingContent.setVisibility(View.GONE);
                    }
                });
            }
        }
    }
}
