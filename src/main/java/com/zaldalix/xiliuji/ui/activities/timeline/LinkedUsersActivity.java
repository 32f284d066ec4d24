/*
 * Shows a pull-to-refresh list of users linked to a target user: either the users it follows or
 * its followers, as chosen by an intent flag. onCreate reads the flag, binds the views, fetches
 * the first page from RelationProcessor, then wires up the click handlers. Pulling down replaces
 * the list with a fresh first page, and pulling up appends the next page. mIsLoading allows only
 * one fetch at a time. Each row's follow button opens a shared LinkedUserDialog, and that dialog's
 * answer sends a follow or unfollow action and updates the cached rows.
 */
package com.zaldalix.xiliuji.ui.activities.timeline;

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

import com.zaltador.android.core.BaseActivity;
import com.zaltador.android.tools.system.SystemUtil;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshBase;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.data.model.timeline.LinkedUser;
import com.zaldalix.xiliuji.processor.RelationProcessor;
import com.zaldalix.xiliuji.ui.dialog.LinkedUserDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LinkedUsersActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2, LinkedUserDialog.Listener {

	private SubTitleBar mTitleBar;
	private PullToRefreshListView mLinkedUserList;

	private View mListLoadingContent;
	private View mEmptyView;
	private View mListErrorContent;
	private View mReloadBtn;

	private List<LinkedUser> mUserList;

	/**
	 * Target user id from the intent. initView compares it with the current user's id to choose
	 * the title.
	 */
	private String mTargetId;
	private String mTargetUserName;

	/**
	 * Relation type sent with every fetch: RELATION_USER_TYPE_FAHRERN in the follow view,
	 * RELATION_USER_TYPE_FANS otherwise.
	 */
	private RelationProcessor.RelationUserType mType;

	private LinkedUserAdapter mAdapter;
	private DisplayImageOptions mOptions;

	private LinkedUserDialog mDialog;

	/**
	 * Set before each fetch and cleared in both its success and failure callbacks, so refresh,
	 * load-more and reload requests arriving mid-fetch are dropped.
	 */
	private boolean mIsLoading;
	private boolean isFocusView;

	/**
	 * Intent extra keys that callers use to choose the user and the list kind.
	 */
	public static final String KEY_TARGET_UID = "KEY_TARGET_UID";
	public static final String KEY_TARGET_USERNAME = "KEY_TARGET_USER_NAME";
	public static final String KEY_IS_FOCUS_VIEW = "KEY_IS_FOCUS_VIEW";

	/**
	 * Keys into the per-row HashMap that getView stores as the follow button's tag and that
	 * onLinkedUserDialogClick reads back.
	 */
	private static final String TAG_KEY_UID = "0";
	private static final String TAG_KEY_TYPE = "1";
	private static final String TAG_KEY_VIEW = "2";
	private static final String TAG_KEY_POSITION = "3";

	/**
	 * Values stored under TAG_KEY_TYPE, combining the list kind with the row's current follow
	 * state.
	 */
	private static final String TAG_TYPE_FOCUS_FOLLOWED = "focus_followed";
	private static final String TAG_TYPE_FOCUS_UNFOLLOW = "focus_unfollow";
	private static final String TAG_TYPE_FANS_FOLLOWED = "fans_followed";
	private static final String TAG_TYPE_FANS_UNFOLLOW = "fans_unfollow";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_linked_users);
		// Read before initView because the title text depends on it.
		isFocusView = this.getIntent().getBooleanExtra(KEY_IS_FOCUS_VIEW, false);
		initView();
		initData();
		initListener();
	}

	private void initView() {
		mTargetId = this.getIntent().getStringExtra(KEY_TARGET_UID);
		mTargetUserName = this.getIntent().getStringExtra(KEY_TARGET_USERNAME);
		// Fallback display name used in the title when the caller passed no user name.
		if (mTargetUserName == null)
			mTargetUserName = "TA";
		mTitleBar = (SubTitleBar) findViewById(R.id.linked_users_title);
		UserInfo current = UserInfo.getCurrentUserInfo();
		String title = "";
		if (isFocusView) {
			// Both sides are compared as strings, so the numeric current id is turned into text
			// first.
			if (mTargetId.equals("" + current.xlj_uid)) {
				title = "我的关注";
			} else {
				title = mTargetUserName + "的关注";
			}
		} else {
			if (mTargetId.equals("" + current.xlj_uid)) {
				title = "我的粉丝";
			} else {
				title = mTargetUserName + "的粉丝";
			}
		}
		mTitleBar.setTitleText(title, "#484848", 18);
		mTitleBar.showLeftButton();
		mTitleBar.setLeftButtonImage(R.drawable.cancel_btn);
		mLinkedUserList = (PullToRefreshListView) findViewById(R.id.linked_users_list);
		// Mode BOTH turns on both gestures: onPullDownToRefresh reloads the first page and
		// onPullUpToRefresh loads more.
		mLinkedUserList.setMode(PullToRefreshBase.Mode.BOTH);
		mListLoadingContent = findViewById(R.id.list_loading_content);
		mEmptyView = findViewById(R.id.empty);
		mListErrorContent = findViewById(R.id.list_error_content);
		mReloadBtn = findViewById(R.id.reload_btn);
		// The list view shows mEmptyView by itself whenever the adapter reports zero rows.
		mLinkedUserList.setEmptyView(mEmptyView);
	}

	private void initData() {
		if (isFocusView)
			mType = RelationProcessor.RelationUserType.RELATION_USER_TYPE_FAHRERN;
		else
			mType = RelationProcessor.RelationUserType.RELATION_USER_TYPE_FANS;
		// Both missing and failed avatar URIs fall back to the same default icon. Disk caching
		// keeps avatars across list rebinds.
		mOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_school_icon).showImageOnFail(R.drawable.default_school_icon).cacheOnDisk(true).build();
		mAdapter = new LinkedUserAdapter();
		mLinkedUserList.setAdapter(mAdapter);
		mLinkedUserList.setOnRefreshListener(this);
		// Starts with an empty list so the adapter count and loadMoreData's start offset work
		// before any response arrives.
		if (mUserList == null) {
			mUserList = new ArrayList<LinkedUser>();
		}
		loadLinkedUserData();
	}

	private void initListener() {
		mTitleBar.setLeftButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mReloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadLinkedUserData();
			}
		});
		mLinkedUserList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the item through the parent's adapter rather than mAdapter, so the
				// position is resolved against whatever adapter the list view actually holds.
				LinkedUser user = (LinkedUser) parent.getAdapter().getItem(position);
				String currentUid = "" + UserInfo.getCurrentUserInfo().xlj_uid;
				// Tapping your own row does nothing. Any other row opens the detail screen with
				// the user id under the "user_name" extra.
				if (!user.userId.equals(currentUid)) {
					Intent intent = new Intent(LinkedUsersActivity.this, TUserDetailActivity.class);
					intent.putExtra("user_name", user.userId);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Loads the first page: start offset 0, 20 users.
	 */
	private void loadLinkedUserData() {
		if (!mIsLoading) {
			mListLoadingContent.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
			mListErrorContent.setVisibility(View.GONE);
			mIsLoading = true;
			RelationProcessor.getInstance().getRelationUsers(this, mTargetId, mType, 0, 20, new RelationProcessor.RelationUserListener() {
				@Override
				public void onGetRelationUserSuccess(int errCode, List<LinkedUser> list, RelationProcessor.RelationUserType type) {
					mListLoadingContent.setVisibility(View.GONE);
					mLinkedUserList.onRefreshComplete();
					mIsLoading = false;
					if (list != null && list.size() > 0) {
						// Replaces the list reference, not its contents. The adapter reads the
						// mUserList field, so notifyDataSetChanged shows the new page.
						mUserList = list;
						mAdapter.notifyDataSetChanged();
					} else {
						// An empty or null page clears the rows, which leaves the empty view
						// showing.
						if (mUserList != null) {
							mUserList.clear();
							mAdapter.notifyDataSetChanged();
						}
					}
				}

				@Override
				public void onGetRelationUserFailed(int errCode, String errInfo, RelationProcessor.RelationUserType type) {
					mListLoadingContent.setVisibility(View.GONE);
					mLinkedUserList.onRefreshComplete();
					mIsLoading = false;
					// On failure the current rows stay and only a toast appears. The error panel
					// stays hidden, because it was set to GONE above.
					showToast("获取数据失败，请稍后重试", Toast.LENGTH_SHORT);
				}
			});
		}
	}

	private void loadMoreData() {
		if (!mIsLoading) {
			mListLoadingContent.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
			mListErrorContent.setVisibility(View.GONE);
			mIsLoading = true;
			// The next page starts after the rows already held. For example, with 20 rows the
			// request asks for start 20, count 20.
			int start = mUserList.size();
			RelationProcessor.getInstance().getRelationUsers(this, mTargetId, mType, start, 20, new RelationProcessor.RelationUserListener() {
				@Override
				public void onGetRelationUserSuccess(int errCode, List<LinkedUser> list, RelationProcessor.RelationUserType type) {
					
					mListLoadingContent.setVisibility(View.GONE);
					mLinkedUserList.onRefreshComplete();
					mIsLoading = false;
					// An empty page adds nothing, so pulling past the last user only ends the
					// refresh animation.
					if (list != null && list.size() > 0) {
						mUserList.addAll(list);
						mAdapter.notifyDataSetChanged();
					}
				}

				@Override
				public void onGetRelationUserFailed(int errCode, String errInfo, RelationProcessor.RelationUserType type) {

					mListLoadingContent.setVisibility(View.GONE);
					mLinkedUserList.onRefreshComplete();
					mIsLoading = false;
					// The error panel, which holds the reload button, is shown only when the list
					// has no rows at all.
					if (mUserList.size() == 0) {
						mListErrorContent.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	@Override
	public void onLinkedUserDialogClick(final int type, Object userdata) {
		// userdata is the tag map built in getView, with the view and position added by the click
		// handler.
		HashMap<String, Object> object = (HashMap<String, Object>) userdata;
		final String userId = (String) object.get(TAG_KEY_UID);
		ImageView focusView = (ImageView) object.get(TAG_KEY_VIEW);
		final int position = (Integer) object.get(TAG_KEY_POSITION);
		// 1 = follow, 2 = unfollow
		if (type == 1) {
			RelationProcessor.getInstance().action(this, userId, RelationProcessor.ActionType.ACTION_TYPE_FOLLOW, new RelationProcessor.ActionListener() {
				@Override
				public void onActionSuccess(int errCode, RelationProcessor.ActionType actionType) {
					showToast("关注成功", Toast.LENGTH_SHORT);
					// The row is looked up by user id in mUserList as it stands when the response
					// arrives.
					setFollowed(userId, true);
					mAdapter.notifyDataSetChanged();
				}

				@Override
				public void onActionFailed(int errCode, String errInfo, RelationProcessor.ActionType actionType) {
					showToast("关注失败,请重试", Toast.LENGTH_SHORT);
				}
			});
		} else if (type == 2) {
			RelationProcessor.getInstance().action(this, userId, RelationProcessor.ActionType.ACTION_TYPE_UNFOLLOW, new RelationProcessor.ActionListener() {
				@Override
				public void onActionSuccess(int errCode, RelationProcessor.ActionType actionType) {
					showToast("取消关注成功", Toast.LENGTH_SHORT);
					setFollowed(userId, false);
					mAdapter.notifyDataSetChanged();
				}

				@Override
				public void onActionFailed(int errCode, String errInfo, RelationProcessor.ActionType actionType) {
					showToast("取消关注失败,请重试", Toast.LENGTH_SHORT);
				}
			});
		}
	}

	/**
	 * Updates every cached entry whose id matches, so duplicates stay consistent. A null userId
	 * changes nothing.
	 */
	private void setFollowed(String userId, boolean followed) {
		for (LinkedUser u : mUserList) {
			if (userId != null && userId.equals(u.userId)) {
				u.hasFollowed = followed;
			}
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase pullToRefreshBase) {
		loadLinkedUserData();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase pullToRefreshBase) {
		loadMoreData();
	}


	/**
	 * Adapter backed directly by the activity's mUserList field. It holds no copy, so any
	 * reassignment or change to that field followed by notifyDataSetChanged is picked up.
	 */
	private class LinkedUserAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mUserList != null ? mUserList.size() : 0;
		}

		@Override
		public LinkedUser getItem(int position) {
			return mUserList != null ? mUserList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their child views in a ViewHolder stored as the row tag, so
			// findViewById runs only when a row is first inflated.
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(LinkedUsersActivity.this).inflate(R.layout.view_linked_user_item, null);
				viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				viewHolder.name = (TextView) convertView.findViewById(R.id.name);
				viewHolder.description = (TextView) convertView.findViewById(R.id.description);
				viewHolder.focus = (ImageView) convertView.findViewById(R.id.focus);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final LinkedUser user = getItem(position);
			if (user != null) {
				// Resets the avatar first so a recycled row does not show the previous user's
				// image while the new one loads or when this user has no avatar.
				viewHolder.avatar.setImageResource(R.drawable.default_school_icon);
				if (user.avatar != null && !user.avatar.equals("")) {
					if (viewHolder.avatar != null) {
						DisplayMetrics metrics = SystemUtil.getDeviceDisplayMetrics(LinkedUsersActivity.this);
						// Requests an avatar about 50dp tall in device pixels. For example, with
						// density 2.0, size is 100 and the URL gets "?h=100".
						int size = (int) (metrics.density * 50);
						ImageLoader.getInstance().displayImage(user.avatar + "?h=" + size, viewHolder.avatar, mOptions);
					}
				}
				viewHolder.name.setText(user.name);
				String desc = user.description;
				if (desc == null || desc.length() == 0) {
					desc = getString(R.string.placeholder_empty_signature);
				}
				viewHolder.description.setText(desc);
				// A new map is built on every bind, so the button tag always matches the user now
				// shown in the row.
				HashMap<String, Object> ub = new HashMap<String, Object>();
				ub.put(TAG_KEY_UID, user.userId);
				String currentUid = "" + UserInfo.getCurrentUserInfo().xlj_uid;
				if (!currentUid.equals(user.userId)) {
					if (user.hasFollowed) {
						viewHolder.focus.setImageResource(R.drawable.lu_follow_ex);
						if (isFocusView)
							ub.put(TAG_KEY_TYPE, TAG_TYPE_FOCUS_FOLLOWED);
						else
							ub.put(TAG_KEY_TYPE, TAG_TYPE_FANS_FOLLOWED);
					} else if (isFocusView) {
						viewHolder.focus.setImageResource(R.drawable.lu_followed);
						ub.put(TAG_KEY_TYPE, TAG_TYPE_FOCUS_UNFOLLOW);
					} else {
						viewHolder.focus.setImageResource(R.drawable.lu_follow);
						ub.put(TAG_KEY_TYPE, TAG_TYPE_FANS_UNFOLLOW);
					}
					viewHolder.focus.setTag(ub);
					viewHolder.focus.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The tap adds the button view and this row's position to the tag map
							// before passing it to the dialog.
							HashMap<String, Object> userData = (HashMap<String, Object>) v.getTag();
							String type = (String) userData.get(TAG_KEY_TYPE);
							userData.put(TAG_KEY_VIEW, v);
							userData.put(TAG_KEY_POSITION, position);
							// The dialog is created once and reused, and this activity is its
							// listener.
							if (mDialog == null) {
								mDialog = new LinkedUserDialog(LinkedUsersActivity.this);
								mDialog.setListener(LinkedUsersActivity.this);
							}
							// A followed row in the follower list gets dialog type 2 and an
							// unfollowed one type 1. Both follow-list states get type 2.
							if (type.equals(TAG_TYPE_FANS_FOLLOWED)) {
								mDialog.setType(2).setUserData(userData).show();
							} else if (type.equals(TAG_TYPE_FANS_UNFOLLOW)) {
								mDialog.setType(1).setUserData(userData).show();
							} else if (type.equals(TAG_TYPE_FOCUS_UNFOLLOW) || type.equals(TAG_TYPE_FOCUS_FOLLOWED)) {
								mDialog.setType(2).setUserData(userData).show();
							}
						}
					});
				}else {
					// On the current user's own row the follow button is cleared. Its tag and
					// listener are removed so a recycled view cannot act on an earlier user.
					viewHolder.focus.setImageBitmap(null);
					viewHolder.focus.setTag(null);
					viewHolder.focus.setOnClickListener(null);
				}
			}
			return convertView;
		}
	}

	/**
	 * Cached child views of one list row.
	 */
	private class ViewHolder {

		public ImageView avatar;
		public TextView name;
		public TextView description;
		public ImageView focus;
	}
}
