/*
 * Shows a user search screen whose list is refilled from RelationProcessor.searchUser each time
 * the query box changes or the confirm button is tapped. Results are kept in mSearchUsers, which
 * SearchUserAdapter reads directly, so each result callback replaces or clears that list and then
 * notifies the adapter. The isLoading flag is shared by every caller of loadSearchUser and lets
 * only one search run at a time. Rows open TUserDetailActivity when tapped, and each row's follow
 * icon sends a follow or unfollow action, or opens UserCenterActivity when no user is logged in.
 */
package com.zaldalix.xiliuji.ui.activities.timeline;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.data.model.timeline.LinkedUser;
import com.zaldalix.xiliuji.processor.FileUtil;
import com.zaldalix.xiliuji.processor.RelationProcessor;
import com.zaldalix.xiliuji.ui.activities.UserCenterActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SearchUserActivity extends BaseActivity {
    private SubTitleBar mTitleBar;
    private   EditText mSearchEdit;
    private  TextView mConfirmBtn;
    private   ListView mUserSearchList;
    private       SearchUserAdapter mAdapter;
    private DisplayImageOptions mOptions;
    private List<LinkedUser> mSearchUsers;

    /**
     * Set to true when a search is sent and back to false in both the success and the failure
     * callbacks.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_user);

        // initView must run first because initData attaches the adapter to the list view and
        // initListener registers handlers on views that initView looks up.
        initView();
        initData();
        initListener();
    }

    private void initView(){
        mTitleBar = (SubTitleBar) findViewById(R.id.user_search_title);
        mTitleBar.setTitleText("搜索用户", "#484848", 18);
        mTitleBar.showLeftButton();
        mTitleBar.setLeftButtonImage(R.drawable.cancel_btn);

        mSearchEdit = (EditText) findViewById(R.id.user_search_edit);
        mConfirmBtn = (TextView) findViewById(R.id.user_search_confirm_btn);
        mUserSearchList = (ListView) findViewById(R.id.search_user_list);
    }

    private void initData(){
        // The adapter can be attached before mSearchUsers exists because getCount returns 0 while
        // the list is null.
        mAdapter = new SearchUserAdapter();
        mUserSearchList.setAdapter(mAdapter);

        // Built before any row is drawn, since getView passes these options to every avatar load;
        // an empty or failing URL falls back to the default icon.
        mOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_school_icon)
                .showImageOnFail(R.drawable.default_school_icon)
                .cacheOnDisk(true)
                .build();

        if(mSearchUsers == null)
            mSearchUsers = new ArrayList<>();
    }

    private void initListener(){
        mTitleBar.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Input that is empty after trimming starts no search, so clearing the box leaves
                // the previous results on screen.
                String str = mSearchEdit.getText().toString().trim();
                if(!str.equals("")){
                    loadSearchUser(str);
                }
            }
        });

        mUserSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter's getItem returns a LinkedUser, so this cast matches the list's own
                // data.
                LinkedUser user = (LinkedUser)adapterView.getAdapter().getItem(position);
                if(user != null){
                    TUserDetailActivity.toDetail(SearchUserActivity.this, user.userId);
                }
            }
        });

        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit, so typing starts a search per keystroke; edits made while a
                // search is still pending are dropped by the isLoading check in loadSearchUser,
                // not queued.
                String str = mSearchEdit.getText().toString().trim();
                if(!str.equals("")){
                    loadSearchUser(str);
                }

            }
        });
    }

    private void loadSearchUser(String user){
        // A request made while another is pending is ignored, so the list reflects the query that
        // started the running request.
        if(!isLoading){
            isLoading = true;
            // The fixed values 0 and 20 are passed with every query.
            RelationProcessor.getInstance().searchUser(SearchUserActivity.this, user, 0, 20, new RelationProcessor.SearchListener() {
                @Override
                public void onSearchSuccess(int responseCode, List<LinkedUser> users) {
                    // A result counts only when the response code is 0 and the list has at least
                    // one entry; in that case the adapter reads the callback's own list from now
                    // on.
                    if(responseCode == 0 && users != null && users.size() > 0){
                        mSearchUsers = users;
                    }else{
                        // For a non-zero code or an empty list, old results are cleared and a
                        // no-results toast is shown, so the screen never keeps stale rows for a
                        // new query.
                        if(mSearchUsers != null) {
                            mSearchUsers.clear();
                            showToast("无搜索结果", Toast.LENGTH_SHORT);
                        }
                    }

                    mAdapter.notifyDataSetChanged();
                    // Reset only after notifying the adapter, so the next search cannot start
                    // until this result is shown.
                    isLoading = false;
                }

                @Override
                public void onSearchFailed(int i, String msg) {
                    // On failure the current list is kept as is and only the message from the
                    // processor is shown.
                    showToast(msg, Toast.LENGTH_SHORT);
                    isLoading = false;
                }
            });
        }
    }

    private class SearchUserAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return (mSearchUsers != null ? mSearchUsers.size() : 0);
        }

        @Override
        public LinkedUser getItem(int position) {
            // Returns null only when the list was never set; a position outside the list still
            // throws from List.get.
            return (mSearchUsers != null ? mSearchUsers.get(position) : null);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled; a new row inflates the layout once and stores its views in a
            // ViewHolder tag, and a reused row reads them back.
            if(convertView == null){
                holder = new ViewHolder();
                convertView = LayoutInflater.from(SearchUserActivity.this).inflate(R.layout.view_linked_user_item, null);
                holder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
                holder.name = (TextView)convertView.findViewById(R.id.name);
                holder.description = (TextView)convertView.findViewById(R.id.description);
                holder.focus = (ImageView)convertView.findViewById(R.id.focus);

                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }

            final LinkedUser user = getItem(position);
            if(user != null){
                // The default icon is set first so a recycled row does not show the previous
                // user's avatar while the new one loads.
                holder.avatar.setImageResource(R.drawable.default_school_icon);
                if(user.avatar != null && !user.avatar.equals("") && holder.avatar != null){
                    // The avatar path is passed to FileUtil.prepareImageUrl with 50 and 50 before
                    // loading, and skipped entirely when empty.
                    String url = FileUtil.prepareImageUrl(SearchUserActivity.this, user.avatar, 50, 50);
                    ImageLoader.getInstance().displayImage(url, holder.avatar, mOptions);
                }
                holder.name.setText(user.name);
                holder.description.setText(user.description);

                // the current user cannot follow themselves
                if(UserInfo.getCurrentUserInfo() != null && UserInfo.getCurrentUserInfo().xlj_uid > 0 && user.userId.equals(String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid))){
                    // For example, with xlj_uid 42 a result whose userId is "42" hides the follow
                    // icon; a uid of 0 or less never matches, so the icon stays visible.
                    holder.focus.setVisibility(View.GONE);
                }else{
                    holder.focus.setVisibility(View.VISIBLE);
                    // The icon reflects the cached hasFollowed flag from the search result, not a
                    // fresh server check.
                    if(user.hasFollowed){
                        holder.focus.setImageResource(R.drawable.lu_followed);
                    }else{
                        holder.focus.setImageResource(R.drawable.lu_follow);
                    }

                    // A final copy of the holder is needed so the action callbacks can update this
                    // row's icon.
                    final ViewHolder f_holder = holder;
                    // The listener is set again on every getView call because a recycled row must
                    // act for the user it now shows.
                    holder.focus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            UserInfo userInfo = UserInfo.getCurrentUserInfo();
                            // With no user or no login, tapping opens UserCenterActivity and sends
                            // no action.
                            if(userInfo == null || !userInfo.isLogin()){
                                startActivity(new Intent(SearchUserActivity.this, UserCenterActivity.class));
                            }else{
                                // The action type is chosen from hasFollowed at tap time, so a row
                                // that was just followed sends an unfollow on the next tap.
                                if(user.hasFollowed){
                                    RelationProcessor.getInstance().action(SearchUserActivity.this, user.userId, RelationProcessor.ActionType.ACTION_TYPE_UNFOLLOW, new RelationProcessor.ActionListener() {
                                        @Override
                                        public void onActionSuccess(int i, RelationProcessor.ActionType actionType) {
                                            showToast("取消关注成功", Toast.LENGTH_SHORT);
                                            f_holder.focus.setImageResource(R.drawable.lu_follow);
                                            // The flag is flipped only after the server confirms,
                                            // so a failed request leaves both the icon and the
                                            // flag unchanged.
                                            user.hasFollowed = !user.hasFollowed;
                                        }

                                        @Override
                                        public void onActionFailed(int i, String msg, RelationProcessor.ActionType actionType) {
                                            showToast("取消关注失败,请重试", Toast.LENGTH_SHORT);

                                        }
                                    });
                                }else{
                                    RelationProcessor.getInstance().action(SearchUserActivity.this, user.userId, RelationProcessor.ActionType.ACTION_TYPE_FOLLOW, new RelationProcessor.ActionListener() {
                                        @Override
                                        public void onActionSuccess(int i, RelationProcessor.ActionType actionType) {
                                            showToast("关注成功", Toast.LENGTH_SHORT);
                                            f_holder.focus.setImageResource(R.drawable.lu_followed);
                                            // Flipping the flag on the shared LinkedUser keeps the
                                            // icon right when the row is redrawn later.
                                            user.hasFollowed = !user.hasFollowed;
                                        }

                                        @Override
                                        public void onActionFailed(int i, String msg, RelationProcessor.ActionType actionType) {
                                            showToast("关注失败,请重试", Toast.LENGTH_SHORT);
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }

            return convertView;
        }
    }

    /**
     * Caches one row's four child views so getView need not look them up again on reused rows.
     */
    private class ViewHolder{
        public ImageView avatar;
        public TextView name;
        public TextView description;
        public ImageView focus;
    }
}
