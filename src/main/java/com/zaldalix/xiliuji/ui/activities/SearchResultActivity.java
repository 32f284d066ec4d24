/*
 * Shows the schools found for a keyword and an optional filter, in a list that loads more rows
 * when pulled up and can be sorted four ways. The rank button switches between sort flags 0 and 1,
 * and the fee button switches between 2 and 3. Every fetch goes through loadingListData. It either
 * serves the cached first page for the current sort from mTempDatas, keyed "00"+flag, or calls
 * LookupProcessor.doLookup, whose callback updates the list, the cache and the pull mode.
 * mLoadMoreFlag remembers, per sort, that the end has been reached. A new keyword or a new filter
 * returned by LookupActivity clears both before reloading.
 */
package com.zaldalix.xiliuji.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltador.android.core.BaseActivity;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshBase;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.LookupMeta;
import com.zaldalix.xiliuji.data.model.SchoolMeta;
import com.zaldalix.xiliuji.processor.LookupProcessor;
import com.zaldalix.xiliuji.processor.SearchProcessor;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索结果页
 */
public class SearchResultActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2 {
    /**
     * Intent extra keys for the starting keyword and the serialized LookupMeta filter. Both are
     * read once in initData.
     */
    public static final String KEY_LOOKUP_KEYWORD = "KEY_LOOKUP_KEYWORD";
    public static final String KEY_LOOKUP_META = "KEY_LOOKUP_META";

    // 排序按钮
    private TextView mRankSortBtn, mFeeSortBtn;
    // 排序Icon
    private ImageView mRankSortIcon, mFeeSortIcon;
    // 筛选按钮
    private View mLookupBtn;
    // 排序&筛选结果集
    public Map<String, List<SchoolMeta>> mTempDatas = new HashMap<String, List<SchoolMeta>>();
    /**
     * One entry per sort flag 0–3. An entry is set to true once that sort returns a page shorter
     * than 20 items, and it decides whether pull-up stays enabled when the user switches back to
     * that sort.
     */
    public boolean[] mLoadMoreFlag = new boolean[4];

    // 学校列表
    private PullToRefreshListView mSchoolList;
    // 加载对话框
    private View mListLoadingContent;
    // 加载错误提示
    private View mListErrorContent;
    // 列表空视图
    private View mEmptyView;
    // 重新加载按钮
    private View mReloadBtn;
    // 学校列表数据集
    private List<SchoolMeta> mSchoolMetas = new ArrayList<SchoolMeta>();

    private SubTitleBar mTitleBar;
    // 学校列表适配器
    private SchoolListAdapter mAapter;
    // 加载中标示，防止重复加载
    private boolean isLoading = false;
    // 当前排序标示
    private int mCurrentSortFlag = 0;
    // 输入框 - 关键词输入
    private EditText mEditText;
    // 搜索按钮
    private TextView mStartSearchBtn;
    // 搜索关键词
    private String keyword;
    // 初始筛选条件
    private LookupMeta mLookupMeta;

    /**
     * initView must run before initData, because initData writes into the edit box and list
     * adapter and starts the first load, which touches the loading, error and empty views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_result);

        initView();
        initData();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause in onPause so that analytics sees each visible period
        // of this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * initialize view - find view ids and do simple view config
     */
    private void initView() {
        mTitleBar = (SubTitleBar) findViewById(R.id.search_result_title);
        mTitleBar.setTitleText("搜索结果", "#484848", 18);
        mTitleBar.setLeftButtonImage(R.drawable.cancel_btn);
        mTitleBar.getLeft_button().setVisibility(View.VISIBLE);

        mRankSortBtn = (TextView) findViewById(R.id.sort_rank_btn);
        mFeeSortBtn = (TextView) findViewById(R.id.sort_fee_btn);
        mRankSortIcon = (ImageView) findViewById(R.id.sort_rank_icon);
        mFeeSortIcon = (ImageView) findViewById(R.id.sort_fee_icon);
        mLookupBtn = findViewById(R.id.lookup_btn);
        mSchoolList = (PullToRefreshListView) findViewById(R.id.school_list);
        mListLoadingContent = findViewById(R.id.list_loading_content);
        mEmptyView = findViewById(R.id.empty);
        mListErrorContent = findViewById(R.id.list_error_content);
        mReloadBtn = findViewById(R.id.reload_btn);
        // The list shows mEmptyView by itself when the adapter has no rows. PULL_FROM_END means
        // only a pull at the bottom fires a refresh callback, and that callback is
        // onPullUpToRefresh, which loads the next page.
        mSchoolList.setEmptyView(mEmptyView);
        mSchoolList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mSchoolList.setOnRefreshListener(this);
        mEditText = (EditText)findViewById(R.id.search_edit);
        mStartSearchBtn = (TextView)findViewById(R.id.start_search_btn);

        // Draws the icons for the starting sort flag 0.
        drawSortView();
    }

