/*
 * Lists the users that RelationProcessor returns for the signed-in user and opens a
 * LetterListActivity for whichever row is tapped. onCreate binds the views, then creates the
 * adapter and starts the first load, then wires the listeners. loadLinkedUsers is the one place
 * that fills mChatUsers, the list the inner ChaterListAdapter reads. It also switches the screen
 * among the loading, empty and error views, and the reload button reruns it.
 */
package com.zaldalix.xiliuji.ui.activities.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltador.android.core.BaseActivity;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.data.model.timeline.LinkedUser;
import com.zaldalix.xiliuji.processor.RelationProcessor;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ChaterListActivity extends BaseActivity {
    // UI
    private SubTitleBar mTitleBar;
    private ListView mChaterList;

    // Data
    private List<LinkedUser> mChatUsers;
    /**
     * Reads mChatUsers directly rather than holding a copy, so every change to that list must be
     * made in place and followed by notifyDataSetChanged.
     */
    private ChaterListAdapter mAdapter;
    private DisplayImageOptions mOptions;

    // Status data
    private boolean isLoading;

    // Loading view
    private View mListLoadingContent;
    private View mEmptyView;
    private View mListErrorContent;
    private View mReloadBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chater_list);

        // initView must run first because initData and initListener both use the views it looks
        // up, and loading starts inside initData.
        initView();
        initData();
        initListener();
    }

    private void initView() {
        mTitleBar = (SubTitleBar)findViewById(R.id.chat_user_title);
        mTitleBar.setTitleText("用户列表", "#484848", 18);
        mTitleBar.showLeftButton();
        mTitleBar.setLeftButtonImage(R.drawable.cancel_btn);

        mChaterList = (ListView)findViewById(R.id.chat_user_list);

        mListLoadingContent = findViewById(R.id.list_loading_content);
        mEmptyView = findViewById(R.id.empty);
        mListErrorContent = findViewById(R.id.list_error_content);
        mReloadBtn = findViewById(R.id.reload_btn);

        // The ListView shows this view by itself whenever the adapter reports zero rows, so no
        // code has to show it after a load.
        mChaterList.setEmptyView(mEmptyView);
    }

    private void initData() {
        mAdapter = new ChaterListAdapter();
        mChaterList.setAdapter(mAdapter);

        // A null or empty URI and a failed download both fall back to default_school_icon, and
        // fetched images are kept in the disk cache.
        mOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_school_icon)
                .showImageOnFail(R.drawable.default_school_icon)
                .cacheOnDisk(true)
                .build();

        // Created here so the success callback can clear and refill one list instance that the
        // adapter keeps reading.
        if (mChatUsers == null) {
            mChatUsers = new ArrayList<LinkedUser>();
        }

        // Needs mAdapter and mChatUsers to exist already, since the callback updates both.
        loadLinkedUsers();
    }

    private void initListener() {
        mTitleBar.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Reruns the same request with the same arguments, which also hides the error view again.
        mReloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reload content
                loadLinkedUsers();
            }
        });

        mChaterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // open the letter list with this user
                String targetId = ((ChaterListAdapter)parent.getAdapter()).getItem(position).userId;
                String targetName = ((ChaterListAdapter) parent.getAdapter()).getItem(position).name;
                String targetAvatar = ((ChaterListAdapter) parent.getAdapter()).getItem(position).avatar;

                // The tapped row's userId, name and avatar travel as string extras, and
                // LetterListActivity has to read them under these exact keys.
                Intent intent = new Intent(ChaterListActivity.this, LetterListActivity.class);
                intent.putExtra("INIT_PARAMETER_TARGET_ID", targetId);
                intent.putExtra("INIT_PARAMETER_TARGET_NAME", targetName);
                intent.putExtra("INIT_PARAMETER_TARGET_AVATAR", targetAvatar);

                startActivity(intent);
            }
        });
    }

    // Utils
    private void loadLinkedUsers() {
        // The isLoading guard makes repeated calls, such as reload taps, no-ops while a load is
        // in progress. Only the loading view stays visible until the current user's followed
        // users arrive; the empty and error views are hidden.
        if (!isLoading) {
            // loading content
            mListLoadingContent.setVisibility(View.VISIBLE);

            mEmptyView.setVisibility(View.GONE);
            mListErrorContent.setVisibility(View.GONE);

            isLoading = true;
            // The user id is turned into a string by concatenation, and the type constant and the
            // arguments 0 and 20 are passed unchanged to RelationProcessor.
            RelationProcessor.getInstance().getRelationUsers(this, "" + UserInfo.getCurrentUserInfo().xlj_uid,
                    RelationProcessor.RelationUserType.RELATION_USER_TYPE_FAHRERN, 0, 20,
                    new RelationProcessor.RelationUserListener() {
                        @Override
                        public void onGetRelationUserSuccess(int code, List<LinkedUser> users, RelationProcessor.RelationUserType type) {
                            // Both callbacks hide the loading view and clear isLoading first, so a
                            // later reload is accepted whatever the outcome.
                            mListLoadingContent.setVisibility(View.GONE);
                            isLoading = false;
                            // An empty or null list leaves zero rows, so the empty view shows.
                            mChatUsers.clear();
                            if (users != null) {
                                mChatUsers.addAll(users);
                            }
                            mAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onGetRelationUserFailed(int code, String msg, RelationProcessor.RelationUserType type) {
                            // mChatUsers is left untouched here, so rows from an earlier
                            // successful load stay under the error view.
                            mListLoadingContent.setVisibility(View.GONE);
                            isLoading = false;
                            mListErrorContent.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    private class ViewHolder {
        public ImageView avatar;
        public TextView name;
        public TextView description;
        public ImageView menu;
    }

    private class ChaterListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The list is still null when setAdapter runs in initData, so a zero count is returned
            // until it is created.
            return (mChatUsers != null) ? mChatUsers.size() : 0;
        }

        @Override
        public LinkedUser getItem(int position) {
            // Positions come from the list view and stay below getCount, so no range check is
            // made.
            return (mChatUsers != null) ? mChatUsers.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder viewHolder;

            // Inflates a row only when no recycled view is offered, and stores its subviews in a
            // ViewHolder tag so reused rows skip the findViewById lookups.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                convertView = LayoutInflater.from(ChaterListActivity.this).inflate(R.layout.view_linked_user_item, null);
                viewHolder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
                viewHolder.name = (TextView)convertView.findViewById(R.id.name);
                viewHolder.description = (TextView)convertView.findViewById(R.id.description);
                viewHolder.menu = (ImageView)convertView.findViewById(R.id.focus);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            LinkedUser chatUser = getItem(position);
            if (chatUser != null) {
                // Resets to the default icon before loading, so a recycled row never keeps the
                // previous user's avatar while the new one downloads.
                viewHolder.avatar.setImageResource(R.drawable.default_school_icon);
                if (chatUser.avatar != null && !chatUser.avatar.equals("") && viewHolder.avatar != null) {
                    // The "?h=50" query is appended to the stored avatar URL as is, and rows with
                    // a null or empty avatar keep the default icon.
                    ImageLoader.getInstance().displayImage(chatUser.avatar + "?h=50", viewHolder.avatar, mOptions);
                }

                viewHolder.name.setText(chatUser.name);
                viewHolder.description.setText(chatUser.description);

                // set action
                viewHolder.menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }

            return convertView;
        }
    }
}
