/*
 * Shows a paged list of schools that SchoolListProcessor loads in one of four sort orders, with an
 * optional filter from LookupActivity. onCreateView builds the views, starts the first load and
 * wires the listeners. Each sort button toggles the sort flag, restores the pull-up mode for that
 * sort, redraws the sort icons and calls loadingListData. That method serves a cached list from
 * mTempDatas when one exists, or else asks the server for a page. Callbacks append to or replace
 * mSchoolMetas, which the adapter reads in place, and a new filter clears every cache entry and
 * last-page flag before reloading.
 */
package com.zaldalix.xiliuji.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltador.android.core.BaseFragment;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshBase;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshBase.Mode;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.LookupMeta;
import com.zaldalix.xiliuji.data.model.SchoolMeta;
import com.zaldalix.xiliuji.processor.SchoolListProcessor;
import com.zaldalix.xiliuji.ui.activities.LookupActivity;
import com.zaldalix.xiliuji.ui.activities.SchoolDetailWebActivity;
import com.zaldalix.xiliuji.ui.activities.SchoolListAdapter;
import com.zaldalix.xiliuji.ui.activities.SearchActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This fragment display school list for different sort type: rank or fee , and allow lookup the list whit filter.
 */
public class SchoolListFragment extends BaseFragment implements OnRefreshListener2 {

    /**
     * Set just before a server request and cleared in its callback, so a second request is refused
     * while one is pending; a cache hit never reads or sets it.
     */
    private boolean isLoading = false;

    private SubTitleBar mTitleBar;

    // view for switching sort type
    private TextView mRankSortBtn;
    private TextView mFeeSortBtn;
    // icon to indicating current sort type
    private ImageView mRankSortIcon;
    private ImageView mFeeSortIcon;

    private View mLookupBtn;            // lookup button for start lookup activity

    // cell adapter for list control
    private SchoolListAdapter mAapter;
    // datasource for cell adapter
    private List<SchoolMeta> mSchoolMetas = new ArrayList<>();

    // list view display school cell
    private PullToRefreshListView mSchoolList;
    private View mListLoadingContent;
    private View mEmptyView;
    private View mListErrorContent;
    private View mReloadBtn;

    // current sort flag: 0->rank asc: 1->rank vasc 2->fee asc 3->fee vasc
    private int mCurrentSortFlag = 0;

    /**
     * Stays null until LookupActivity returns a result; it is sent with every request and passed
     * back to LookupActivity as its starting value.
     */
    private LookupMeta mLookupMeta;

    /**
     * Keyed "00" plus the sort flag, so the keys are "000" to "003"; each value is the list from a
     * first-page response, with later pages appended to it.
     */
    private Map<String, List<SchoolMeta>> mTempDatas = new HashMap<>();

    /**
     * Indexed by sort flag; an entry turns true once that sort returns a page of fewer than 20
     * rows, so pull-up stays disabled when the user switches back to it.
     */
    private boolean[] mLoadMoreFlag = new boolean[4]; // 列表是否到底啦

    public static SchoolListFragment newInstance() {
        return new SchoolListFragment();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run first because initData and initListener use the views it finds, and
        // initData starts the first request.
        View convertView = inflater.inflate(R.layout.fragment_school_list, container, false);
        initView(convertView);
        initData();
        initListener();
        return convertView;
    }

    /**
     * refresh the sort type for each starting
     */
    public void onStart() {
        super.onStart();
        drawSortView();
    }

