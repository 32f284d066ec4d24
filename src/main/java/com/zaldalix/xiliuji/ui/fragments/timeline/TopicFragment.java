/*
 * Shows the topics for one user id in a pull-to-refresh list, with a follow toggle on each row.
 * onCreate reads the user id from the arguments, and onCreateView builds the views, attaches the
 * adapter and starts the first fetch through TimeLineProcessor. Pulling down and the reload button
 * both call loadTopicData again, and its callback switches between the loading, error and empty
 * views and replaces the contents of mTpeList, which the adapter reads. isLoading stops a second
 * fetch from starting while one is running. The adapter's mPendingTopics keeps recycled rows
 * disabled while a follow request is in flight, and tapping a row opens TopicTimeLineActivity with
 * the topic title.
 */
package com.zaldalix.xiliuji.ui.fragments.timeline;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltador.android.core.BaseFragment;
import com.zaltador.android.tools.system.SystemUtil;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshBase;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.timeline.TopicEntity;
import com.zaldalix.xiliuji.processor.timeline.TimeLineProcessor;
import com.zaldalix.xiliuji.ui.activities.timeline.TopicTimeLineActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TopicFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener2 {
    /**
     * Key under which newInstance stores the target user id and onCreate reads it back.
     */
    private static final String ARG_PARAM1 = "ARG_PARAM1";
    /**
     * Stays null if the fragment was built without arguments, and is passed to getUserTopic as it
     * is.
     */
    private String mTargetUserId;

    private View mListLoadingContent; // 加载时的进度条界面
    private View mEmptyView;
    /**
     * Made visible only when a fetch fails with a negative code while no topics are held.
     */
    private View mListErrorContent;
    private View mReloadBtn;

    private PullToRefreshListView mTopicList;
    private TopicAdapter mAdapter;
    /**
     * Backing list for the adapter, created in initData and afterwards only changed in place with
     * clear and addAll, so the adapter keeps reading the same instance.
     */
    private List<TopicEntity> mTpeList;

    /**
     * Logo options: the default school icon for an empty URI or a failed load, with disk caching
     * on.
     */
    private DisplayImageOptions mOptions;

    /**
     * True from the start of a fetch until its callback runs; a load requested meanwhile only ends
     * the refresh indicator.
     */
    private boolean isLoading = false;

    public TopicFragment() {
    }

    public static TopicFragment newInstance(String targetUserId) {
        TopicFragment fragment = new TopicFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, targetUserId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The public empty constructor can create the fragment without arguments, so the user id
        // is read only when a bundle exists.
        if (getArguments() != null) {
            mTargetUserId = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run first because initData and initListener use the views it looks up, and
        // initData starts the first fetch.
        View convertView = inflater.inflate(R.layout.fragment_topic, container, false);
        initView(convertView);
        initData();
        initListener();
        return convertView;
    }

    private void initView(View convertView) {
        mListLoadingContent = convertView.findViewById(R.id.list_loading_content);
        mEmptyView = convertView.findViewById(R.id.empty);

        mListErrorContent = convertView.findViewById(R.id.list_error_content);
        mReloadBtn = convertView.findViewById(R.id.reload_btn);

        mTopicList = (PullToRefreshListView) convertView.findViewById(R.id.user_topic_list);
        // The list shows mEmptyView by itself when the adapter is empty; loadTopicData also sets
        // its visibility directly.
        mTopicList.setEmptyView(mEmptyView);
        // Only pulling from the start is enabled, which is why onPullUpToRefresh can stay empty.
        mTopicList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    }

    private void initData() {
        mAdapter = new TopicAdapter();
        mTopicList.setAdapter(mAdapter);
        mTopicList.setOnRefreshListener(this);

        // mTpeList survives on the fragment instance, so a rebuilt view keeps the topics already
        // loaded instead of starting from a new list.
        if (mTpeList == null) {
            mTpeList = new ArrayList<TopicEntity>();
        }

        mOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_school_icon)
                .showImageOnFail(R.drawable.default_school_icon)
                .cacheOnDisk(true)
                .build();

        loadTopicData();
    }

    private void initListener() {
        mReloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadTopicData();
            }
        });

        mTopicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The item is read through the adapter that reported the click, so position i is
                // taken in that adapter's own positions.
                String topic = ((TopicEntity) adapterView.getAdapter().getItem(i)).title;
                Intent intent = new Intent(getActivity(), TopicTimeLineActivity.class);
                intent.putExtra("PARAM_KEY_TOPIC_STRING", topic);
                getActivity().startActivity(intent);
            }
        });
    }

    /**
     * Starts one fetch of the user's topics unless one is already running, in which case it only
     * stops the pull indicator so it does not keep spinning.
     */
    public void loadTopicData() {
        if (isLoading) {
            mTopicList.onRefreshComplete();
        } else {
            // Before the request, only the loading view is visible, so a leftover error or empty
            // view from the last attempt disappears.
            mListLoadingContent.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mListErrorContent.setVisibility(View.GONE);
            isLoading = true;
            TimeLineProcessor.getInstance().getUserTopic(getActivity(), mTargetUserId,
                    new TimeLineProcessor.OnGetUserTopicListener() {
                        @Override
                        public void onGetUserTopicFinish(int code, String message,
                                                         List<TopicEntity> topicList) {
                            // These three steps run on every outcome, so the loading view, the
                            // pull indicator and isLoading are reset whether the fetch succeeded
                            // or failed.
                            mListLoadingContent.setVisibility(View.GONE);
                            mTopicList.onRefreshComplete();
                            isLoading = false;
                            // With topics already on screen a failure keeps them. For example,
                            // with 5 rows held and code -1, this branch is skipped, the list is
                            // not cleared, and since its size is 5 the empty view stays hidden.
                            if (code < 0 && mTpeList.size() == 0) {
                                mListErrorContent.setVisibility(View.VISIBLE);
                            } else {
                                // Code 0 with no topics means the user now has none, so the old
                                // rows are dropped.
                                if (code == 0 && (topicList == null || topicList.size() == 0)) {
                                    mTpeList.clear();
                                    mAdapter.notifyDataSetChanged();
                                }

                                // Any non-empty result replaces the whole list rather than being
                                // appended.
                                if (topicList != null && topicList.size() > 0) {
                                    mTpeList.clear();
                                    mTpeList.addAll(topicList);
                                    mAdapter.notifyDataSetChanged();
                                    mEmptyView.setVisibility(View.GONE);
                                } else if (mTpeList == null || (mTpeList.size() == 0)) {
                                    mEmptyView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
            );
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase pullToRefreshBase) {
        // Pull-down goes through the same path, so the isLoading guard also covers repeated pulls.
        loadTopicData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase pullToRefreshBase) {

    }


    private class TopicAdapter extends BaseAdapter {
        /**
         * Topics whose follow request is still in flight, kept by topic rather than by row because
         * rows are recycled; membership relies on TopicEntity's equals and hashCode.
         */
        private final Set<TopicEntity> mPendingTopics = new HashSet<TopicEntity>();

        @Override
        public int getCount() {
            return mTpeList != null ? mTpeList.size() : 0;
        }

        @Override
        public TopicEntity getItem(int i) {
            return mTpeList != null ? mTpeList.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            // Positions serve as ids, so an id does not stay with a topic after the list is
            // reloaded.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A recycled row reuses the holder stored in its tag instead of looking up its child
            // views again.
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(getActivity()).inflate(R.layout.view_users_topic_item, null);

                holder.avatar = (ImageView) view.findViewById(R.id.avatar);
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.description = (TextView) view.findViewById(R.id.description);
                holder.focus = (ImageView) view.findViewById(R.id.focus);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final TopicEntity topic = getItem(i);
            if (topic != null) {
                // Resetting to the default icon first means a recycled row does not keep showing
                // the previous topic's logo while the new one loads or when the logo is empty.
                holder.avatar.setImageResource(R.drawable.default_school_icon);
                if (topic.logo != null && !topic.logo.equals("") && holder.avatar != null) {
                    DisplayMetrics dm = SystemUtil.getDeviceDisplayMetrics(getActivity());
                    // 50 dp converted to pixels and sent as the w query value; at density 2.0 this
                    // gives 100, so the URL ends in "?w=100".
                    int pixels = (int) (50 * dm.density);
                    ImageLoader.getInstance().displayImage(topic.logo + "?w=" + pixels, holder.avatar, mOptions);
                }
                holder.name.setText(topic.title);
                holder.description.setText(topic.description);
                final ViewHolder finalHolder = holder;
                // The tag records which topic this row currently shows, and the request callback
                // compares against it to detect that the row was recycled.
                finalHolder.focus.setTag(topic);
                // Read now, during binding, so the enabled state can be set once the listener is
                // attached.
                final boolean pending = mPendingTopics.contains(topic);
                if (topic.hasFocused) {
                    finalHolder.focus.setImageResource(R.drawable.lu_followed);
                } else {
                    finalHolder.focus.setImageResource(R.drawable.lu_follow);
                }
                // A new listener is set on every bind, so the click always acts on the topic the
                // row now shows.
                holder.focus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabling right away blocks a second tap from sending another request
                        // for the same topic.
                        finalHolder.focus.setEnabled(false);
                        finalHolder.focus.setClickable(false);
                        mPendingTopics.add(topic);
                        // The current hasFocused value is sent with the title, and the callback
                        // flips it only on success.
                        TimeLineProcessor.getInstance().followOrNotTopic(
                                getActivity(), topic.title, topic.hasFocused,
                                new TimeLineProcessor.OnSendTimeLineListener() {
                                    @Override
                                    public void onSendTimeLineFinish(int code, String message, int type) {
                                        // 10: follow / unfollow topic action
                                        if (type == 10) {
                                            // Removed whatever the code is, so a failed request
                                            // does not leave the topic disabled.
                                            mPendingTopics.remove(topic);
                                            // Compared by reference: if the row has since been
                                            // bound to another topic, the callback must not change
                                            // its icon or enabled state.
                                            boolean sameRow = finalHolder.focus.getTag() == topic;
                                            if (code == 0) {
                                                // The model is flipped even when the row was
                                                // recycled, so the next bind of this topic shows the
                                                // new state.
                                                topic.hasFocused = !topic.hasFocused;
                                                if (!sameRow) {
                                                    // The row now shows another topic.
                                                } else if (topic.hasFocused) {
                                                    finalHolder.focus.setImageResource(R.drawable.lu_followed);
                                                } else {
                                                    finalHolder.focus.setImageResource(R.drawable.lu_follow);
                                                }
                                            } else if (code == -100) {
                                                // Code -100 gets its own permission message, and any
                                                // other non-zero code gets a generic failure
                                                // message.
                                                showToast("您没有此操作权限，请检查帐号", Toast.LENGTH_SHORT);
                                            } else {
                                                showToast("关注失败，请稍后重试", Toast.LENGTH_SHORT);
                                            }
                                            // Only a row still showing this topic is re-enabled
                                            // here; a recycled row gets its state on its next
                                            // bind, once the topic is no longer pending.
                                            if (sameRow) {
                                                finalHolder.focus.setEnabled(true);
                                                finalHolder.focus.setClickable(true);
                                            }
                                        }

                                    }
                                });
                    }
                });
                // A recycled row that shows a topic with a request still in flight stays disabled,
                // and every other row is enabled.
                finalHolder.focus.setEnabled(!pending);
                finalHolder.focus.setClickable(!pending);
            }


            return view;
        }


        /**
         * Holds the row's child views so getView does not look them up again on each bind.
         */
        private class ViewHolder {
            public ImageView avatar;
            public TextView name, description;
            public ImageView focus;
        }
    }
}
