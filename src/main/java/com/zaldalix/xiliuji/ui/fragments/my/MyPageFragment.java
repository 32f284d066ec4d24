package com.zaldalix.xiliuji.ui.fragments.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltador.android.core.BaseFragment;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaldalix.xiliuji.MainActivity;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.processor.CheckUpdateProcessor;
import com.zaldalix.xiliuji.processor.FileUtil;
import com.zaldalix.xiliuji.processor.UserProcessor;
import com.zaldalix.xiliuji.ui.activities.ModifyPasswordActivity;
import com.zaldalix.xiliuji.ui.activities.UpdateInfoActivity;
import com.zaldalix.xiliuji.ui.activities.UserCenterActivity;
import com.zaldalix.xiliuji.ui.activities.UserSettingActivity;
import com.zaldalix.xiliuji.ui.activities.chat.LetterSessionsActivity;
import com.zaldalix.xiliuji.ui.activities.timeline.LinkedUsersActivity;
import com.zaldalix.xiliuji.ui.activities.timeline.TUserAtMeActivity;
import com.zaldalix.xiliuji.ui.activities.timeline.TUserDetailActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

public class MyPageFragment extends BaseFragment implements View.OnClickListener, UserProcessor.Listener {

    public static MyPageFragment newInstance() {
        return new MyPageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_my, container, false);
        initViews();
        initHandlers();