    /**
     * receiver the lookup result from lookup activity
     *
     * @param requestCode request code
     * @param resultCode  result code
     * @param data        intent
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 512 matches the request code used by the lookup button; resultCode is not checked, so
        // any returned intent that carries the extra applies the filter.
        if (requestCode == 512 && data != null) {
            final LookupMeta lookupMeta = (LookupMeta) data.getSerializableExtra("RESULT_KEY_LOOKUP_META");
            if (lookupMeta != null) {
                this.mLookupMeta = lookupMeta;

                // A new filter invalidates every cached sort, so all four keys and their last-page
                // flags are dropped and the current sort reloads from the server.
                mTempDatas.remove("000");
                mTempDatas.remove("001");
                mTempDatas.remove("002");
                mTempDatas.remove("003");
                mLoadMoreFlag = new boolean[4];
                // A previous sort may have disabled pull-up on its last page, so the new filter
                // re-enables it.
                mSchoolList.setMode(Mode.PULL_FROM_END);//重置加载
                // The cache is now empty, so this goes to the server for page 0 with the new
                // filter.
                loadingListData(false);
            }
        }
    }

    private void initView(View convertView) {
        mTitleBar = (SubTitleBar) convertView.findViewById(R.id.mega_school_list_title);
        mTitleBar.setTitleText("美国院校", "#484848", 18);
        mTitleBar.showRightButton();
        mTitleBar.setRightButtonImage(R.drawable.search_btn);

        mRankSortBtn = (TextView) convertView.findViewById(R.id.sort_rank_btn);
        mFeeSortBtn = (TextView) convertView.findViewById(R.id.sort_fee_btn);

        mRankSortIcon = (ImageView) convertView.findViewById(R.id.sort_rank_icon);
        mFeeSortIcon = (ImageView) convertView.findViewById(R.id.sort_fee_icon);

        mLookupBtn = convertView.findViewById(R.id.lookup_btn);

        mSchoolList = (PullToRefreshListView) convertView.findViewById(R.id.school_list);
        mListLoadingContent = convertView.findViewById(R.id.list_loading_content);
        mEmptyView = convertView.findViewById(R.id.empty);
        mListErrorContent = convertView.findViewById(R.id.list_error_content);

        mReloadBtn = convertView.findViewById(R.id.reload_btn);

        // The list shows mEmptyView by itself while the adapter has no rows.
        mSchoolList.setEmptyView(mEmptyView);

        mSchoolList.setMode(Mode.PULL_FROM_END);
    }

    private void initData() {

        // The adapter holds mSchoolMetas itself, so every update clears and refills that same list
        // and then calls notifyDataSetChanged instead of replacing the field.
        mAapter = new SchoolListAdapter(getActivity(), mSchoolMetas, 0);
        mSchoolList.setAdapter(mAapter);
        mSchoolList.setOnRefreshListener(this);

        loadingListData(false);
    }

    private void initListener() {

        mTitleBar.setRightButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SearchActivity.class));
            }
        });

        mRankSortBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                MobclickAgent.onEvent(getActivity(), "rankBtnClick");

                // Ends any pull-up indicator still running for the old sort before switching.
                mSchoolList.onRefreshComplete();

                // From flag 0 a press gives 1, from 1 it gives 0, and from either fee sort (2 or
                // 3) it starts rank at 0.
                if (mCurrentSortFlag == 0 || mCurrentSortFlag == 1) {
                    if (mCurrentSortFlag == 0) {
                        mCurrentSortFlag = 1;
                    } else {
                        mCurrentSortFlag = 0;
                    }
                } else {
                    mCurrentSortFlag = 0;
                }

                // 列表加载状态的刷新
                if (mLoadMoreFlag[mCurrentSortFlag]) {
                    // This sort already reached its last page, so pull-up stays off.
                    mSchoolList.setMode(Mode.DISABLED);
                } else {
                    mSchoolList.setMode(Mode.PULL_FROM_END);
                }

                drawSortView();
                // If a request for another sort is still pending, this call returns at the
                // isLoading guard, and that request's callback sees the changed flag and loads
                // this sort.
                loadingListData(false);
            }
        });

        mFeeSortBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "tuitionBtnClick");
                mSchoolList.onRefreshComplete();

                // Mirrors the rank toggle: 2 gives 3, 3 gives 2, and either rank sort starts fee
                // at 2.
                if (mCurrentSortFlag == 2 || mCurrentSortFlag == 3) {
                    if (mCurrentSortFlag == 2) {
                        mCurrentSortFlag = 3;
                    } else {
                        mCurrentSortFlag = 2;
                    }
                } else {
                    mCurrentSortFlag = 2;
                }

                // 列表加载状态的刷新
                if (mLoadMoreFlag[mCurrentSortFlag]) {
                    mSchoolList.setMode(Mode.DISABLED);
                } else {
                    mSchoolList.setMode(Mode.PULL_FROM_END);
                }

                drawSortView();
                loadingListData(false);
            }
        });

        mLookupBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "filterBtnClick");

                Intent intent = new Intent(getActivity(), LookupActivity.class);
                if (mLookupMeta != null) {
                    // Lets the lookup screen open with the filter already applied.
                    intent.putExtra("INIT_KEY_LOOKUP_META", mLookupMeta);
                }

                // The chosen filter comes back through onActivityResult with the same request
                // code.
                startActivityForResult(intent, 512);
            }
        });

        mReloadBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Failed first-page loads are never cached, so this normally goes back to the
                // server for page 0.
                loadingListData(false);
            }
        });

        mSchoolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mSchoolMetas != null && mSchoolMetas.size() > 0) {
                    // The item is read from the inner list view's adapter at the clicked position
                    // rather than by indexing mSchoolMetas.
                    SchoolMeta meta = (SchoolMeta) mSchoolList.getRefreshableView().getAdapter().getItem(position);

                    Intent intent = new Intent(getActivity(), SchoolDetailWebActivity.class);
                    intent.putExtra("KEY_SCHOOL_URI", meta.uri);

                    startActivity(intent);
                }
            }
        });

    }

    /**
     * Left empty; the shown code only ever sets the mode to PULL_FROM_END or DISABLED.
     */
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
    }

    /**
     * Pull-up asks for the next page, which loadingListData works out from the number of rows
     * already loaded.
     */
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        loadingListData(true);
    }

    private void drawSortView() {
        // Only the active column gets an icon: asort for flags 0 and 2, vsort for 1 and 3, and the
        // other column's image is cleared.
        if (mCurrentSortFlag == 0) {
            mRankSortIcon.setImageResource(R.drawable.asort);
            mFeeSortIcon.setImageBitmap(null);
        } else if (mCurrentSortFlag == 1) {
            mRankSortIcon.setImageResource(R.drawable.vsort);
            mFeeSortIcon.setImageBitmap(null);
        } else if (mCurrentSortFlag == 2) {
            mFeeSortIcon.setImageResource(R.drawable.asort);
            mRankSortIcon.setImageBitmap(null);
        } else if (mCurrentSortFlag == 3) {
            mFeeSortIcon.setImageResource(R.drawable.vsort);
            mRankSortIcon.setImageBitmap(null);
        }
    }

    /**
     * 查询学校列表
     *
     * @param addPage 是否新增分页
     */
    private void loadingListData(boolean addPage) {

        if (!addPage) {//默认加载

            // For sort flag 2 the key is "002".
            if (mTempDatas.containsKey("00" + mCurrentSortFlag)) {

                List<SchoolMeta> temp = mTempDatas.get("00" + mCurrentSortFlag);
                if (temp != null) {

                    mSchoolMetas.clear();
                    mSchoolMetas.addAll(temp);
                    if (mSchoolMetas != null) {
                        mAapter.notifyDataSetChanged();
                        mSchoolList.setVisibility(View.VISIBLE);

                        mListErrorContent.setVisibility(View.GONE);
                        mEmptyView.setVisibility(View.GONE);
                        mListLoadingContent.setVisibility(View.GONE);
                        // A cache hit returns before the loading guard and leaves the pull-up mode
                        // as the caller set it.
                        return;
                    }
                }
            }
        }

        // Also drops pull-up requests made while a load is pending.
        if (isLoading) {
            return;
        }
        isLoading = true;

        mListLoadingContent.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        mListErrorContent.setVisibility(View.GONE);

        // Pages are counted from 0 with 20 rows each, so with 40 rows loaded the next request asks
        // for page 40 / 20 = 2.
        int mCurrentPage = 0;
        if (addPage) {
            mCurrentPage = mSchoolMetas.size() / 20;
        }
        // Captured so the callback can tell whether the user changed the sort while the request
        // ran.
        final int requestSortFlag = mCurrentSortFlag;

        SchoolListProcessor.getInstance().loadSchoolList(
                mCurrentSortFlag, addPage, mCurrentPage, mLookupMeta,
                new SchoolListProcessor.OnSchoolListListener() {
                    @Override
                    public void onListLoad(int code, boolean addPage, List<SchoolMeta> schoolList) {
                        // The sort changed while this request ran, so its result is dropped and
                        // the current sort is loaded instead.
                        if (requestSortFlag != mCurrentSortFlag) {
                            // isLoading is cleared first so the reload below is not refused by the
                            // guard.
                            isLoading = false;
                            mListLoadingContent.setVisibility(View.GONE);
                            mSchoolList.onRefreshComplete();
                            loadingListData(false);
                            return;
                        }
                        // A failed page load only ends the pull-up. Any other failure or a null
                        // list hides the list and shows the error panel, where the reload button
                        // retries a first-page load.
                        if (code == 0 && schoolList != null) {
                            if (addPage) {
                                mSchoolMetas.addAll(schoolList);
                                mSchoolList.onRefreshComplete();

                                // When the cached list is the one stored from the first page,
                                // appending to it keeps the cache in step with what is shown.
                                List<SchoolMeta> temp = mTempDatas.get("00" + mCurrentSortFlag);
                                if (temp != null) {
                                    temp.addAll(schoolList);
                                } else {
                                    mTempDatas.put("00" + mCurrentSortFlag, schoolList);
                                }

                            } else {
                                mSchoolMetas.clear();
                                mSchoolMetas.addAll(schoolList);
                                // The response list is cached as it is, and later pages for this
                                // sort are appended to that same object.
                                mTempDatas.put("00" + mCurrentSortFlag, schoolList);
                            }
                            mSchoolList.setVisibility(View.VISIBLE);
                            mAapter.notifyDataSetChanged();

                            // A short page marks the end, so 13 rows disables pull-up and records
                            // the flag for this sort, while a full page of 20 leaves pull-up
                            // enabled.
                            if (schoolList.size() < 20) {
                                mSchoolList.setMode(Mode.DISABLED);
                                mLoadMoreFlag[mCurrentSortFlag] = true;
                            }

                        } else if (addPage) {
                            mSchoolList.onRefreshComplete();
                        } else {
                            mListErrorContent.setVisibility(View.VISIBLE);
                            mSchoolList.setVisibility(View.GONE);

                        }

                        // Reached on success and on both failure paths, so the next load is never
                        // blocked by this request.
                        isLoading = false;
                        mListLoadingContent.setVisibility(View.GONE);
                    }
                }
        );
    }
}