    /**
     * initialize data - get parame from previous view and set it to view
     */
    private void initData() {
        // Every sort starts out as possibly having more pages.
        mLoadMoreFlag[0] = false;
        mLoadMoreFlag[1] = false;
        mLoadMoreFlag[2] = false;
        mLoadMoreFlag[3] = false;

        // The keyword is only copied into the edit box when it is non-empty. loadingListData reads
        // the query from the edit box, not from this field, so a missing extra means an empty
        // query.
        keyword= getIntent().getStringExtra(KEY_LOOKUP_KEYWORD);
        if(keyword != null && !keyword.equals("")){
            mEditText.setText(keyword);
        }

        // May be null. In that case it is passed to doLookup as null, and LookupActivity gets no
        // initial filter.
        mLookupMeta = (LookupMeta) getIntent().getSerializableExtra(KEY_LOOKUP_META);

        mAapter = new SchoolListAdapter();
        mSchoolList.setAdapter(mAapter);

        // First load: page 0 of sort 0, with nothing in the cache yet.
        loadingListData(false);
    }

    /**
     * initialize listener -create listener and set to view
     */
    private void initListener() {

        mTitleBar.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mStartSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed, and blank input only shows a toast, leaving the current
                // results and cache untouched.
                String content = mEditText.getText().toString().trim();
                if (!content.equals("")) {
                    keyword = content;
                    // A new keyword makes every cached first page and every end-of-list flag
                    // stale. They are all reset, the sort goes back to 0 and pull-up is re-enabled
                    // before reloading.
                    mLoadMoreFlag[0] = false;
                    mLoadMoreFlag[1] = false;
                    mLoadMoreFlag[2] = false;
                    mLoadMoreFlag[3] = false;
                    mTempDatas.clear();
                    mCurrentSortFlag = 0;
                    mSchoolList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    drawSortView();
                    loadingListData(false);
                    if(!content.equals("")){
                        // The keyword is saved to search history after the reload has been
                        // started.
                        SearchProcessor.getInstance().addHistory(content);
                    }
                } else {
                    showToast("您还没有输入搜索内容", Toast.LENGTH_SHORT);
                }
            }
        });


        mRankSortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(SearchResultActivity.this, "searchResult_rankBtnClick");
                // Pressing the button while on a rank sort toggles between 0 and 1, and pressing
                // it from a fee sort (2 or 3) selects 0. For example, from 2 one click gives 0 and
                // a second click gives 1.
                if (mCurrentSortFlag == 0 || mCurrentSortFlag == 1) {
                    if (mCurrentSortFlag == 0) {
                        mCurrentSortFlag = 1;
                    } else {
                        mCurrentSortFlag = 0;
                    }
                } else {
                    mCurrentSortFlag = 0;
                }

                // Restores the load-more state for the newly chosen sort, so a sort that already
                // reached its last page stays non-pullable. The load below serves the cached first
                // page if there is one.
                if(mLoadMoreFlag[mCurrentSortFlag]){
                    mSchoolList.setMode(PullToRefreshBase.Mode.DISABLED);
                }else{
                    mSchoolList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                }
                drawSortView();
                loadingListData(false);
            }
        });

        mFeeSortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(SearchResultActivity.this, "searchResult_tuitionBtnClick");
                // Mirror of the rank button: toggles between 2 and 3, and selects 2 when the
                // current sort is 0 or 1.
                if (mCurrentSortFlag == 2 || mCurrentSortFlag == 3) {
                    if (mCurrentSortFlag == 2) {
                        mCurrentSortFlag = 3;
                    } else {
                        mCurrentSortFlag = 2;
                    }
                } else {
                    mCurrentSortFlag = 2;
                }
                if(mLoadMoreFlag[mCurrentSortFlag]){
                    mSchoolList.setMode(PullToRefreshBase.Mode.DISABLED);
                }else{
                    mSchoolList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                }
                drawSortView();
                loadingListData(false);
            }
        });

        mLookupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(SearchResultActivity.this, "searchResult_filterBtnClick");
                Intent i = new Intent(SearchResultActivity.this, LookupActivity.class);
                if(mLookupMeta != null){
                    i.putExtra("INIT_KEY_LOOKUP_META", mLookupMeta);
                }
                // Request code 512 is matched in onActivityResult to take the chosen filter back.
                startActivityForResult(i, 512);
            }
        });

        mSchoolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's SchoolMeta comes from the adapter of the inner list view, and
                // its uri is handed to SchoolDetailWebActivity.
                if (mSchoolMetas != null && mSchoolMetas.size() > 0) {
                    SchoolMeta model = (SchoolMeta) mSchoolList.getRefreshableView().getAdapter().getItem(position);
                    Intent i = new Intent(SearchResultActivity.this, SchoolDetailWebActivity.class);
                    i.putExtra("KEY_SCHOOL_URI", model.uri);
                    startActivity(i);
                }
            }
        });

        mReloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries page 0 of the current sort after a failed load, using the cache if an
                // entry for this sort exists.
                loadingListData(false);
            }
        });

    }

    /**
     * draw sort button group state,which is indicated by mCurrentSortFlag
     */
    private void drawSortView() {
        // Flags 0 and 1 draw on the rank icon, flags 2 and 3 draw on the fee icon, and the other
        // icon is cleared. Any value outside 0–3 leaves both icons as they were.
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
     * @param addPage is load more
     */
    private void loadingListData(final boolean addPage) {

        // The cache is used only for first-page requests. The cached list object becomes the
        // displayed list itself, so pages appended later by load-more also grow that cached entry.
        // This path skips the isLoading check.
        if (!addPage && mTempDatas.containsKey("00" + mCurrentSortFlag)) {
            List<SchoolMeta> temp = mTempDatas.get("00" + mCurrentSortFlag);
            if (temp != null) {
                mSchoolMetas = temp;
                mAapter.notifyDataSetChanged();
                mListErrorContent.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.GONE);
                mListLoadingContent.setVisibility(View.GONE);
                mSchoolList.setVisibility(View.VISIBLE);
                return;
            }
        }
        // While a request is in flight, further non-cached calls are ignored, for example repeated
        // reload taps.
        if (!isLoading) {
            isLoading = true;
            mEmptyView.setVisibility(View.GONE);
            mListErrorContent.setVisibility(View.GONE);
            mListLoadingContent.setVisibility(View.VISIBLE);
            // The page index is derived from the rows already shown at 20 per page. With 40 rows
            // it requests page 2, and 45 rows also gives page 2 by integer division. Fresh loads
            // always ask for page 0.
            int mCurrentPage = 0;
            if (addPage) {
                mCurrentPage = mSchoolMetas.size() / 20;
            }

            // The query is re-read untrimmed from the edit box. Text typed but not submitted is
            // therefore used by sort switches, reloads and load-more as well.
            keyword = mEditText.getText().toString();
            // Remembers the sort this request was made for, so that the callback can tell whether
            // the user switched sorts in the meantime.
            final int sortFlag = mCurrentSortFlag;

            LookupProcessor.getInstance().doLookup(keyword, mLookupMeta, mCurrentSortFlag, addPage, mCurrentPage, new LookupProcessor.LookupListener() {
                @Override
                public void onLookupFinish(int resultCode, boolean addPage, List<SchoolMeta> schoolList) {
                    if (sortFlag != mCurrentSortFlag) {
                        // The sort changed while this request was running, so its result is
                        // dropped and the current sort is loaded instead.
                        isLoading = false;
                        mListLoadingContent.setVisibility(View.GONE);
                        mSchoolList.onRefreshComplete();
                        loadingListData(false);
                        return;
                    }
                    // A resultCode of 0 with a non-null list counts as success. Load-more appends
                    // to the shown list and ends the pull animation. A fresh load replaces the
                    // shown list and caches it under the current sort key.
                    if (resultCode == 0 && schoolList != null) {
                        if (addPage) {
                            mSchoolMetas.addAll(schoolList);
                            mSchoolList.onRefreshComplete();
                        } else {
                            mSchoolMetas = schoolList;
                            mTempDatas.put("00" + mCurrentSortFlag, schoolList);
                        }
                        mSchoolList.setVisibility(View.VISIBLE);
                        mAapter.notifyDataSetChanged();

                        // A page of fewer than 20 rows is taken as the last one, so pull-up is
                        // disabled and recorded for this sort. For example, a page of 13 rows ends
                        // paging. A full page of 20 keeps pull-up on, and paging ends only when a
                        // later page comes back short.
                        if (schoolList.size() < 20) {
                            mSchoolList.setMode(PullToRefreshBase.Mode.DISABLED);
                            mLoadMoreFlag[mCurrentSortFlag] = true;
                        }
                    } else if (addPage) {
                        mSchoolList.onRefreshComplete();
                    } else {
                        mListErrorContent.setVisibility(View.VISIBLE);
                        mSchoolList.setVisibility(View.GONE);
                    }

                    // Every path that uses this result ends here, releasing the loading guard and
                    // hiding the spinner.
                    isLoading = false;
                    mListLoadingContent.setVisibility(View.GONE);
                }
            });

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a non-null filter returned for request 512 triggers a reload, while cancelling or
        // returning no data keeps the current results. The current sort flag is kept. The
        // displayed list is cleared in place, which also empties the cache entry it came from,
        // before the cache and end flags are reset.
        if(requestCode == 512){
            if(data != null){
                LookupMeta lookupMeta = (LookupMeta)data.getSerializableExtra("RESULT_KEY_LOOKUP_META");
                if(lookupMeta != null){
                    mLookupMeta = lookupMeta;
                    if(mSchoolMetas != null){
                        mSchoolMetas.clear();
                    }
                    if(mTempDatas != null){
                        mTempDatas.clear();
                    }
                    mLoadMoreFlag[0] = false;
                    mLoadMoreFlag[1] = false;
                    mLoadMoreFlag[2] = false;
                    mLoadMoreFlag[3] = false;
                    mSchoolList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    loadingListData(false);
                }
            }
        }
    }

    /**
     * Left empty, since the list mode is only ever set to PULL_FROM_END or DISABLED.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase pullToRefreshBase) {

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase pullToRefreshBase) {
        // Pull-up loads the next page for the current sort.
        loadingListData(true);
    }

    /**
     * 学校列表适配器
     */
    private class SchoolListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (mSchoolMetas != null) ? mSchoolMetas.size() : 0;
        }

        @Override
        public SchoolMeta getItem(int position) {
            // Returns null for any position at or past the end of the list, and getView then
            // leaves that row unbound.
            if (mSchoolMetas != null && mSchoolMetas.size() > 0 && mSchoolMetas.size() > position) {
                return mSchoolMetas.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled. The holder stored in the row's tag avoids repeated findViewById
         * calls.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(SearchResultActivity.this).inflate(R.layout.view_school_list_item, null);
                viewHolder.logo = (ImageView) convertView.findViewById(R.id.school_logo);
                viewHolder.nameZh = (TextView) convertView.findViewById(R.id.school_name_zh);
                viewHolder.nameEn = (TextView) convertView.findViewById(R.id.school_name_en);
                viewHolder.rank = (TextView) convertView.findViewById(R.id.school_rank);
                viewHolder.attrs = (TextView) convertView.findViewById(R.id.school_attrs);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            SchoolMeta model = getItem(position);
            if (model != null) {

                // Resets to the default logo before the asynchronous image load, so a recycled row
                // does not briefly show the previous school's logo. "?h=120" is appended to the
                // logo URL.
                viewHolder.logo.setImageResource(R.drawable.default_school_icon);

                if (model.logo != null && !model.logo.equals("")) {
                    ImageLoader.getInstance().displayImage(model.logo + "?h=120", viewHolder.logo);
                }

                viewHolder.nameZh.setText(model.nameZh);
                viewHolder.nameEn.setText(model.nameEn);
                // The badge is cleared first so that recycled rows drop an old badge. The first
                // recognised attribute in the array wins: for example,
                // {"ATTR_REGION","ATTR_RESEARCH"} gives "地区" followed by the rank.
                viewHolder.rank.setText("");
                viewHolder.rank.setBackgroundColor(Color.TRANSPARENT);
                if (model.attrs != null && model.attrs.length > 0) {
                    for (int i = 0; i < model.attrs.length; i++) {
                        String attr = model.attrs[i];
                        if (attr.equalsIgnoreCase("ATTR_ART_SCI")) {
                            viewHolder.rank.setText("文理" + model.rank);
                            viewHolder.rank.setBackgroundColor(Color.parseColor("#0c84f4"));
                            break;
                        } else if (attr.equalsIgnoreCase("ATTR_REGION")) {
                            viewHolder.rank.setText("地区" + model.rank);
                            viewHolder.rank.setBackgroundColor(Color.parseColor("#4E92DF"));
                            break;
                        } else if (attr.equalsIgnoreCase("ATTR_RESEARCH")) {
                            viewHolder.rank.setText("综排" + model.rank);
                            viewHolder.rank.setBackgroundColor(Color.parseColor("#3146a1"));
                            break;
                        }
                    }
                }
                StringBuilder content = new StringBuilder();
                content.append("$").append(model.tuition).append("/年").append(" | ");
                // The acceptance ratio is scaled and truncated, so 0.257 shows as 25. A full line
                // reads "$tuition/年 | 25%全校录取率".
                content.append((int) (model.accept_ratio * 100)).append("%全校录取率");

                viewHolder.attrs.setText(content.toString());
            }
            return convertView;
        }
    }

    /**
     * Holds a row's subviews, attached to the row view as its tag.
     */
    private static class ViewHolder {
        ImageView logo;
        TextView nameZh;
        TextView nameEn;
        TextView rank;
        TextView attrs;
    }


}