        lbm = LocalBroadcastManager.getInstance(getActivity());
        mReceiver = new InnerMessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_HAS_UNREAD_LETTERS);
        filter.addAction(ACTION_NO_UNREAD_LETTERS);
        filter.addAction(ACTION_HAS_UNREAD_ATME);
        filter.addAction(ACTION_NO_UNREAD_ATME);
        lbm.registerReceiver(mReceiver, filter);

        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        lbm.unregisterReceiver(mReceiver);
    }

    @Override
    public void onClick(View v) {

        doActionFromActionView(v);
    }

    private void doActionFromActionView(View v) {

        if (v == mAtMe) {
            MobclickAgent.onEvent(getActivity(), "mainMyAtMe");
            startAtMe();
        } else if (v == mPrivateMsgs) {
            MobclickAgent.onEvent(getActivity(), "mainMyPrivateMsg");
            startPrivateMsg();
        } else if (v == mMyDetail) {
            startMyDetail();
        } else if (v == mUserCard || v == mUserPost) {
            if (v == mUserCard) {
                MobclickAgent.onEvent(getActivity(), "mainMyUsercard");
            } else if (v == mUserPost) {
                MobclickAgent.onEvent(getActivity(), "mainMyPosts");
            }
            startUserPosts();
        } else if (v == mChangePass) {
            Intent intent = new Intent(getActivity(), ModifyPasswordActivity.class);
            startActivity(intent);
        } else if (v == mCheckUpdate) {
            startCheckUpdate();
        } else if (v == mFeedback) {
            FeedbackAgent agent = new FeedbackAgent(getActivity());
            agent.startFeedbackActivity();
        } else if (v == mUserFollow) {
            MobclickAgent.onEvent(getActivity(), "mainMyFollowed");
            startLinkedUserList(true);
        } else if (v == mUserFans) {
            MobclickAgent.onEvent(getActivity(), "mainMyFans");
            startLinkedUserList(false);
        }
    }

    private void startLinkedUserList(boolean isFocus) {

        if (checkLogin()) {
            Intent intent = new Intent(getActivity(), LinkedUsersActivity.class);
            intent.putExtra("KEY_IS_FOCUS_VIEW", isFocus);
            UserInfo info = UserInfo.getCurrentUserInfo();
            intent.putExtra("KEY_TARGET_UID", "" + info.xlj_uid);
            startActivity(intent);
        } else {
            mActionView = isFocus ? mUserFollow : mUserFans;
        }
    }

    private boolean checkLogin() {

        boolean isLogin = false;
        UserInfo user = UserInfo.getCurrentUserInfo();
        if (!user.isLogin()) {
            Intent intent = new Intent(getActivity(), UserCenterActivity.class);
            startActivityForResult(intent, REQUEST_CODE_LOGIN);
        } else {
            isLogin = true;
        }

        return isLogin;
    }

    private void startCheckUpdate() {

        mCheckUpdate.setClickable(false);
        CheckUpdateProcessor.getInstance().checkUpdate(new CheckUpdateProcessor.CheckUpdateListener() {
            @Override
            public void onChecked(int code, CheckUpdateProcessor.UpdateInfo updateInfo) {
                // The page may have been left before the answer came: nothing is shown then.
                if (getActivity() == null) {
                    return;
                }
                if (code == 1 && updateInfo != null) {
                    Intent intent = new Intent(getActivity(), UpdateInfoActivity.class);
                    intent.putExtra("KEY_UPDATE_INFO_VERSION", updateInfo.version);
                    intent.putExtra("KEY_UPDATE_INFO_DESC", updateInfo.desc);
                    intent.putExtra("KEY_UPDATE_INFO_SIZE", updateInfo.size);
                    intent.putExtra("KEY_UPDATE_INFO_FORCE", updateInfo.force);
                    intent.putExtra("KEY_UPDATE_INFO_URL", updateInfo.url);
                    startActivity(intent);
                } else {
                    String toast = getString(R.string.no_update);
                    showToast(toast, Toast.LENGTH_SHORT);
                }

                mCheckUpdate.setClickable(true);
            }
        });
    }

    private void startUserPosts() {

        if (checkLogin()) {
            Intent intent = new Intent(getActivity(), TUserDetailActivity.class);
            startActivity(intent);
        } else {
            mActionView = mUserCard;
        }
    }

    private static final int REQUEST_CODE_LOGIN = 0;

    private void startMyDetail() {

        if (checkLogin()) {
            Intent intent = new Intent(getActivity(), UserSettingActivity.class);
            startActivity(intent);
        } else {
            mActionView = mMyDetail;
        }
    }

    private void startAtMe() {

        if (checkLogin()) {
            Intent intent = new Intent(getActivity(), TUserAtMeActivity.class);
            getActivity().startActivity(intent);
        } else {
            mActionView = mAtMe;
        }
    }

    private void startPrivateMsg() {

        if (checkLogin()) {
            Intent intent = new Intent(getActivity(), LetterSessionsActivity.class);
            startActivity(intent);
        } else {
            mActionView = mPrivateMsgs;
        }
    }

    private void initHandlers() {

        mAtMe.setOnClickListener(this);
        mMyDetail.setOnClickListener(this);
        mCheckUpdate.setOnClickListener(this);
        mChangePass.setOnClickListener(this);
        mUserCard.setOnClickListener(this);
        mMyDetail.setOnClickListener(this);
        mFeedback.setOnClickListener(this);
        mPrivateMsgs.setOnClickListener(this);
        mUserFollow.setOnClickListener(this);
        mUserFans.setOnClickListener(this);
        mUserPost.setOnClickListener(this);
    }

    private void initViews() {

        mUserCard = mRootView.findViewById(R.id.user_tprofile);
        mUserFans = mRootView.findViewById(R.id.user_fans);
        mUserFollow = mRootView.findViewById(R.id.user_follow);
        mUsername = (TextView) mRootView.findViewById(R.id.user_name);
        mSignature = (TextView) mRootView.findViewById(R.id.user_signature);
        mAvatar = (ImageView) mRootView.findViewById(R.id.user_avatar);
        mFollowCount = (TextView) mRootView.findViewById(R.id.user_follow_count);
        mFollowedCount = (TextView) mRootView.findViewById(R.id.user_followed_count);
        mFeedback = mRootView.findViewById(R.id.user_feedback);
        mPostCount = (TextView) mRootView.findViewById(R.id.user_post_count);
        mUserPost = mRootView.findViewById(R.id.user_post);
        mAtMe = mRootView.findViewById(R.id.user_atme);
        mPrivateMsgs = mRootView.findViewById(R.id.user_private_msgs);
        mChangePass = mRootView.findViewById(R.id.user_change_pass);
        mCheckUpdate = mRootView.findViewById(R.id.user_checkupdate);
        mMyDetail = mRootView.findViewById(R.id.user_detail);

        String subTitle = getString(R.string.label_my_me);
        int titleTextSize = getResources().getInteger(R.integer.subtitlebarTextSize);

        mSubtitlebar = (SubTitleBar) mRootView.findViewById(R.id.sub_title_bar);
        mSubtitlebar.setTitleText(subTitle, "#484848", titleTextSize);

        mAtMeRedPoint = (ImageView) mRootView.findViewById(R.id.at_me_red_point);
        mLetterRedPoint = (ImageView) mRootView.findViewById(R.id.letter_red_point);
    }

    private void updateData() {

        UserInfo user = UserInfo.getCurrentUserInfo();
        if (!user.isLogin()) {
            mAvatar.setImageResource(R.drawable.default_avatar);
            mUsername.setText("未登录");
            mSignature.setText("暂无简介");
            mFollowCount.setText("0");
            mFollowedCount.setText("0");
            mPostCount.setText("0");
        } else {
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                    .cacheOnDisk(true).showImageForEmptyUri(R.drawable.default_avatar)
                    .showImageOnFail(R.drawable.default_avatar).build();
            String avatar = user.mAvatar;

            if (avatar.length() > 0) {
                int dp = 60;
                if (avatar.indexOf("?") < 0) {
                    avatar += "?";
                }
                avatar = FileUtil.prepareImageUrl(getActivity(), avatar, dp, dp);
            }

            ImageLoader.getInstance().displayImage(avatar, mAvatar, options);
            mUsername.setText(user.mNickName);
            if (user.mMeta.signature.length() > 0) {
                mSignature.setText(user.mMeta.signature);
            } else {
                mSignature.setText("简介:暂无简介");
            }
            mFollowedCount.setText("" + user.mFuhrernCnt);
            mFollowCount.setText("" + user.mFansCnt);
            mPostCount.setText("" + user.mPostCnt);
        }
    }

    private void initData() {

        UserInfo u = UserInfo.getCurrentUserInfo();
        updateData();
        if (u.isLogin()) {
            UserProcessor.getInstance().doGetUserInfo(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_LOGIN) {
            if (resultCode == 1) {
                // resume the action that was waiting for login
                if (mActionView != null) {
                    doActionFromActionView(mActionView);
                    mActionView = null;
                }
            } else {
                MainActivity activity = (MainActivity) getActivity();
                activity.setTab(0);
            }
        }
    }

    @Override
    public void onSuccess(int tag) {

        // Skipped when the page was left before the profile came
        if (tag == 12 && getActivity() != null) {
            updateData();
        }
    }

    @Override
    public void onFail(int errCode, int tag) {
    }

    private LocalBroadcastManager lbm;
    private InnerMessageReceiver mReceiver;
    public static final String ACTION_HAS_UNREAD_LETTERS = "com.xiliuji.ACTION_HAS_UNREAD_LETTERS";
    public static final String ACTION_NO_UNREAD_LETTERS = "com.xiliuji.ACTION_NO_UNREAD_LETTERS";
    public static final String ACTION_HAS_UNREAD_ATME = "com.xiliuji.ACTION_HAS_UNREAD_ATME";
    public static final String ACTION_NO_UNREAD_ATME = "com.xiliuji.ACTION_NO_UNREAD_ATME";

    private class InnerMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equalsIgnoreCase(ACTION_HAS_UNREAD_LETTERS)) {
                mLetterRedPoint.setVisibility(View.VISIBLE);
            } else if (intent.getAction().equalsIgnoreCase(ACTION_NO_UNREAD_LETTERS)) {
                mLetterRedPoint.setVisibility(View.GONE);
            } else if (intent.getAction().equalsIgnoreCase(ACTION_HAS_UNREAD_ATME)) {
                mAtMeRedPoint.setVisibility(View.VISIBLE);
            } else if (intent.getAction().equalsIgnoreCase(ACTION_NO_UNREAD_ATME)) {
                mAtMeRedPoint.setVisibility(View.GONE);
            }
        }
    }

    private View mRootView;
    private View mUserCard;
    private ImageView mAvatar;
    private TextView mUsername;
    private TextView mSignature;
    private TextView mFollowCount;
    private TextView mFollowedCount;
    private TextView mPostCount;
    private View mUserPost;
    private View mUserFollow;
    private View mUserFans;
    private View mAtMe;
    private View mPrivateMsgs;
    private View mChangePass;
    private View mCheckUpdate;
    private View mMyDetail;
    private View mFeedback;

    private SubTitleBar mSubtitlebar;
    private View mActionView;

    private ImageView mAtMeRedPoint;
    private ImageView mLetterRedPoint;
}
