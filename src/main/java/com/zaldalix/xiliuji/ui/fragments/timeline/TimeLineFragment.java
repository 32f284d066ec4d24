/*
 * Shows a pull-to-refresh list of timeline posts in one of four modes (front feed, one user's
 * posts, posts mentioning the user, or a topic), with each mode fetched through a different
 * `TimeLineProcessor` call. `onCreateView` builds the views, reads the arguments and starts the
 * first load. `requestListData` is then re-run by pull gestures, the reload button, a successful
 * delete and local broadcasts. Every load writes into the shared `mMessageList`, which
 * `TimeLineAdapter` renders, and the `mIsLoading` flag lets only one request run at a time. Each
 * row can open details, a gallery or a per-post menu dialog, and its like button updates the row
 * before the server replies.
 */
package com.zaldalix.xiliuji.ui.fragments.timeline;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltador.android.core.BaseFragment;
import com.zaltador.android.tools.system.SystemUtil;
import com.zaltador.android.tools.text.DateUtil;
import com.zaltador.helper.compotent.imagepager.ImagePagerActivity;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshBase;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.data.model.timeline.TimeLineMessage;
import com.zaldalix.xiliuji.processor.chat.EmojiConversionUtil;
import com.zaldalix.xiliuji.processor.timeline.TimeLineProcessor;
import com.zaldalix.xiliuji.processor.timeline.TimeLineProcessor.OnGetTimeLineListener;
import com.zaldalix.xiliuji.processor.timeline.TimeLineProcessor.OnSendTimeLineListener;
import com.zaldalix.xiliuji.ui.activities.UserCenterActivity;
import com.zaldalix.xiliuji.ui.activities.timeline.AtMeDetailActivity;
import com.zaldalix.xiliuji.ui.activities.timeline.SearchUserActivity;
import com.zaldalix.xiliuji.ui.activities.timeline.TUserDetailActivity;
import com.zaldalix.xiliuji.ui.activities.timeline.TimeLineDetailActivity;
import com.zaldalix.xiliuji.widget.AdvLayoutView;
import com.zaldalix.xiliuji.widget.ExpandableTextView;
import com.zaldalix.xiliuji.widget.TextViewFixTouchConsume;
import com.zaldalix.xiliuji.widget.ThumbGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements `OnRefreshListener2` so that the two pull directions map to a fresh load and a
 * load-more. The list is set to allow both directions in `initView`.
 */
public class TimeLineFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener2{

	/**
	 * Values stored under `ARG_MODE`. `requestListData`, the item click handlers and the adapter's
	 * action bar branch on them.
	 */
	public final static int TIME_LINE_MODE_FRONT=0;
	public final static int TIME_LINE_MODE_USERS=1;
	public final static int TIME_LINE_MODE_AT_ME=2;
	public final static int TIME_LINE_MODE_TOPIC=3;
	
	private final static String SP_KEY_CLOSE_BANNER = "SP_KEY_CLOSE_BANNER";
	
	/**
	 * Bundle keys written by the factory methods and read back once in `initData`.
	 */
	private final static String ARG_MODE="ARG_MODE";
	private final static String ARG_TARGET_UID="ARG_TARGET_UID";
	private static final String ARG_TOPIC_KEYWORD = "ARG_TOPIC_KEYWORD";
	private final static String ARG_SHOW_AD="ARG_SHOW_AD";
	private final static String ARG_SHOW_TITLE="ARG_SHOW_TITLE";
	
	/**
	 * Local broadcast action that `InnerMessageReceiver` answers with a fresh load from the top,
	 * unless a load is already running.
	 */
	public static final String ACTION_REFRESH_DATA = "ACTION_REFRESH_DATA";
	
	/**
	 * Copied from the arguments in `initData`. `mTargetUserId` only matters in users mode, and
	 * `mTopicKeyword` only in topic mode.
	 */
	private int mRequestMode;
	private String mTargetUserId;
	private String mTopicKeyword;
	
	private View mAdvContent;
	private View mAdvCloseBtn;
	private ImageView mAdvImage;
	
	private PullToRefreshListView mTimeLineList;
	private TimeLineAdapter mAdapter;
	/**
	 * Backing data for `TimeLineAdapter`, filled only by the request callbacks. A fresh load
	 * replaces its contents and a load-more appends. Its last element supplies the paging start
	 * for the next load-more.
	 */
	private List<TimeLineMessage> mMessageList;
	
	private SubTitleBar mTitleBar;
	
	private View mEmptyView;
	private View mListLoadingContent;
	private View mListErrorContent;
	private View mReloadBtn;
	
	private DisplayImageOptions mOptions;
	private DisplayImageOptions mAvatarOptions;
	
	/**
	 * Set to true as soon as a request is sent and back to false in the callback. While true,
	 * `requestListData` does nothing, so overlapping pulls, reloads and broadcasts cannot start a
	 * second request.
	 */
	private boolean mIsLoading;
	private boolean mShowAd;
	private boolean mShowTitle;
	
	/**
	 * Assigned in `initData` and kept so that `onDestroy` and a later `initData` can unregister
	 * both receivers.
	 */
	private LocalBroadcastManager lbm;
	private InnerMessageReceiver mReceiver;
	
