/*
 * Hosts a lookup screen that keeps its query state in public fields. onCreate takes the LookupMeta
 * passed in the Intent, adds a LookupFragment on first creation and sets up the title bar buttons.
 * openFilterFragment swaps in a LookupFilterFragment chosen by a numbered condition and keeps the
 * previous fragment on the back stack. returnData sends mLookupMeta back to the caller with
 * RESULT_CODE_FILTER and closes.
 */
package com.zaldalix.xiliuji.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.zaltador.android.core.BaseFragmentActivity;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.LookupMeta;
import com.zaldalix.xiliuji.ui.fragments.LookupFilterFragment;
import com.zaldalix.xiliuji.ui.fragments.LookupFragment;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * 查询界面，LookupFragment在本Activity中管理
 */

public class LookupActivity extends BaseFragmentActivity {

    /** 外部传入的LookupMeta参数 */
    public static final String INIT_KEY_LOOKUP_META = "INIT_KEY_LOOKUP_META";
    /** 返回数据的LookupMeta参数 */
    public static final String RESULT_KEY_LOOKUP_META = "RESULT_KEY_LOOKUP_META";
    /** 返回筛选结果时的结果码 */
    public static final int RESULT_CODE_FILTER = 512;

    /** 传进来的查询条件 */
    public LookupMeta mLookupMeta = new LookupMeta();

    /** 查询过程中临时存储的筛选条件 */
    public LinkedHashMap<String, Serializable> mTemps = new LinkedHashMap<>();

    /**
     * Set up in onCreate with cancel-image left and confirm-image right buttons; no click
     * listeners are attached to it in this class.
     */
    public SubTitleBar mSubTitleBar;

    /** 已选中的条件 */
    public String mSingleSelectedKey1;
    /**
     * These selection slots are not written in this class; mMultipleSelectedKeys is created empty
     * in onCreate, so it is null before that.
     */
    public String mSingleSelectedKey2;
    public String mSingleSelectedKey3;
    public LinkedHashMap<String, String> mMultipleSelectedKeys;
    /** 当前选中的condition */
    public int currentCondition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lookup);

        // A missing extra keeps the empty LookupMeta created at field initialization, so
        // mLookupMeta is not null after this.
        LookupMeta meta = (LookupMeta) getIntent().getSerializableExtra(INIT_KEY_LOOKUP_META);
        if (meta != null) {
            mLookupMeta = meta;
        }

        // After re-creation the fragment manager restores the earlier fragments itself, so adding
        // only on a fresh start avoids a second LookupFragment in the container.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            LookupFragment fragment = LookupFragment.newInstance();
            ft.add(R.id.fragment_container, fragment).commit();
        }

        mSubTitleBar = (SubTitleBar) findViewById(R.id.mega_lookup_title);

        mSubTitleBar.showLeftButton();
        mSubTitleBar.setLeftButtonImage(R.drawable.cancel_btn);// 返回按钮

        mSubTitleBar.showRightButton();
        mSubTitleBar.setRightButtonImage(R.drawable.confirm_btn);

        mMultipleSelectedKeys = new LinkedHashMap<>();

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Maps conditions 1 to 6 to filter asset paths, each given mLookupMeta; only condition 4
     * passes flag 1, and any other number, such as 0 or 7, falls through to the sat2 filter.
     */
    public void openFilterFragment(int condition) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // 第一个参数: 0 单选, 1 多选
        LookupFilterFragment fragment;
        if (condition == 1) {
            fragment = LookupFilterFragment.newInstance(
                    0,
                    "lookup_filter/lookup_filter_school_type", mLookupMeta);
        } else if (condition == 2) {
            fragment = LookupFilterFragment.newInstance(
                    0,
                    "lookup_filter/lookup_filter_rank", mLookupMeta);
        } else if (condition == 3) {
            fragment = LookupFilterFragment.newInstance(
                    0,
                    "lookup_filter/lookup_filter_fee", mLookupMeta);
        } else if (condition == 4) {
            fragment = LookupFilterFragment.newInstance(
                    1,
                    "lookup_filter/lookup_filter_state", mLookupMeta);
        } else if (condition == 5) {
            fragment = LookupFilterFragment.newInstance(
                    0,
                    "lookup_filter/lookup_filter_toefl", mLookupMeta);
        } else if (condition == 6) {
            fragment = LookupFilterFragment.newInstance(
                    0,
                    "lookup_filter/lookup_filter_sat", mLookupMeta);
        } else {
            fragment = LookupFilterFragment.newInstance(
                    0,
                    "lookup_filter/lookup_filter_sat2", mLookupMeta);
        }

        // Putting the transaction on the back stack lets Back pop the filter and bring back the
        // replaced fragment.
        ft.addToBackStack(null);
        ft.replace(R.id.fragment_container, fragment).commit();
    }

    /**
     * Sends mLookupMeta as it stands under RESULT_KEY_LOOKUP_META, and the caller sees result code
     * 512 rather than RESULT_OK.
     */
    public void returnData() {
        Intent intent = new Intent();
        intent.putExtra(RESULT_KEY_LOOKUP_META, mLookupMeta);
        setResult(RESULT_CODE_FILTER, intent);
        finish();
    }
}
