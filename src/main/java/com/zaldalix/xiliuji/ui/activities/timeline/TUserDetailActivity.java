/*
 * Shows one user's profile: avatar, name, follow and fan counts, signature, and a two-page pager
 * of that user's timeline posts and topics, with buttons to follow, unfollow or unblock and to
 * send a private message. The user is named by an id or name passed through toDetail's extras, and
 * the signed-in user's uid is used when none is given. Each onStart asks RelationProcessor for a
 * mini profile, with the activity as its ProfileListener. Success stores the LinkedUser in
 * mUserInfo, and updateData fills the views, installs the pager and restores the saved tab;
 * failure shows a toast and closes. One onClick routes every tap and ignores all but Back until a
 * profile with a non-empty user id has loaded.
 */
package com.zaldalix.xiliuji.ui.activities.timeline;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltador.android.core.BaseFragment;
import com.zaltador.android.core.BaseFragmentActivity;
import com.zaltador.android.tools.system.ImageUtil;
import com.zaltador.helper.compotent.imagepager.ImagePagerActivity;
import com.zaltador.helper.customview.ExViewPager;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.data.model.timeline.LinkedUser;
import com.zaldalix.xiliuji.processor.FileUtil;
import com.zaldalix.xiliuji.processor.RelationProcessor;
import com.zaldalix.xiliuji.ui.activities.UserCenterActivity;
import com.zaldalix.xiliuji.ui.activities.UserSettingActivity;
import com.zaldalix.xiliuji.ui.activities.chat.LetterListActivity;
import com.zaldalix.xiliuji.ui.fragments.timeline.TimeLineFragment;
import com.zaldalix.xiliuji.ui.fragments.timeline.TopicFragment;
import com.zaldalix.xiliuji.ui.tools.CircleImageDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class TUserDetailActivity extends BaseFragmentActivity implements RelationProcessor.ProfileListener, View.OnClickListener {

    /**
     * The value under this key is read as a user id or a user name, depending on the value under
     * EXTRA_KEY_TYPE.
     */
    public static final String EXTRA_KEY_USR = "user_name";

    /**
     * Values for EXTRA_KEY_TYPE, passed unchanged to getMiniProfile to say how mUserId is looked
     * up; onCreate falls back to PROFILE_TYPE_ID when the extra is absent.
     */
    public static final int PROFILE_TYPE_ID = 1;
    public static final int PROFILE_TYPE_NAME = 2;

    public static final String EXTRA_KEY_TYPE = "type";
    /**
     * The id or name from the intent, or the signed-in user's uid as a decimal string; it is kept
     * so that every onStart can fetch again.
     */
    private String mUserId;
    /**
     * The last profile delivered by RelationProcessor; it is null until the first success, and
     * follow actions change its flags in place so setFollowStatus can redraw.
     */
    private LinkedUser mUserInfo;

    private ImageView mUserAvatar;
    private TextView mUsername;
    private TextView mFollowCnt;
    private TextView mFansCnt;
    private TextView mSignature;
    private ExViewPager mViewPager;
    private TextView mVpTimeline;
    private TextView mVpTopic;

    private View mBackButton;
    private View mFansContainer;
    private View mFollowContainer;

    private View mOpPanel;
    private View mOpPrivateMsg;
    private View mOpFollow;
    private TextView mOpTextFollow;
    /**
     * Built once in initViews and reused by updateData as the placeholder and the failure image.
     */
    private Bitmap mCircleAvatar;
    private boolean mIsCurrentUser;

    private int mType;
    /**
     * The page last selected; updateData reapplies it after installing a fresh adapter, so a
     * reload in onStart keeps the same tab.
     */
    private int mCurrentTab;

    /**
     * An empty userId becomes null, which makes onCreate show the signed-in user; a null userId
     * throws here on length().
     */
    public static void toDetail(Context context, String userId, int type) {
        if (userId.length() == 0) {
            userId = null;
        }

        Intent intent = new Intent(context, TUserDetailActivity.class);
        intent.putExtra(EXTRA_KEY_USR, userId);
        intent.putExtra(EXTRA_KEY_TYPE, type);
        context.startActivity(intent);
    }

    /**
     * Looks the user up by id.
     */
    public static void toDetail(Context context, String user_id) {
        toDetail(context, user_id, PROFILE_TYPE_ID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String userIdOrName = intent.getStringExtra(EXTRA_KEY_USR);
        mType = intent.getIntExtra(EXTRA_KEY_TYPE, PROFILE_TYPE_ID);
        // A null value comes from toDetail with an empty string or from a launch without the
        // extra.
        if (userIdOrName == null) {
            // show the current user's profile
            UserInfo userInfo = UserInfo.getCurrentUserInfo();
            // A uid of 0 means there is no signed-in user, so there is no profile to show; the
            // return keeps setContentView and the listener setup from running on a finishing
            // activity.
            if (userInfo.xlj_uid == 0) {
                Toast.makeText(getApplicationContext(), R.string.error_no_name, Toast.LENGTH_SHORT).show();
                finish();
                return;
            } else {
                userIdOrName = userInfo.xlj_uid + "";
            }
        }

        mUserId = userIdOrName;

        // fetch current user information
        UserInfo userInfo = UserInfo.getCurrentUserInfo();
        // Compared as strings because mUserId is a String, so uid 42 matches only "42";
        // setFollowStatus recomputes this from the loaded profile.
        mIsCurrentUser = (userInfo.isLogin() && mUserId.equals(String.valueOf(userInfo.xlj_uid)));

        // The layout must be set before initViews looks the views up and before initHandlers
        // attaches listeners to them.
        setContentView(R.layout.activity_tuser_detail);
        initViews();
        initHandlers();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetching here rather than in onCreate refreshes counts and follow state each time the
        // page becomes visible again, for example after returning from the follower list or from
        // settings.
        initData();
    }

    private void initData() {
        RelationProcessor.getInstance().getMiniProfile(this, mUserId, mType, this);
    }

    private void initHandlers() {
        mBackButton.setOnClickListener(this);
        mVpTopic.setOnClickListener(this);
        mVpTimeline.setOnClickListener(this);
        mFansContainer.setOnClickListener(this);
        mFollowContainer.setOnClickListener(this);
        mUserAvatar.setOnClickListener(this);
        mSignature.setOnClickListener(this);

        // Only page selection matters: it restyles the two tab labels and records the page so that
        // updateData can restore it.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                setSelectedTab(i);
                mCurrentTab = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        mOpPrivateMsg.setOnClickListener(this);
        mOpFollow.setOnClickListener(this);
    }

    /**
     * Hides the action panel on one's own profile. Otherwise it sets the follow label: a blocked
     * user gets the remove-from-blacklist label ahead of either follow state.
     */
    private void setFollowStatus() {

        UserInfo userInfo = UserInfo.getCurrentUserInfo();
        // Recomputed from the profile's own userId, which matters when mUserId held a name rather
        // than an id.
        mIsCurrentUser = (userInfo.isLogin() && mUserInfo.userId.equals(String.valueOf(userInfo.xlj_uid)));
        if (mIsCurrentUser || mUserInfo == null) {
            mOpPanel.setVisibility(View.GONE);
        } else {
            // use the follow status
            if (mUserInfo.hasBlocked) {
                mOpTextFollow.setText(R.string.label_cancel_move_from_blacklist);
            } else {
                if (mUserInfo.hasFollowed) {
                    mOpTextFollow.setText(R.string.label_cancel_follow);
                } else {
                    mOpTextFollow.setText(R.string.label_user_followed);
                }
            }

            mOpPanel.setVisibility(View.VISIBLE);
        }
    }

    private void initViews() {
        mBackButton = findViewById(R.id.back);
        mUserAvatar = (ImageView) findViewById(R.id.user_avatar);

        // The default avatar is decoded, cropped by FileUtil.cropAvatar and made round, so the
        // avatar view has an image before any profile arrives.
        Bitmap defaultAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar);
        mCircleAvatar = ImageUtil.getInstance().getCroppedBitmap(FileUtil.cropAvatar(defaultAvatar), 2, -1);
        mUserAvatar.setImageBitmap(mCircleAvatar);

        mUsername = (TextView) findViewById(R.id.user_name);
        mFollowCnt = (TextView) findViewById(R.id.user_follow_count);
        mFansCnt = (TextView) findViewById(R.id.user_fans_count);
        mSignature = (TextView) findViewById(R.id.user_signature);
        mViewPager = (ExViewPager) findViewById(R.id.view_pager);
        mVpTimeline = (TextView) findViewById(R.id.btn_timeline);
        mVpTopic = (TextView) findViewById(R.id.btn_topic);

        mFansContainer = findViewById(R.id.user_fans_container);
        mFollowContainer = findViewById(R.id.user_follow_container);

        mOpPanel = findViewById(R.id.action_panel);
        mOpFollow = findViewById(R.id.ap_follow);
        mOpPrivateMsg = findViewById(R.id.ap_private_msg);
        mOpTextFollow = (TextView) findViewById(R.id.ap_text_follow);
    }

    /**
     * Index 0 underlines the timeline label and index 1 the topic label, clears the other label
     * and logs an analytics event; any other index changes nothing.
     */
    public void setSelectedTab(int tabIndex) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = getWindowManager();
        wm.getDefaultDisplay().getMetrics(dm);

        int bottom;
        int top;
        int right;
        int left;
        // The padding is set again after each background change because setting a background can
        // replace a view's padding with the drawable's own. It is 10dp on every side in pixels, so
        // at density 2.0 it is 20px.
        float desity = dm.density;
        left = (int) (10.0F * desity);
        right = (int) (10.0F * desity);
        top = (int) (10.0F * desity);
        bottom = (int) (10.0F * desity);
        if (tabIndex == 0) {
            MobclickAgent.onEvent(this, "userProfilePosts");
            mVpTimeline.setBackgroundResource(R.drawable.bottom_selected_orange);
            mVpTimeline.setPadding(left, top, right, bottom);
            mVpTopic.setBackgroundResource(android.R.color.transparent);
            mVpTopic.setPadding(left, top, right, bottom);
        } else if (tabIndex == 1) {
            MobclickAgent.onEvent(this, "userProfileTopics");
            mVpTimeline.setBackgroundResource(android.R.color.transparent);
            mVpTimeline.setPadding(left, top, right, bottom);
            mVpTopic.setBackgroundResource(R.drawable.bottom_selected_orange);
            mVpTopic.setPadding(left, top, right, bottom);
        }
    }

    private void updateData() {
        String imageUrl = mUserInfo.avatar;
        // Asks FileUtil for a URL sized for a 60x60 avatar.
        imageUrl = FileUtil.prepareImageUrl(this, imageUrl, 60, 60);

        BitmapDrawable defaultAvatar = new BitmapDrawable(mCircleAvatar);
        // The round default stands in for both an empty URL and a failed load, and
        // CircleImageDisplayer draws a loaded image round to match it.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageForEmptyUri(defaultAvatar)
                .showImageOnFail(defaultAvatar)
                .displayer(new CircleImageDisplayer())
                .build();

        ImageLoader.getInstance().displayImage(imageUrl, mUserAvatar, options);


        mUsername.setText(mUserInfo.name);
        // Appending "" turns the counts into strings; passing a bare int to setText would treat it
        // as a resource id.
        mFollowCnt.setText(mUserInfo.cntFuhrern + "");
        mFansCnt.setText(mUserInfo.cntFans + "");


        // A null or empty description leaves whatever text the signature view already shows.
        if (mUserInfo.description != null && mUserInfo.description.length() > 0) {
            mSignature.setText(mUserInfo.description);
        }

        setFollowStatus();

        // A new adapter is installed on every load and the saved tab reapplied; on the first load
        // mCurrentTab is 0, so the timeline page shows.
        if (getSupportFragmentManager() != null) {
            mViewPager.setAdapter(new InternalPageAdapter(getSupportFragmentManager(), mUserInfo.userId));
            mViewPager.setCurrentItem(mCurrentTab);
        }
    }

    @Override
    public void onGetProfileSuccess(int errcode, LinkedUser userInfo) {
        mUserInfo = userInfo;
        updateData();
    }

    @Override
    public void onGetProfileFailed(int errcode, String message) {
        Toast.makeText(getApplicationContext(), R.string.error_no_name, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == mBackButton) {
            finish();
        } else {
            // Until a profile has loaded, or when it has an empty id, every control except Back
            // does nothing.
            if (mUserInfo == null || mUserInfo.userId.length() == 0)
                return;

            // Fans open the linked-user list with isFocusView false, and follows open it with
            // true.
            if (v == mFansContainer) {
                startLinkedUserList(false);
            } else if (v == mFollowContainer) {
                startLinkedUserList(true);
            } else if (v == mVpTimeline) {
                mViewPager.setCurrentItem(0, true);
            } else if (v == mVpTopic) {
                mViewPager.setCurrentItem(1, true);
            } else if (v == mOpFollow) {

                UserInfo userInfo = UserInfo.getCurrentUserInfo();
                // A user who is not signed in is sent to UserCenterActivity instead of running the
                // action.
                if (userInfo.isLogin()) {

                    // The action follows the same order as the label: blocked leads to
                    // remove-from-blacklist, otherwise followed leads to unfollow, otherwise
                    // follow.
                    RelationProcessor.ActionType actionType = RelationProcessor.ActionType.ACTION_TYPE_FOLLOW;
                    if (mUserInfo.hasBlocked) {
                        actionType = RelationProcessor.ActionType.ACTION_TYPE_REMOVE_FROM_BLACKLIST;
                    } else {
                        if (mUserInfo.hasFollowed) {
                            actionType = RelationProcessor.ActionType.ACTION_TYPE_UNFOLLOW;
                        }
                    }

                    RelationProcessor.getInstance().action(this, mUserInfo.userId, actionType, new RelationProcessor.ActionListener() {
                        @Override
                        public void onActionSuccess(int errcode, RelationProcessor.ActionType action) {
                            // Success flips the matching flag on mUserInfo locally instead of
                            // fetching again, then redraws the label; msg stays empty for any
                            // other action type.
                            String msg = "";
                            if (action == RelationProcessor.ActionType.ACTION_TYPE_UNFOLLOW) {
                                mUserInfo.hasFollowed = false;
                                msg = getString(R.string.msg_unfollow_success);
                            } else if (action == RelationProcessor.ActionType.ACTION_TYPE_FOLLOW){
                                mUserInfo.hasFollowed = true;
                                msg = getString(R.string.msg_follow_success);
                            } else if (action == RelationProcessor.ActionType.ACTION_TYPE_REMOVE_FROM_BLACKLIST){
                                mUserInfo.hasBlocked = false;
                                msg = getString(R.string.msg_remove_black_list_success);
                            }

                            setFollowStatus();
                            showToast(msg, Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onActionFailed(int errcode, String message, RelationProcessor.ActionType action) {
                            // Follow and unfollow failures get fixed messages; other actions show
                            // the server's message. The profile flags are left unchanged.
                            String msg = message;
                            if (action == RelationProcessor.ActionType.ACTION_TYPE_FOLLOW) {
                                msg = getString(R.string.msg_follow_fail);
                            } else if (action == RelationProcessor.ActionType.ACTION_TYPE_UNFOLLOW){
                                msg = getString(R.string.msg_unfollow_fail);
                            }
                            showToast(msg, Toast.LENGTH_SHORT);
                        }
                    });
                } else {
                    Intent in = new Intent(this, UserCenterActivity.class);
                    startActivity(in);
                }

            } else if (v == mOpPrivateMsg) {

                UserInfo userInfo = UserInfo.getCurrentUserInfo();
                if (userInfo.isLogin()) {
                    Intent intent = new Intent(this, LetterListActivity.class);
                    // Passes the target's id, name and avatar URL to the letter list under its
                    // INIT_PARAMETER keys.
                    intent.putExtra("INIT_PARAMETER_TARGET_ID", mUserInfo.userId);
                    intent.putExtra("INIT_PARAMETER_TARGET_NAME", mUserInfo.name);
                    intent.putExtra("INIT_PARAMETER_TARGET_AVATAR", mUserInfo.avatar);
                    startActivity(intent);
                } else {
                    Intent in = new Intent(this, UserCenterActivity.class);
                    startActivity(in);
                }
            } else if (v == mUserAvatar) {
                UserInfo userInfo = UserInfo.getCurrentUserInfo();
                // Tapping one's own avatar opens settings. Tapping someone else's opens the full
                // avatar in the image pager, but only when the avatar URL is not empty.
                if (userInfo.isLogin() && mUserInfo != null
                    && mUserInfo.userId.equals(String.valueOf(userInfo.xlj_uid)))
                {
                    Intent intent = new Intent(this, UserSettingActivity.class);
                    startActivity(intent);
                } else {
                    if (mUserInfo != null && (mUserInfo.avatar.length() > 0)) {
                        Intent intent = new Intent(this, ImagePagerActivity.class);

                        ArrayList<String> uris = new ArrayList<String>();
                        uris.add(mUserInfo.avatar);
                        // The pager takes a list of URLs under "image_urls"; this passes a
                        // one-item list holding the raw avatar URL, not the resized one.
                        intent.putExtra("image_urls", uris);
                        startActivity(intent);
                    }
                }
            } else if (v == mSignature) {
                // The signature opens settings only on one's own profile; on anyone else's,
                // tapping it does nothing.
                UserInfo userInfo = UserInfo.getCurrentUserInfo();
                if (userInfo.isLogin() && mUserInfo != null
                        && mUserInfo.userId.equals(String.valueOf(userInfo.xlj_uid)))
                {
                    Intent intent = new Intent(this, UserSettingActivity.class);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * isFocusView true lists the users this profile follows and false lists its fans, both keyed
     * by the loaded profile's id.
     */
    private void startLinkedUserList(boolean isFocusView) {
        Intent intent = new Intent(this, LinkedUsersActivity.class);
        intent.putExtra("KEY_IS_FOCUS_VIEW", isFocusView);
        intent.putExtra("KEY_TARGET_UID", mUserInfo.userId);
        startActivity(intent);
    }

    /**
     * Supplies two pages for one user id fixed at construction: index 1 is a TopicFragment and
     * every other index a TimeLineFragment created with 1 as its first argument. It is static, so
     * it holds no reference to the activity.
     */
    private static class InternalPageAdapter extends FragmentPagerAdapter {

        private String mUserId;
        public InternalPageAdapter(FragmentManager fm, String userId) {
            super(fm);
            mUserId = userId;
        }

        @Override
        public Fragment getItem(int i) {
            BaseFragment fragment;
            if (i == 1) {
                fragment = TopicFragment.newInstance(mUserId);
            } else {
                fragment = TimeLineFragment.newInstance(1, mUserId);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

}