	/**
	 * Built lazily by `initMenuDialog` on the first menu tap and then reused. `mTempMessage` holds
	 * the post whose menu was opened last, and the dialog's delete, report and copy handlers act
	 * on it.
	 */
	private Dialog mMenuDialog;
	private View mDialogSecDelete;
	private View mDialogSecReport;
	private View mDialogSecCopy;
	
	private TimeLineMessage mTempMessage;
	
	private BroadcastReceiver mLoginReceiver;
	
	/**
	 * Delegates with an empty topic keyword, and with both the ad header and the title bar turned
	 * off.
	 */
	public static TimeLineFragment newInstance(int mode,String targetUid){
		return newInstance(mode, targetUid, "", false, false);
	}
	
	/**
	 * Leaves out `ARG_TARGET_UID`, so `mTargetUserId` reads back as null. That is harmless here
	 * because topic mode never uses it.
	 */
	public static TimeLineFragment newTopicInstance(String keyword){
		TimeLineFragment fragment = new TimeLineFragment();
		
		Bundle args = new Bundle();
		args.putInt(ARG_MODE, TIME_LINE_MODE_TOPIC);
		args.putString(ARG_TOPIC_KEYWORD, keyword);
		args.putBoolean(ARG_SHOW_AD, false);
		args.putBoolean(ARG_SHOW_TITLE, false);
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	/**
	 * Stores every option the fragment reads. Any mode constant can be passed, but
	 * `requestListData` only issues a request for the four defined values.
	 */
	public static TimeLineFragment newInstance(int mode,String targetUid,String topicKeyword,boolean showAds,boolean showTitle){
		TimeLineFragment fragment = new TimeLineFragment();
		
		Bundle args = new Bundle();
		args.putInt(ARG_MODE, mode);
		args.putString(ARG_TARGET_UID, targetUid);
		args.putString(ARG_TOPIC_KEYWORD, topicKeyword);
		args.putBoolean(ARG_SHOW_AD, showAds);
		args.putBoolean(ARG_SHOW_TITLE, showTitle);
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	/**
	 * The order matters: `initData` uses the views found by `initView` and immediately calls
	 * `requestListData`, which touches the loading, empty and error views. `initListener` runs
	 * last and attaches click handlers to views that already exist.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View convertView = inflater.inflate(R.layout.fragment_time_line, container,false);
		
		initView(convertView);
		initData();
		initListener();
		
		return convertView;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Unregisters the two receivers that initData registers.
		lbm.unregisterReceiver(mReceiver);
		lbm.unregisterReceiver(mLoginReceiver);
	}

	/**
	 * Only looks up views; it sets no data-dependent state except the fixed title text.
	 */
	private void initView(View convertView){
		mTitleBar = (SubTitleBar)convertView.findViewById(R.id.time_line_title);
		mTitleBar.setTitleText("西留记", "#484848", 18);
		
		mListLoadingContent = convertView.findViewById(R.id.list_loading_content);
		mEmptyView = convertView.findViewById(R.id.empty);
		mListErrorContent = convertView.findViewById(R.id.list_error_content);
		mReloadBtn = convertView.findViewById(R.id.reload_btn);
		mTimeLineList = (PullToRefreshListView) convertView.findViewById(R.id.time_line_list);
		// `PullToRefreshListView` shows `mEmptyView` whenever the adapter is empty. The request
		// callbacks also toggle that view directly.
		mTimeLineList.setEmptyView(mEmptyView);
		// `BOTH` enables pull-down, which calls `onPullDownToRefresh` for a fresh load, and
		// pull-up, which calls `onPullUpToRefresh` for a load-more.
		mTimeLineList.setMode(PullToRefreshBase.Mode.BOTH);
		
		mAdvImage = (ImageView) convertView.findViewById(R.id.adv_image);
		mAdvCloseBtn = convertView.findViewById(R.id.adv_close_btn);
		mAdvContent = convertView.findViewById(R.id.adv_container);
	}
	
	/**
	 * Reads the arguments, configures the title bar and adapter, starts the first fresh load,
	 * registers the broadcast receivers and optionally adds the ad header.
	 */
	private void initData(){
		mRequestMode = getArguments().getInt(ARG_MODE);
		mTargetUserId = getArguments().getString(ARG_TARGET_UID);
		mTopicKeyword = getArguments().getString(ARG_TOPIC_KEYWORD);
		mShowAd = getArguments().getBoolean(ARG_SHOW_AD);
		mShowTitle = getArguments().getBoolean(ARG_SHOW_TITLE);
		
		// Without a title the bar is removed from layout. With a title it gets a right-hand search
		// button that logs an analytics event and opens `SearchUserActivity`.
		if(!mShowTitle){
			mTitleBar.setVisibility(View.GONE);
		}else{
			mTitleBar.showRightButton();
			mTitleBar.setRightButtonImage(R.drawable.search_btn);
			
			mTitleBar.setRightButtonOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					MobclickAgent.onEvent(getActivity(), "mainTimelineSearch");
					
					Intent intent = new Intent(getActivity(), SearchUserActivity.class);
					startActivity(intent);
				}
			});
		}
		
