package com.zaldalix.xiliuji.ui.activities.chat;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import com.zaltador.android.tools.text.DateUtil;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshBase;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.manager.LetterSessionManager;
import com.zaldalix.xiliuji.data.model.chat.LetterSessionTable;
import com.zaldalix.xiliuji.processor.chat.LetterSessionProcessor;
import com.zaldalix.xiliuji.ui.activities.timeline.TUserDetailActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "HandlerLeak", "InflateParams" })
public class LetterSessionsActivity extends
		BaseActivity implements PullToRefreshBase.OnRefreshListener2 {

	private SubTitleBar mTitleBar;
	private PullToRefreshListView mLetterSessionList;
	private View mListLoadingContent;

	private View mListErrorContent;

	private View mEmptyView;

	private View mReloadBtn;

	private LetterSessionAdapter mAdapter;

	private boolean mIsLoading;

	private List<LetterSessionTable> mSessionList;

	private InnerMessageReceiver mReceiver;

	private DisplayImageOptions mOptions;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run first, because initData and initListener use the views it looks up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_letter_sessions);
		initView();
		initData();
		initListener();

	}

	// Reloads every time the screen becomes visible. This also refreshes unread counts after
	// returning from a conversation.
	@Override
	protected void onStart() {
		super.onStart();
		loadSessionData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onBackPressed() {
		// Back is blocked while a sync runs, so the user cannot leave mid-sync through this path.
		// The title bar's close button still finishes directly.
		if (mIsLoading) {
			showToast("正在同步数据，为了您的数据完整，请稍后退出", Toast.LENGTH_SHORT);
			return;
		}
		finish();
	}

	private void initView() {
		mTitleBar = (SubTitleBar) findViewById(R.id.letter_sessions_title);
		mTitleBar.setTitleText("我的私信", "#484848", 18);
		mTitleBar.showLeftButton();
		mTitleBar.setLeftButtonImage(R.drawable.cancel_btn);
		mLetterSessionList = (PullToRefreshListView) findViewById(R.id.letter_session_list);

		// Only pull-from-end is enabled, so onPullDownToRefresh is never expected to fire.
		mLetterSessionList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mListLoadingContent = findViewById(R.id.list_loading_content);
		mEmptyView = findViewById(R.id.empty);
		mListErrorContent = findViewById(R.id.list_error_content);
		mReloadBtn = findViewById(R.id.reload_btn);
		mLetterSessionList.setEmptyView(mEmptyView);
	}
	
	private void initData(){
		mAdapter = new LetterSessionAdapter();
		mLetterSessionList.setAdapter(mAdapter);
		mLetterSessionList.setOnRefreshListener(this);
		mOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.default_avatar)
		.showImageOnFail(R.drawable.default_avatar).cacheOnDisk(true)
		.build();
		mSessionList = LetterSessionProcessor.getInstance(this).getSessionsByUid();
		// Keeps the list non-null for the adapter and for later appends.
		if(mSessionList == null){
			mSessionList = new ArrayList<LetterSessionTable>();
		}
		mReceiver = new InnerMessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.xiliuji.RECEIVE_LETTER_ACTION");
		// Priority matters for ordered broadcasts. This receiver runs before lower-priority ones
		// and may abort the broadcast in onReceive.
		filter.setPriority(200);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(mReceiver, filter);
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
				loadSessionData();
			}
		});
		
		mLetterSessionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String sessionId = ((LetterSessionTable)(parent.getAdapter()).getItem(position)).sessionId;
				String targetId = ((LetterSessionTable)(parent.getAdapter()).getItem(position)).targetId;
				String targetName = ((LetterSessionTable)(parent.getAdapter()).getItem(position)).targetName;
				String targetAvatar = ((LetterSessionTable)(parent.getAdapter()).getItem(position)).avatar;
				Intent mIntent = new Intent(LetterSessionsActivity.this,LetterListActivity.class);
				mIntent.putExtra("INIT_PARAMETER_TARGET_ID", targetId);
				mIntent.putExtra("INIT_PARAMETER_TARGET_NAME", targetName);
				mIntent.putExtra("INIT_PARAMETER_TARGET_AVATAR", targetAvatar);
				startActivity(mIntent);
				// Clears the unread count in storage. The badge updates when onStart reloads the
				// list on return.
				LetterSessionProcessor.getInstance(LetterSessionsActivity.this).clearUnReadBySessionId(sessionId);
			}
		});
	}

	// Reloads the whole list. Sync results are ignored and the list is re-read from local storage,
	// so the result code has no effect on what is shown. The mIsLoading guard drops calls made
	// while any sync (full or paged) is running.
	private void loadSessionData() {
		if (!mIsLoading) {

			mListLoadingContent.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
			mListErrorContent.setVisibility(View.GONE);
			mIsLoading = true;

			final long mTimestamp = LetterSessionManager.getInstance(
					LetterSessionsActivity.this).getLastMsgTimestamp();

			LetterSessionProcessor
					.getInstance(LetterSessionsActivity.this)
					.syncUserSession(LetterSessionsActivity.this,
							new LetterSessionProcessor.OnSyncSessionListener() {

								@Override
								public void onSyncSessionFinished(int code,
										String msg,
										List<LetterSessionTable> sessions) {
									mListLoadingContent
											.setVisibility(View.GONE);
									mLetterSessionList.onRefreshComplete();
									mIsLoading = false;
									mSessionList = LetterSessionProcessor.getInstance(LetterSessionsActivity.this).getSessionsByUid();
									mAdapter.notifyDataSetChanged();
								}

							}, mTimestamp);
		}

	}
	
	// Pull-up paging. It asks for 20 sessions starting at the current list size and appends them.
	// With 40 rows shown, the offset is 40. A busy sync still has to end the pull gesture, or the
	// footer would keep spinning.
	private void loadMoreSessionData() {
		if (mIsLoading) {
			mLetterSessionList.onRefreshComplete();
		} else {
			mEmptyView.setVisibility(View.GONE);
			mListErrorContent.setVisibility(View.GONE);
			mIsLoading = true;
			final long mTimestamp = LetterSessionManager.getInstance(
					LetterSessionsActivity.this).getLastMsgTimestamp();
			LetterSessionProcessor
					.getInstance(LetterSessionsActivity.this)
					.syncUserSession(LetterSessionsActivity.this,
							new LetterSessionProcessor.OnSyncSessionListener() {

								@Override
								public void onSyncSessionFinished(int code,
										String msg,
										List<LetterSessionTable> sessions) {
									mLetterSessionList.onRefreshComplete();
									mIsLoading = false;
									// An empty or null page ends paging quietly and leaves the
									// current rows as they are.
									if(sessions == null || sessions.size() <=0){
										return;
									}
									mSessionList.addAll(sessions);
									mAdapter.notifyDataSetChanged();
								}

							}, mSessionList.size(), 20L, mTimestamp);
		}
	}
	
	private class LetterSessionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mSessionList != null ? mSessionList.size() : 0;
		}

		@Override
		public LetterSessionTable getItem(int position) {
			// Out-of-range positions return null, and getView then leaves the row unbound.
			return (mSessionList != null && mSessionList.size() >0) && mSessionList.size()>position ? mSessionList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(
						LetterSessionsActivity.this).inflate(
						R.layout.view_letter_session_item, null);
				mHolder.avatar = (ImageView) convertView
						.findViewById(R.id.avatar);
				mHolder.name = (TextView) convertView.findViewById(R.id.name);
				mHolder.lastMessage = (TextView) convertView
						.findViewById(R.id.last_msg);
				mHolder.date = (TextView) convertView
						.findViewById(R.id.last_date);
				mHolder.count = (TextView) convertView.findViewById(R.id.count);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			final LetterSessionTable session = getItem(position);
			if (session != null) {
				// Recycled rows may still hold another session's image, so the default is set
				// before any load.
				mHolder.avatar.setImageResource(R.drawable.default_avatar);
				if(session.avatar != null && !session.avatar.equals("")){
					if(mHolder.avatar != null){
						// request a 50dp-wide avatar scaled to the screen density
						int pix =(int)(50.0F * SystemUtil.getDeviceDisplayMetrics(LetterSessionsActivity.this).density);
						ImageLoader.getInstance().displayImage(session.avatar+"?w="+pix, mHolder.avatar,mOptions);
						
						mHolder.avatar.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								TUserDetailActivity.toDetail(LetterSessionsActivity.this, session.targetId);
							}
						});
					}
					
				}
				mHolder.name.setText(session.targetName);
				mHolder.lastMessage.setText(session.lastMsg);
				// lastDate is in seconds. Multiplying by 1000L converts to milliseconds in long
				// arithmetic, so large values do not overflow int.
				String strDate = DateUtil.getStringDateTime(session.lastDate*1000L, "yyyy-MM-dd HH:mm:ss");
				strDate = DateUtil.getStringFromPubTime(strDate, "yyyy-MM-dd HH:mm:ss");
				mHolder.date.setText(strDate);
				// Badge rules: zero or negative hides it, 1 to 99 shows the number, and 100 or
				// more shows "...".
				if (session.unRead <= 0) {
					mHolder.count.setVisibility(View.GONE);
				} else if (session.unRead < 100) {
					mHolder.count.setVisibility(View.VISIBLE);
					mHolder.count.setText(""+session.unRead);
				} else {
					mHolder.count.setVisibility(View.VISIBLE);
					mHolder.count.setText("...");
				}
			}
			return convertView;
		}

	}

	private class ViewHolder {
		public ImageView avatar;
		public TextView name;
		public TextView lastMessage;
		public TextView date;
		public TextView count;
	}
	
	private class InnerMessageReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equalsIgnoreCase("com.xiliuji.RECEIVE_LETTER_ACTION")){
				String arg = intent.getStringExtra("RECEIVE_LETTER_KEY");
				// Only broadcasts with a non-empty letter extra trigger a reload and are consumed.
				// Others pass on to later receivers.
				if(arg != null&& !arg.equals("")){
					loadSessionData();
					// consume the ordered broadcast so lower-priority receivers don't handle it
					abortBroadcast();
				}
			}
		}
		
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase pullToRefreshBase) {
		
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase pullToRefreshBase) {
		loadMoreSessionData();
	}
}
