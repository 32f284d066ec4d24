/*
 * Shows a pull-to-refresh list of lectures fetched in pages of 20 through LectureProcessor, and
 * shows or hides the loading, error and empty views around each fetch. onStart, the reload button
 * and pull-down all call loadLectureData, which replaces the list starting from offset 0; pull-up
 * calls loadMoreLectureData, which appends a page using the current item count as the offset. The
 * shared isLoading flag lets only one fetch run at a time. Tapping a row logs an analytics event
 * for its status, then opens LectureActivity right away when the user is logged in. Otherwise it
 * opens UserCenterActivity and keeps the lecture in mPaddingLeture, so onActivityResult can open
 * it after a successful login. The inner adapter reads mLectures directly, and each row caches its
 * child views in a ViewHolder.
 */
package com.zaldalix.xiliuji.ui.fragments.chat;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltador.android.core.BaseFragment;
import com.zaltador.android.tools.system.SystemUtil;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshBase;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.data.model.chat.ChatUser;
import com.zaldalix.xiliuji.data.model.chat.Lecture;
import com.zaldalix.xiliuji.processor.chat.LectureProcessor;
import com.zaldalix.xiliuji.ui.activities.UserCenterActivity;
import com.zaldalix.xiliuji.ui.activities.chat.LectureActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class LectureListFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener2 {

    /**
     * Logo height is the screen width times this ratio, so a 1080 px wide screen gives a 675 px
     * tall logo.
     */
    private static final float LECTURE_LOGO_SCALE = 0.625f;
    /**
     * Passed to startActivityForResult when login is required, and matched again in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_LOGIN = 0;

    private View mListLoadingContent;
    private View mListErrorContent;
    private View mEmptyView;

    private PullToRefreshListView mLectureList;
    private SubTitleBar mTitleBar;
    private View mReloadBtn;

    private LectureListAdapter mAdapter;

    private DisplayImageOptions mOptions;

    private List<Lecture> mLectures;

    /**
     * Set to true just before a sync call and cleared in its callback; both loaders check it
     * first, so overlapping pulls do not start a second request.
     */
    private boolean isLoading = false;

    /**
     * Holds the lecture tapped while logged out, until the login result arrives; onActivityResult
     * clears it whatever the result.
     */
    private Lecture mPaddingLeture = null;

    public static LectureListFragment newInstance() {

        LectureListFragment fragment = new LectureListFragment();

        return fragment;
    }

    public LectureListFragment() {

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // initView must run first, because initData and initListener use the views it looks up.
        View convertView = inflater.inflate(R.layout.fragment_lecture_list, container, false);

        initView(convertView);

        initData();

        initListener();

        return convertView;
    }

    private void initView(View convertView) {
        mTitleBar = (SubTitleBar) convertView.findViewById(R.id.lecture_list_title);
        mTitleBar.setTitleText("We讲座", "#484848", 18);
        mLectureList = (PullToRefreshListView) convertView.findViewById(R.id.mega_lecture_list);
        // BOTH turns on pull-down, which reloads from offset 0, and pull-up, which appends the
        // next page.
        mLectureList.setMode(PullToRefreshBase.Mode.BOTH);
        mListLoadingContent = convertView.findViewById(R.id.list_loading_content);
        mEmptyView = convertView.findViewById(R.id.empty);
        mListErrorContent = convertView.findViewById(R.id.list_error_content);
        mReloadBtn = convertView.findViewById(R.id.reload_btn);
        // The list shows this view on its own when the adapter count is zero; the loaders also
        // hide it while fetching and show it when nothing comes back.
        mLectureList.setEmptyView(mEmptyView);
    }

    private void initData() {

        mAdapter = new LectureListAdapter();
        mLectureList.setAdapter(mAdapter);
        mLectureList.setOnRefreshListener(this);
        mOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_image)
                .showImageOnFail(R.drawable.default_image).cacheOnDisk(true)
                .build();
        // The list lives in a field, so when the view is rebuilt while this fragment instance
        // survives, the new adapter shows the lectures already loaded.
        if (mLectures == null) {
            mLectures = new ArrayList<Lecture>();
        }
    }

    private void initListener() {
        mReloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same full reload as a pull-down, used to retry after the error view appeared.
                loadLectureData();
            }
        });

        mLectureList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserInfo userInfo = UserInfo.getCurrentUserInfo();
                Lecture lecture = (Lecture) parent.getAdapter().getItem(position);
                // Only statuses 1, 2 and 3 log an event; any other value logs nothing but still
                // opens the lecture.
                if (lecture.status == 1) {
                    MobclickAgent.onEvent(getActivity(), "mainLecturePreparing");
                } else if (lecture.status == 2) {
                    MobclickAgent.onEvent(getActivity(), "mainLectureLaunching");
                } else if (lecture.status == 3) {
                    MobclickAgent.onEvent(getActivity(), "mainLectureFinished");
                }
                // Logged-out users are sent to the user center first, and the tapped lecture waits
                // in mPaddingLeture until the result comes back.
                if (!userInfo.isLogin()) {
                    mPaddingLeture = lecture;
                    startActivityForResult(new Intent(getActivity(), UserCenterActivity.class),REQUEST_CODE_LOGIN);
                } else {
                    gotoLecture(lecture);
                    mPaddingLeture = null;
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs each time the fragment starts, for example when returning from LectureActivity, so
        // the first page is fetched again.
        loadLectureData();
    }

    private void gotoLecture(Lecture lecture) {
        Intent intent = new Intent(getActivity(), LectureActivity.class);
        // LectureActivity reads the lecture back under this key; putExtra accepts it only because
        // Lecture is Serializable or Parcelable.
        intent.putExtra("INIT_PARAMETER_LECTURE", lecture);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored here. Only result code 1 opens the waiting lecture;
        // cancelling or any other code just drops it.
        if (requestCode == REQUEST_CODE_LOGIN) {
            // result code 1: login succeeded
            if (resultCode == 1 && mPaddingLeture != null) {
                gotoLecture(mPaddingLeture);
            }
            mPaddingLeture = null;
        }
    }

    private void loadLectureData() {
        // While a fetch is already running, this only ends the refresh indicator, so the pull
        // gesture does not stay stuck in its refreshing state.
        if (isLoading) {
            mLectureList.onRefreshComplete();
        } else {
            mListLoadingContent.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mListErrorContent.setVisibility(View.GONE);
            isLoading = true;
            // Always asks for the first 20 items, so a pull-down resets any pages appended
            // earlier.
            LectureProcessor.getInstance().syncLectures(0, 20, new LectureProcessor.OnLectureSyncListener() {
                @Override
                public void onLectureSyncFinished(int ret, String errMsg, List<Lecture> lectures) {
                    mListLoadingContent.setVisibility(View.GONE);
                    mLectureList.onRefreshComplete();
                    isLoading = false;
                    // The error view appears only when the fetch failed and nothing is on screen;
                    // a failure with items already shown falls through and keeps them, unless the
                    // callback still supplied a list.
                    if (ret < 0 && mLectures.size() == 0) {
                        mListErrorContent.setVisibility(View.VISIBLE);
                    } else {
                        // A successful but empty result clears the list. For an empty non-null
                        // list, the next branch clears it again and adds nothing; for null, the
                        // branch below then shows the empty view because the list is now empty.
                        if (ret == 0 && (lectures == null || lectures.size() == 0)) {
                            mLectures.clear();
                            mAdapter.notifyDataSetChanged();
                        }
                        if (lectures != null) {
                            mLectures.clear();
                            mLectures.addAll(lectures);
                            mAdapter.notifyDataSetChanged();
                        } else if (mLectures == null || mLectures.size() == 0) {
                            mEmptyView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    private void loadMoreLectureData() {
        if (isLoading) {
            mLectureList.onRefreshComplete();
        } else {
            mListLoadingContent.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mListErrorContent.setVisibility(View.GONE);
            isLoading = true;
            // The offset is the current item count, so with 20 lectures loaded this asks for items
            // 20 to 39.
            LectureProcessor.getInstance().syncLectures(mLectures.size(), 20, new LectureProcessor.OnLectureSyncListener() {
                @Override
                public void onLectureSyncFinished(int ret, String errMsg, List<Lecture> lectures) {
                    mListLoadingContent.setVisibility(View.GONE);
                    mLectureList.onRefreshComplete();
                    isLoading = false;
                    // 上拉加载不返回数据则不更新页面
                    if (lectures != null && lectures.size() > 0) {
                        mLectures.addAll(lectures);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onPullDownToRefresh(final PullToRefreshBase pullToRefreshBase) {
        // Pull-down always restarts from the first page.
        loadLectureData();
    }

    @Override
    public void onPullUpToRefresh(final PullToRefreshBase pullToRefreshBase) {
        // Pull-up appends the next page after the items already loaded.
        loadMoreLectureData();
    }

    private class LectureListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads the fragment's list directly, so notifyDataSetChanged after changing mLectures
            // is enough to redraw.
            return mLectures != null ? mLectures.size() : 0;
        }

        @Override
        public Lecture getItem(int i) {
            // Returns null for a position outside the list instead of throwing; getView then
            // leaves the row unbound.
            return mLectures != null && mLectures.size() > 0 && mLectures.size() > i ? mLectures.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id; no stable ids are involved.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_lecture_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.moderator = (TextView) convertView.findViewById(R.id.moderator);
                holder.status = (TextView) convertView.findViewById(R.id.status);
                holder.desc = (TextView) convertView.findViewById(R.id.desc);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.logo = (ImageView) convertView.findViewById(R.id.lecture_logo);
                // Logo size is set only when a row is first inflated: full screen width, with
                // height from LECTURE_LOGO_SCALE; reused rows keep these sizes.
                final int width = SystemUtil.getScreenWidthIntPx();
                holder.logo.getLayoutParams().width = width;
                holder.logo.getLayoutParams().height = (int) (width * LECTURE_LOGO_SCALE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Lecture lecture = getItem(i);
            if (lecture != null) {
                holder.title.setText(lecture.desc);

                if (lecture.moderators != null && lecture.moderators.size() > 0) {
                    final StringBuilder sbModerators = new StringBuilder();
                    // Joins at most three moderator names with two spaces and no trailing
                    // separator: five moderators A to E give "A  B  C", and two give "A  B".
                    for (int index = 0; (index < lecture.moderators.size() && index < 3); ++index) {
                        final ChatUser moderator = lecture.moderators.get(index);
                        sbModerators.append(moderator.userName);
                        if (index != lecture.moderators.size() - 1 && index != 2) {
                            sbModerators.append("  ");
                        }

                    }
                    holder.moderator.setText("主讲人: " + sbModerators.toString());
                } else {
                    holder.moderator.setText("");
                }

                // Status 2 shows as in progress and 3 as finished; every other value, including 1,
                // shows as not started.
                if (lecture.status == 2) {
                    holder.status.setText("进行中");
                    holder.status.setTextColor(Color.parseColor("#FFFFFF"));
                    holder.status.setBackgroundResource(R.drawable.shape_bg_jxz);
                } else if (lecture.status == 3) {
                    holder.status.setText("已结束");
                    holder.status.setTextColor(Color.parseColor("#FFFFFF"));
                    holder.status.setBackgroundResource(R.drawable.shape_bg_yjs);
                } else {
                    holder.status.setText("未开始");
                    holder.status.setTextColor(Color.parseColor("#FFFFFF"));
                    holder.status.setBackgroundResource(R.drawable.shape_bg_wks);
                }
                
                // startTime must contain a space. The part before it goes to the desc view and the
                // part after it to the time view.
                String[] strTimes = lecture.startTime.split(" ");
                holder.desc.setText(strTimes[0]);
                holder.time.setText("开始时间： " + strTimes[1]);
                // Resets a reused row to the placeholder, so the previous lecture's logo does not
                // show while the new image loads.
                holder.logo.setImageResource(R.drawable.default_image);
                
                DisplayMetrics dm = SystemUtil.getDeviceDisplayMetrics(getActivity());
                // Pixel width is density times width in dp, for example 3 × 360 = 1080, sent as
                // "?w=1080" on the logo URL.
                int width = (int) (dm.density * SystemUtil.getScreenWidthInDp(getActivity()));

                ImageLoader.getInstance().displayImage(lecture.logo + "?w=" + width, holder.logo , mOptions);
            }

            return convertView;
        }
    }

    /**
     * Stored as the row's tag when the row is inflated, so reused rows skip the findViewById
     * lookups.
     */
    private class ViewHolder {
        public TextView title;
        public TextView moderator;
        public TextView status;
        public TextView desc;
        public TextView time;
        public ImageView logo;
    }
}