		mAdapter = new TimeLineAdapter();
		mTimeLineList.setAdapter(mAdapter);
		mTimeLineList.setOnRefreshListener(this);
		
		// The list survives a view rebuild if the fragment instance is kept, so existing items
		// stay visible while the new fresh load runs.
		if(mMessageList==null){
			mMessageList = new ArrayList<TimeLineMessage>();
		}
		
		// `mOptions` is used for post images and `mAvatarOptions` for avatars. Each falls back to
		// its own default drawable when the URI is empty or loading fails, and both cache on disk.
		mOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_image)
				.showImageOnFail(R.drawable.default_image)
				.cacheOnDisk(true)
				.build();
		mAvatarOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_avatar)
				.showImageOnFail(R.drawable.default_avatar)
				.cacheOnDisk(true)
				.build();
		
		// Runs before the receivers are registered. A login broadcast arriving while this request
		// is pending is ignored by the `mIsLoading` guard.
		requestListData(false);
		
		// A recreated view registers both receivers again, so the earlier ones go first.
		if(lbm!=null){
			lbm.unregisterReceiver(mLoginReceiver);
			lbm.unregisterReceiver(mReceiver);
		}
		// Reloads from the top on `ACTION_USER_LOGIN`. `mReceiver` also listens for that action,
		// but the second call finds `mIsLoading` already true and returns without a request.
		mLoginReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				requestListData(false);
			}
		};
		// Uses the same `LocalBroadcastManager` singleton that is stored in `lbm` on the next
		// line, so `onDestroy` can unregister this receiver through `lbm`.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLoginReceiver, new IntentFilter("ACTION_USER_LOGIN"));
		
		lbm= LocalBroadcastManager.getInstance(getActivity());
		mReceiver = new InnerMessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_USER_LOGIN");
		filter.addAction("ACTION_USER_LOGOUT");
		filter.addAction(ACTION_REFRESH_DATA);
		filter.setPriority(100);
		lbm.registerReceiver(mReceiver, filter);
		
		// The ad header is added to the inner `ListView`, above the posts. It removes itself when
		// its content fails to load or its close button is tapped.
		if(mShowAd){
			final AdvLayoutView header=new AdvLayoutView(getActivity());
			
			header.mListener=new AdvLayoutView.OnLoadFailedListener() {

				@Override
				public void onLoadFailed(AdvLayoutView adv) {
					mTimeLineList.getRefreshableView().removeHeaderView(header);
				}
			};
			
			header.mCloseButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Clearing the flag means a view rebuilt later in this fragment's life will
					// not add the header again, because `initData` checks it.
					mShowAd = false;
					
					mTimeLineList.getRefreshableView().removeHeaderView(header);
				}
			});
			
			mTimeLineList.getRefreshableView().addHeaderView(header);
		}
	}
	
	/**
	 * Wires the reload button, row taps and the close button of the static ad container found in
	 * `initView`.
	 */
	private void initListener(){
		mReloadBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestListData(false);
			}
		});
		
		mTimeLineList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In at-me mode the detail screen gets only the message id. Other modes pass the
				// whole `TimeLineMessage` object as an extra.
				if(mRequestMode==TIME_LINE_MODE_AT_ME){
					Intent intent = new Intent(getActivity(), AtMeDetailActivity.class);
					intent.putExtra("KEY_MESSAGE_ID", ((TimeLineMessage)parent.getAdapter().getItem(position)).msgId);
					startActivity(intent);
				}else{
					Intent intent = new Intent(getActivity(), TimeLineDetailActivity.class);
					intent.putExtra("KEY_MESSAGE_CONTENT", (TimeLineMessage)parent.getAdapter().getItem(position));
					startActivity(intent);
				}
			}
		});
		
		// Hides the static ad container from the layout. This is separate from the `AdvLayoutView`
		// list header added in `initData`.
		mAdvCloseBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mAdvContent.setVisibility(View.GONE);
			}
		});
		
	}
	
	/**
	 * Inflates the menu dialog once and binds its three sections. Visibility of the delete section
	 * is decided on each menu tap in `getView`.
	 */
	private void initMenuDialog(){
		mMenuDialog = new Dialog(getActivity());
		mMenuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mMenuDialog.setContentView(R.layout.dialog_timeline_menu);
		mDialogSecReport = mMenuDialog.findViewById(R.id.sec_report);
		mDialogSecDelete = mMenuDialog.findViewById(R.id.sec_delete);
		mDialogSecCopy = mMenuDialog.findViewById(R.id.sec_copy);
		
		mDialogSecDelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Sends action 6 for the selected post. The reply is treated as a delete result
				// only when it echoes action 6.
				if(mTempMessage!=null&&!mTempMessage.equals("")){
					TimeLineProcessor.getInstance().processTimeLineActions(getActivity(), 6, mTempMessage.msgId, new TimeLineProcessor.OnSendTimeLineListener() {
						
						@Override
						public void onSendTimeLineFinish(int code, String msg, int action) {
							// Code 0 means success and triggers a fresh reload so the deleted post
							// disappears. Code -100 gets its own toast, and any other outcome gets
							// the generic failure toast.
							if(code== 0 && action==6){
								showToast("删除成功", Toast.LENGTH_SHORT);
								requestListData(false);
							}else if(code==-100&&action==6){
								showToast("没有删除权限", Toast.LENGTH_SHORT);
							}else{
								showToast("删除失败，请稍后重试", Toast.LENGTH_SHORT);
							}
						}
					});
				}
				
				// The dialog closes as soon as the request is sent, without waiting for the reply.
				mMenuDialog.dismiss();
			}
		});
		
		mDialogSecReport.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(mTempMessage!=null&&!mTempMessage.equals("")){
					// Sends action 7. Success is shown only for code 0 with action 7. The list is
					// not reloaded after a report.
					TimeLineProcessor.getInstance().processTimeLineActions(getActivity(), 7, mTempMessage.msgId, new TimeLineProcessor.OnSendTimeLineListener() {
						
						@Override
						public void onSendTimeLineFinish(int code, String msg, int action) {
							if(code== 0 && action==7){
								showToast("举报成功", Toast.LENGTH_SHORT);
							}else{
								showToast("举报失败，请稍后重试", Toast.LENGTH_SHORT);
							}
						}
					});
				}
				
				mMenuDialog.dismiss();
			}
		});
		
		// Copies the raw `content` of the post whose menu was opened, not the emoji-converted text
		// shown in the row.
		mDialogSecCopy.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(mTempMessage.content);
				
				showToast("内容已复制到剪贴板", Toast.LENGTH_SHORT);
				
				mMenuDialog.dismiss();
			}
		});
	}
	
	/**
	 * `isLoadMore` false reloads from the top, and true continues after the last loaded item. The
	 * mode picks which `TimeLineProcessor` call is made, and all three callbacks merge results
	 * into `mMessageList` the same way.
	 */
	private void requestListData(final boolean isLoadMore){
		if(!mIsLoading){
			
			// Shows the spinner and hides both the empty and error states until the callback
			// decides which one applies.
			mListLoadingContent.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
			mListErrorContent.setVisibility(View.GONE);
			
			mIsLoading = true;
			// The page size is always 20. A negative value marks a load-more, for example `limit`
			// -20 with `start` set from the last item, while a fresh load sends `start` 0 and
			// `limit` 20.
			int limit=20;
			if(isLoadMore){
				limit = -20;
			}
			
			// loading more continues from the id of the last loaded item
			int start=0;
			// At-me rows page by `atmeid` and other modes by `msgId`. For example, if the last
			// item's `msgId` is "1052", `start` becomes 1052. `parseInt` throws if the id is not a
			// plain decimal integer.
			if(isLoadMore&&mMessageList!=null&&mMessageList.size()>0){
				if(mRequestMode==TIME_LINE_MODE_AT_ME){
					start = Integer.parseInt(mMessageList.get(mMessageList.size()-1).atmeid);
				}else{
					start = Integer.parseInt(mMessageList.get(mMessageList.size()-1).msgId);
				}
			}
			
			// Front and users mode share `getTimeLines`. The uid stays empty for the front feed,
			// or when users mode was given no target id. `type` is always 0.
			if(mRequestMode==TIME_LINE_MODE_FRONT||mRequestMode==TIME_LINE_MODE_USERS){
				String uid ="";
				if(mRequestMode==TIME_LINE_MODE_USERS&&(mTargetUserId!=null&&!mTargetUserId.equals(""))){
					uid = mTargetUserId;
				}
				int type=0;
				
				TimeLineProcessor.getInstance().getTimeLines(getActivity(), uid, start, limit,type, new OnGetTimeLineListener() {
					
					@Override
					public void onGetTimeLineFinish(int code, String msg, List<TimeLineMessage> result) {
						// The callback may arrive after the fragment has left its activity. In
						// that case no view is touched and `mIsLoading` stays true.
						if(getActivity()!=null){
							mListLoadingContent.setVisibility(View.GONE);
							mTimeLineList.onRefreshComplete();
							mIsLoading = false;
							
							// An error code shows the error panel only when there is nothing on
							// screen. With items already loaded, a failure keeps them and falls
							// through to the merge logic below.
							if(code<0&&mMessageList.size()==0){
								mListErrorContent.setVisibility(View.VISIBLE);
							}else{
								// A successful fresh load with no items empties the list, so old
								// items disappear.
								if(code==0&&(result==null || result.size()==0)&&!isLoadMore){
									mMessageList.clear();
									mAdapter.notifyDataSetChanged();
								}
								
								// Non-empty results replace the list on a fresh load or extend it
								// on a load-more. An empty load-more leaves the list unchanged.
								if(result!=null&&result.size()>0){
									if(!isLoadMore){
										mMessageList.clear();
									}
									mMessageList.addAll(result);
									
									if(!isLoadMore){
										// Only this front/users branch scrolls back to the top
										// after a fresh load; the at-me and topic branches below
										// do not.
										mTimeLineList.getRefreshableView().smoothScrollToPosition(0);
									}
									
									mAdapter.notifyDataSetChanged();
									mEmptyView.setVisibility(View.GONE);
								}else if(mMessageList==null||mMessageList.size()==0){
									mEmptyView.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				});
			}else if(mRequestMode==TIME_LINE_MODE_AT_ME){
				// Same merge rules as the front/users branch, without the scroll to the top. It
				// pages by `atmeid`, as set above.
				TimeLineProcessor.getInstance().getAtMeTimeLines(getActivity(), start, limit,new OnGetTimeLineListener() {
					
					@Override
					public void onGetTimeLineFinish(int code, String msg, List<TimeLineMessage> result) {
						if(getActivity()!=null){
							mListLoadingContent.setVisibility(View.GONE);
							mTimeLineList.onRefreshComplete();
							mIsLoading = false;
							
							if(code<0&&mMessageList.size()==0){
								mListErrorContent.setVisibility(View.VISIBLE);
							}else{
								if(code==0&&(result==null || result.size()==0)&&!isLoadMore){
									mMessageList.clear();
									mAdapter.notifyDataSetChanged();
								}
								
								if(result!=null&&result.size()>0){
									if(!isLoadMore){
										mMessageList.clear();
									}
									mMessageList.addAll(result);
									
									mAdapter.notifyDataSetChanged();
									mEmptyView.setVisibility(View.GONE);
								}else if(mMessageList==null||mMessageList.size()==0){
									mEmptyView.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				});
			}else if(mRequestMode==TIME_LINE_MODE_TOPIC){
				// A null keyword becomes an empty string before the request. There is no other
				// validation.
				String keyword="";
				if(mTopicKeyword!=null&&!mTopicKeyword.equals("")){
					keyword=mTopicKeyword;
				}
				
				TimeLineProcessor.getInstance().getTopicTimeLines(getActivity(), keyword, start, limit,new OnGetTimeLineListener() {
					
					@Override
					public void onGetTimeLineFinish(int code, String msg, List<TimeLineMessage> result) {
						if(getActivity()!=null){
							mListLoadingContent.setVisibility(View.GONE);
							mTimeLineList.onRefreshComplete();
							mIsLoading = false;
							
							if(code<0&&mMessageList.size()==0){
								mListErrorContent.setVisibility(View.VISIBLE);
							}else{
								if(code==0&&(result==null || result.size()==0)&&!isLoadMore){
									mMessageList.clear();
									mAdapter.notifyDataSetChanged();
								}
								
								if(result!=null&&result.size()>0){
									if(!isLoadMore){
										mMessageList.clear();
									}
									mMessageList.addAll(result);
									
									mAdapter.notifyDataSetChanged();
									mEmptyView.setVisibility(View.GONE);
								}else if(mMessageList==null||mMessageList.size()==0){
									mEmptyView.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Pull-down always asks for a fresh load; it is dropped if a request is still pending.
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase pullToRefreshBase) {
		requestListData(false);
	}

	/**
	 * Pull-up asks for items after the last loaded one. With an empty list it falls back to
	 * `start` 0.
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase pullToRefreshBase) {
		requestListData(true);
	}
	
	/**
	 * Opens the image pager at index `start` of `urls`. Both grid and single-image taps come
	 * through here.
	 */
	private void gotoGalleryActivity(int start,ArrayList<String> urls){
		Intent intent = new Intent(getActivity(), ImagePagerActivity.class);  
		
		intent.putExtra("image_index", start);
		intent.putExtra("image_urls", urls);  
		
		startActivity(intent);
	}

	/**
	 * Inner adapter that reads `mMessageList` directly, so the callbacks only need to call
	 * `notifyDataSetChanged` after changing it.
	 */
	private class TimeLineAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return mMessageList!=null?mMessageList.size():0;
		}

		@Override
		public TimeLineMessage getItem(int position) {
			// Unlike `getCount`, this does not check bounds. Callers pass positions below
			// `getCount`.
			return mMessageList!=null? mMessageList.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			// The id is the position, not the message id, so it changes whenever items are
			// inserted ahead of a row.
			return position;
		}

		/**
		 * Recycles rows through a `ViewHolder` stored in the tag. Because a recycled row keeps the
		 * last message's state, every visibility, text and listener below is set on each call, in
		 * both branches of each condition.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if(convertView==null){
				viewHolder = new ViewHolder();
				
				// Inflated without a parent, so layout params on the item root are not applied.
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_time_line_item, null);
				
				viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				viewHolder.author = (TextView) convertView.findViewById(R.id.author);
				viewHolder.date = (TextView) convertView.findViewById(R.id.date);
				viewHolder.menu = (ImageView) convertView.findViewById(R.id.menu);
				
				viewHolder.content = (ExpandableTextView) convertView.findViewById(R.id.content);
				viewHolder.contentText = (TextViewFixTouchConsume)viewHolder.content.findViewById(R.id.expandable_text);
				
				viewHolder.single = (ImageView) convertView.findViewById(R.id.single);
				viewHolder.thumb = (ThumbGridView) convertView.findViewById(R.id.thumb);
				
				viewHolder.quotaContent = convertView.findViewById(R.id.quota_content);
				viewHolder.quota = (TextViewFixTouchConsume) convertView.findViewById(R.id.quota);
				viewHolder.qsingle = (ImageView) convertView.findViewById(R.id.q_single);
				viewHolder.qthumb = (ThumbGridView) convertView.findViewById(R.id.q_thumb);
				
				viewHolder.forwardBtn = convertView.findViewById(R.id.forward_btn);
				viewHolder.forward = (TextView) convertView.findViewById(R.id.forward);
				viewHolder.commentBtn = convertView.findViewById(R.id.comment_btn);
				viewHolder.comment = (TextView) convertView.findViewById(R.id.comment);
				viewHolder.favoriteBtn= convertView.findViewById(R.id.favorite_btn);
				viewHolder.favoriteImage= (ImageView) convertView.findViewById(R.id.favorite_image);
				viewHolder.favorite = (TextView) convertView.findViewById(R.id.favorite);
				
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			final TimeLineMessage msg = getItem(position);
			
			if(msg!=null){
				
				// Resets the avatar first so a recycled row does not show the previous author
				// while the new image loads or when this post has no avatar URL.
				viewHolder.avatar.setImageResource(R.drawable.default_avatar);
				
				if(msg.avatar!=null&&!msg.avatar.equals("")&&viewHolder.avatar!=null){
					// Requests a 100-pixel-high avatar by appending `?h=100` to the URL.
					ImageLoader.getInstance().displayImage(msg.avatar+"?h=100", viewHolder.avatar, mAvatarOptions);
				}
				viewHolder.avatar.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						TUserDetailActivity.toDetail(getActivity(), msg.authorId);
					}
				});
				
				viewHolder.author.setText(msg.author);
				// `msg.date` is in seconds. It is cast to `long` before multiplying by 1000
				// because the `int` product would overflow; for example 1400000000 becomes
				// 1400000000000 ms. The value is formatted, then turned into a relative
				// publish-time string.
				viewHolder.date.setText(DateUtil.getStringFromPubTime(
						DateUtil.getStringDateTime(((long)msg.date)*1000, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss"));
				
				// The listener captures this row's `msg`, so the dialog acts on the post that was
				// tapped even after rows are recycled.
				viewHolder.menu.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(mMenuDialog==null){
							initMenuDialog();
						}
						
						// The delete section is visible only when the post's `authorId` string
						// equals the current user's uid. The comparison is exact string equality.
						if(!msg.authorId.equals(String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid))){
							mDialogSecDelete.setVisibility(View.GONE);
						}else{
							mDialogSecDelete.setVisibility(View.VISIBLE);
						}
						
						mTempMessage = msg;
						mMenuDialog.show();
					}
				});
				
				// Content is passed through emoji conversion with argument 20. The link movement
				// method lets spans inside the expandable text receive taps.
				viewHolder.content.setText(EmojiConversionUtil.getInstance(getActivity()).getTimeLineViewString(getActivity(), msg.content, 20));
				viewHolder.contentText.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
				
				// Two or more images go to the thumb grid. Exactly one image goes to the single
				// image view, unless its URL is null or empty. With no images, both views are
				// hidden and the grid is cleared.
				if(msg.images!=null&&msg.images.size()>1){
					viewHolder.thumb.setImages(msg.images, new ThumbGridView.OnThumbClickListener() {
						@Override
						public void onThumbClick(ImageView view, ArrayList<String> images,
								int position) {
							gotoGalleryActivity(position, images);
						}
					});
					viewHolder.thumb.setVisibility(View.VISIBLE);
					viewHolder.single.setVisibility(View.GONE);
				}else if(msg.images!=null&&msg.images.size()==1){
					final String url = msg.images.get(0);
					
					if(url!=null&&!url.equals("")){
						viewHolder.single.setVisibility(View.VISIBLE);
						viewHolder.single.setImageResource(R.drawable.default_image);
						
						// The request width is 200 dp converted to pixels. For example, with
						// density 2.0 the width is 400 and the URL gets `?w=400`.
						int width = (int)((float)200* SystemUtil.getDeviceDisplayMetrics(getActivity()).density);
						ImageLoader.getInstance().displayImage(url+"?w="+width, viewHolder.single, mOptions);
						viewHolder.single.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								ArrayList<String> urls=new ArrayList<String>();
								urls.add(url);
								gotoGalleryActivity(0, urls);
							}
						});
					}else{
						viewHolder.single.setVisibility(View.GONE);
						// Clears the click handler left from a recycled row so a hidden view
						// cannot open a stale gallery.
						viewHolder.single.setOnClickListener(null);
					}
					viewHolder.thumb.setVisibility(View.GONE);
				}else{
					viewHolder.single.setVisibility(View.GONE);
					viewHolder.thumb.setVisibility(View.GONE);
					viewHolder.thumb.setImages(null, null);
				}
				
				// Builds a detail message from the quoted (`q*`) fields, using `oid` as its id. An
				// `oid` of "-1" makes the tap do nothing; otherwise it routes to the same detail
				// screen as a row tap in this mode.
				viewHolder.quotaContent.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!msg.oid.equals("-1")){
							TimeLineMessage tmsg=new TimeLineMessage();
							tmsg.msgId=msg.oid;
							tmsg.avatar=msg.qAvatar;
							tmsg.author=msg.qName;
							tmsg.content=msg.quota;
							tmsg.images=msg.qimages;
							tmsg.date=msg.qDate;
							tmsg.hasFavorite=msg.qHasFavorite;
							tmsg.comment=msg.qcomment;
							tmsg.forward=msg.qforward;
							tmsg.favorite=msg.qfavorite;
							
							if(mRequestMode==TIME_LINE_MODE_AT_ME){
								Intent intent = new Intent(getActivity(), AtMeDetailActivity.class);
								intent.putExtra("KEY_MESSAGE_ID", tmsg.msgId);
								startActivity(intent);
							}else{
								Intent intent = new Intent(getActivity(), TimeLineDetailActivity.class);
								intent.putExtra("KEY_MESSAGE_CONTENT", tmsg);
								startActivity(intent);
							}
						}
					}
				});
				
				// When `oid` is not "-1`, the quoted text is prefixed with "@name :", so the
				// quoted author appears before the text. The prefixed string then goes through the
				// same emoji conversion as the main content.
				if(msg.quota!=null&&!msg.quota.equals("")){
					StringBuilder qtext = new StringBuilder();
					if(!msg.oid.equals("-1")){
						qtext.append("@").append(msg.qName).append(" :");
					}
					qtext.append(msg.quota);
					
					viewHolder.quota.setText(EmojiConversionUtil.getInstance(getActivity()).
							getTimeLineViewString(getActivity(), qtext.toString(), 20));
					viewHolder.quota.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
					viewHolder.quota.setVisibility(View.VISIBLE);
				}else{
					viewHolder.quota.setVisibility(View.GONE);
				}
				
				// Quoted images follow the same rules as the post's own images, but the single
				// quoted image is requested by height (`?h=200`) instead of a density-based width.
				if(msg.qimages!=null&&msg.qimages.size()>1){
					viewHolder.qthumb.setImages(msg.qimages, new ThumbGridView.OnThumbClickListener() {
						@Override
						public void onThumbClick(ImageView view, ArrayList<String> images,
								int position) {
							gotoGalleryActivity(position, images);
						}
					});
					viewHolder.qthumb.setVisibility(View.VISIBLE);
					viewHolder.qsingle.setVisibility(View.GONE);
				}else if(msg.qimages!=null&&msg.qimages.size()==1){
					final String url = msg.qimages.get(0);
					
					if(url!=null&&!url.equals("")){
						viewHolder.qsingle.setVisibility(View.VISIBLE);
						
						viewHolder.qsingle.setImageResource(R.drawable.default_image);
						ImageLoader.getInstance().displayImage(url+"?h=200", viewHolder.qsingle, mOptions);
						viewHolder.qsingle.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								ArrayList<String> urls=new ArrayList<String>();
								urls.add(url);
								gotoGalleryActivity(0, urls);
							}
						});
					}else{
						viewHolder.qsingle.setVisibility(View.GONE);
						viewHolder.qsingle.setOnClickListener(null);
					}
					viewHolder.qthumb.setVisibility(View.GONE);
				}else{
					viewHolder.qsingle.setVisibility(View.GONE);
					viewHolder.qthumb.setVisibility(View.GONE);
					viewHolder.qthumb.setImages(null, null);
				}
				
				// In at-me mode the whole row containing the favorite button is hidden. The other
				// branch does not set that row visible again.
				if(mRequestMode==TIME_LINE_MODE_AT_ME){
					((View)viewHolder.favoriteBtn.getParent()).setVisibility(View.GONE);
				}else{
					viewHolder.forward.setVisibility(View.VISIBLE);
					viewHolder.comment.setVisibility(View.VISIBLE);
					viewHolder.favorite.setVisibility(View.VISIBLE);
					
					// Each count shows as a number when positive, or as its label text when it is
					// 0 or less.
					if(msg.forward>0){
						viewHolder.forward.setText(String.valueOf(msg.forward));
					}else{
						viewHolder.forward.setText("转发");
					}
					
					if(msg.comment>0){
						viewHolder.comment.setText(String.valueOf(msg.comment));
					}else{
						viewHolder.comment.setText("评论");
					}
					
					if(msg.favorite>0){
						viewHolder.favorite.setText(String.valueOf(msg.favorite));
					}else{
						viewHolder.favorite.setText("赞");
					}
					
					// The text colour and icon reflect `hasFavorite`. The click handler below
					// flips both before the server replies.
					if(msg.hasFavorite){
						viewHolder.favorite.setTextColor(Color.parseColor("#ff9860"));
						viewHolder.favoriteImage.setImageResource(R.drawable.favorited_btn);
					}else{
						viewHolder.favorite.setTextColor(Color.parseColor("#100101"));
						viewHolder.favoriteImage.setImageResource(R.drawable.favorite_btn);
					}
					
					// A final copy of the holder is kept because the listener and its async
					// callbacks need the row's views. A recycled row can therefore be changed by a
					// late reply for an earlier message.
					final ViewHolder holder = viewHolder;
					viewHolder.favoriteBtn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View view) {
							// The button stays disabled until the like request returns, so a
							// second tap cannot flip the state twice mid-request. It is re-enabled
							// at once when the user is not logged in.
							holder.favoriteBtn.setEnabled(false);
							holder.favoriteBtn.setClickable(false);
							
							if(!UserInfo.getCurrentUserInfo().isLogin()){
								startActivity(new Intent(getActivity(),UserCenterActivity.class));
								holder.favoriteBtn.setEnabled(true);
								holder.favoriteBtn.setClickable(true);
							}else if(msg.hasFavorite){
								msg.hasFavorite=false;
								msg.favorite--;
								
								holder.favorite.setText(msg.favorite>0?String.valueOf(msg.favorite):"赞");
								holder.favorite.setTextColor(Color.parseColor("#100101"));
								holder.favoriteImage.setImageResource(R.drawable.favorite_btn);
								
								TimeLineProcessor.getInstance().cancelTimeLineLike(getActivity(), msg.msgId, new OnSendTimeLineListener() {
									@Override
									public void onSendTimeLineFinish(int code, String message,int action) {
										// Only a reply echoing action 5 with a code other than 0
										// or -10000 rolls back. The -10000 code is treated like
										// success, so the local change stands.
										if(action==5&&(code!=0&&code!=-10000)){
											msg.hasFavorite=true;
											msg.favorite++;
											holder.favorite.setText(String.valueOf(msg.favorite));
											holder.favorite.setTextColor(Color.parseColor("#ff9860"));
											holder.favoriteImage.setImageResource(R.drawable.favorited_btn);
										}
										
										holder.favoriteBtn.setEnabled(true);
										holder.favoriteBtn.setClickable(true);
									}
								});
							}else{
								// Optimistic like: `hasFavorite` becomes true and the count goes
								// up, for example 3 to 4. A reply echoing action 4 with a code
								// other than 0 or -10000 rolls it back to 3.
								msg.hasFavorite=true;
								msg.favorite++;
								
								holder.favorite.setText(String.valueOf(msg.favorite));
								holder.favorite.setTextColor(Color.parseColor("#ff9860"));
								holder.favoriteImage.setImageResource(R.drawable.favorited_btn);
								
								TimeLineProcessor.getInstance().sendTimeLineLike(getActivity(), msg.msgId, new OnSendTimeLineListener() {
									@Override
									public void onSendTimeLineFinish(int code, String message,int action) {
										if(action==4&&(code!=0&&code!=-10000)){
											msg.hasFavorite=false;
											msg.favorite--;
											holder.favorite.setText(String.valueOf(msg.favorite));
											holder.favorite.setTextColor(Color.parseColor("#100101"));
											holder.favoriteImage.setImageResource(R.drawable.favorite_btn);
										}
										
										holder.favoriteBtn.setEnabled(true);
										holder.favoriteBtn.setClickable(true);
									}
								});
							}
						}
					});
					
					// Comment and forward both require login, otherwise they open
					// `UserCenterActivity`. Both open the detail screen with `EXTRA_FOCUS` true:
					// `KEY_START_MODE` is 0 here and 1 for forward.
					viewHolder.commentBtn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(!UserInfo.getCurrentUserInfo().isLogin()){
								startActivity(new Intent(getActivity(),UserCenterActivity.class));
							}else{
								Intent intent=new Intent(getActivity(), TimeLineDetailActivity.class);
								intent.putExtra("KEY_MESSAGE_CONTENT", msg);
								intent.putExtra("KEY_START_MODE", 0);
								intent.putExtra("EXTRA_FOCUS",true);
								startActivity(intent);
							}
						}
					});
					
					viewHolder.forwardBtn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(!UserInfo.getCurrentUserInfo().isLogin()){
								startActivity(new Intent(getActivity(),UserCenterActivity.class));
							}else{
								Intent intent=new Intent(getActivity(), TimeLineDetailActivity.class);
								intent.putExtra("KEY_MESSAGE_CONTENT", msg);
								intent.putExtra("KEY_START_MODE", 1);
								intent.putExtra("EXTRA_FOCUS",true);
								startActivity(intent);
							}
						}
					});
				}
				
			}
			
			return convertView;
		}
	}
	
	/**
	 * Caches one row's subviews after the first inflate so `getView` skips `findViewById` on
	 * recycled rows.
	 */
	private class ViewHolder{
		public ImageView avatar;
		public TextView author;
		public TextView date;
		public ImageView menu;
		
		public ExpandableTextView content;
		public TextViewFixTouchConsume contentText;
		
		public ImageView single;
		public ThumbGridView thumb;
		
		public View quotaContent;
		public TextViewFixTouchConsume quota;
		public ImageView qsingle;
		public ThumbGridView qthumb;
		
		public View forwardBtn;
		public TextView forward;
		public View commentBtn;
		public TextView comment;
		public View favoriteBtn;
		public ImageView favoriteImage;
		public TextView favorite;
	}
	
	/**
	 * Registered in `initData` for login, logout and `ACTION_REFRESH_DATA`. The actions are
	 * matched case-insensitively.
	 */
	private class InnerMessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equalsIgnoreCase("ACTION_USER_LOGIN")
					||intent.getAction().equalsIgnoreCase("ACTION_USER_LOGOUT")
					||intent.getAction().equalsIgnoreCase(ACTION_REFRESH_DATA)){
				// Skips the reload while a request is pending, so a broadcast never forces a
				// second request.
				if(!mIsLoading){
					requestListData(false);
				}
			}
		}
		
	}
}
