/*
 * Switches one fragment container between a school list, recommendations and favorites using three
 * toggle buttons, highlighting the chosen one in orange and the others in the holo style.
 * mStateFlag records the tab on screen, so tapping the current tab again does nothing. Public
 * fields expose flags and a cache of school lists keyed by string. A local broadcast receiver is
 * registered in initData and unregistered in onDestroy, and it drops the "favorite" entry from
 * that cache whenever favorites change.
 */
package com.zaldalix.xiliuji.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.zaltador.android.core.BaseFragmentActivity;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.LookupMeta;
import com.zaldalix.xiliuji.data.model.SchoolMeta;
import com.zaldalix.xiliuji.ui.fragments.FavoriteFragment;
import com.zaldalix.xiliuji.ui.fragments.RecommendFragment;
import com.zaldalix.xiliuji.ui.fragments.SchoolListFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchoolListActivity extends BaseFragmentActivity {
	private TextView mSchoolListBtn;
	private TextView mRecommendBtn;
	private TextView mFavoriteBtn;
	private SubTitleBar mSubTitleBar;

	public int mCurrentSortFlag = 0;
	/**
	 * Four load-more flags, each reset to false in initData.
	 */
	public boolean[] mLoadMoreFlag = new boolean[4];
	public int mRecommendFlag = 0;
	/**
	 * 0 is the school list, 1 is recommend and 2 is favorite; each tab button compares it before
	 * switching.
	 */
	private int mStateFlag = 0;
	/**
	 * Cache of school lists by key; FavoriteChangeReceiver removes the "favorite" key.
	 */
	public Map<String, List<SchoolMeta>> mTempDatas = new HashMap<String, List<SchoolMeta>>();
	private LocalBroadcastManager mManager;
	private FavoriteChangeReceiver mReceiver;
	public LookupMeta mLookupMeta;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_school_list);
		initView();
		initData();
		initListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initData, so the receiver stays registered for the
		// activity's whole life.
		mManager.unregisterReceiver(mReceiver);
	}

	private void initView() {
		mSchoolListBtn = (TextView) findViewById(R.id.school_list_btn);
		mRecommendBtn = (TextView) findViewById(R.id.recommend_btn);
		mFavoriteBtn = (TextView) findViewById(R.id.favorite_btn);
		mSubTitleBar = (SubTitleBar) findViewById(R.id.mega_school_list_title);
	}


	private void initData() {
		mLoadMoreFlag[0] = false;
		mLoadMoreFlag[1] = false;
		mLoadMoreFlag[2] = false;
		mLoadMoreFlag[3] = false;
		// LocalBroadcastManager delivers only broadcasts sent within this app's process.
		mManager = LocalBroadcastManager.getInstance(this);
		mReceiver = new FavoriteChangeReceiver();
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.xiliuji.ACTION_FAVORITE_CHANGED");
		mManager.registerReceiver(mReceiver, mIntentFilter);
		mSubTitleBar.setTitleText("查看学校", "#484848", 18);
		mSubTitleBar.showRightButton();
		mSubTitleBar.setRightButtonImage(R.drawable.search_btn);
		// Example: launching with KEY_startRecommend true opens the recommend tab with mStateFlag
		// 1; otherwise the list tab opens with mStateFlag 0.
		boolean startRecommend = getIntent().getBooleanExtra("KEY_startRecommend", false);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (startRecommend) {
			RecommendFragment fragment = RecommendFragment.newInstance();
			transaction.add(R.id.fragment_container, fragment);
			mRecommendBtn.setBackgroundResource(R.drawable.shape_button_orenge);
			mRecommendBtn.setTextColor(Color.parseColor("#FFFFFF"));
			mStateFlag = 1;
		} else {
			SchoolListFragment fragment = SchoolListFragment.newInstance();
			transaction.add(R.id.fragment_container, fragment);
			mSchoolListBtn.setBackgroundResource(R.drawable.shape_button_orenge);
			mSchoolListBtn.setTextColor(Color.parseColor("#FFFFFF"));
		}
		// A recreated screen keeps the fragment that the system restored.
		if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
			transaction.commit();
		}
	}

	private void initListener() {
		mSubTitleBar.setRightButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SchoolListActivity.this, "searchSchoolBtnClick");
				startActivity(new Intent(SchoolListActivity.this, SearchActivity.class));
			}
		});
		mSchoolListBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skipped when the list is already shown, so repeated taps neither rebuild the
				// fragment nor log analytics.
				if (mStateFlag != 0) {
					MobclickAgent.onEvent(SchoolListActivity.this, "schoolListBtnClick");
					mStateFlag = 0;
					mSchoolListBtn.setBackgroundResource(R.drawable.shape_button_orenge);
					mSchoolListBtn.setTextColor(Color.parseColor("#FFFFFF"));
					mRecommendBtn.setBackgroundResource(R.drawable.shape_button_holo);
					mRecommendBtn.setTextColor(Color.parseColor("#000000"));
					mFavoriteBtn.setBackgroundResource(R.drawable.shape_button_holo);
					mFavoriteBtn.setTextColor(Color.parseColor("#000000"));
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					SchoolListFragment fragment = SchoolListFragment.newInstance();
					// replace removes whatever fragment the container held, so only one tab's
					// fragment is attached at a time.
					transaction.replace(R.id.fragment_container, fragment);
					transaction.commit();
				}
			}
		});
		mRecommendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mStateFlag != 1) {
					MobclickAgent.onEvent(SchoolListActivity.this, "recommendBtnClick");
					mStateFlag = 1;
					mSchoolListBtn.setBackgroundResource(R.drawable.shape_button_holo);
					mSchoolListBtn.setTextColor(Color.parseColor("#000000"));
					mRecommendBtn.setBackgroundResource(R.drawable.shape_button_orenge);
					mRecommendBtn.setTextColor(Color.parseColor("#FFFFFF"));
					mFavoriteBtn.setBackgroundResource(R.drawable.shape_button_holo);
					mFavoriteBtn.setTextColor(Color.parseColor("#000000"));
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					RecommendFragment fragment = RecommendFragment.newInstance();
					transaction.replace(R.id.fragment_container, fragment);
					transaction.commit();
				}
			}
		});
		mFavoriteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mStateFlag != 2) {
					MobclickAgent.onEvent(SchoolListActivity.this, "favoriteBtnClick");
					mStateFlag = 2;
					mSchoolListBtn.setBackgroundResource(R.drawable.shape_button_holo);
					mSchoolListBtn.setTextColor(Color.parseColor("#000000"));
					mRecommendBtn.setBackgroundResource(R.drawable.shape_button_holo);
					mRecommendBtn.setTextColor(Color.parseColor("#000000"));
					mFavoriteBtn.setBackgroundResource(R.drawable.shape_button_orenge);
					mFavoriteBtn.setTextColor(Color.parseColor("#FFFFFF"));
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					FavoriteFragment fragment = FavoriteFragment.newInstance();
					transaction.replace(R.id.fragment_container, fragment);
					transaction.commit();
				}
			}
		});
	}

	/**
	 * Listens only for the favorite-changed action registered in initData.
	 */
	private class FavoriteChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Removes only the "favorite" cache entry, leaving the other cached lists in place.
			if (intent != null && intent.getAction().equals("com.xiliuji.ACTION_FAVORITE_CHANGED")) {
				mTempDatas.remove("favorite");
			}
		}
	}
}
