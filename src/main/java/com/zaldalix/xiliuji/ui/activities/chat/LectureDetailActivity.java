/*
 * Shows one Lecture taken from the launching intent: its title, start time and description, up to
 * three clickable moderator avatars, and a grid of members that opens a user's detail page on tap.
 * The grid first shows the lecture's moderators and is replaced by the member list from
 * LectureProcessor once a non-empty result arrives. A long press lets a user who is a moderator
 * freeze or unfreeze a member who is not. mTempId carries the pressed member's id from the
 * long-press handler to the dialog buttons, and a successful change reloads the members.
 */
package com.zaldalix.xiliuji.ui.activities.chat;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltador.android.core.BaseActivity;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.data.model.chat.ChatUser;
import com.zaldalix.xiliuji.data.model.chat.Lecture;
import com.zaldalix.xiliuji.processor.FileUtil;
import com.zaldalix.xiliuji.processor.chat.LectureProcessor;
import com.zaldalix.xiliuji.ui.activities.timeline.TUserDetailActivity;
import com.zaldalix.xiliuji.widget.HeaderGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class LectureDetailActivity extends BaseActivity {
    // UI
    private SubTitleBar mTitleBar;
    private HeaderGridView mGridView;
    /**
     * Built lazily by initMenuDialog on the first long press that qualifies and reused afterwards;
     * the two section views below are null until then.
     */
    private Dialog mMenuDialog;
    private View mDialogSecFreeze, mDialogSecUnfreeze;
    private TextView title, time, desc;
    private ImageView moderator1, moderator2, moderator3;

    private Lecture mLecture;
    private ImageGridAdapter mAdapter;
    /**
     * The list the grid adapter reads; it starts as the lecture's moderators and is swapped, not
     * copied, for each non-empty member result.
     */
    private List<ChatUser> mChaters;
    private DisplayImageOptions mOptions;
    /**
     * Id of the member last long-pressed, set before the dialog opens and read when a dialog
     * action is tapped.
     */
    private String mTempId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lecture_detail);

        // Every later step reads fields of mLecture, so the activity depends on this extra being a
        // Lecture.
        mLecture = (Lecture)getIntent().getSerializableExtra("INIT_PARAMETER_LECTURE");

        initView();
        initData();
        initListener();
    }

    private void initView() {
        mTitleBar = (SubTitleBar)findViewById(R.id.lecture_detail_title);
        mTitleBar.setTitleText(mLecture.title, "#484848", 18);
        mTitleBar.showLeftButton();
        mTitleBar.setLeftButtonImage(R.drawable.cancel_btn);

        mGridView = (HeaderGridView)findViewById(R.id.lecture_detail_grid);

        title = (TextView)findViewById(R.id.lecture_title);
        time = (TextView)findViewById(R.id.lecture_time);
        desc = (TextView)findViewById(R.id.lecture_desc);
        moderator1 = (ImageView)findViewById(R.id.lecture_logo1);
        moderator2 = (ImageView)findViewById(R.id.lecture_logo2);
        moderator3 = (ImageView)findViewById(R.id.lecture_logo3);
    }

    private void initData() {
        // Starting from the moderators gives the grid content before the member request returns,
        // and an empty or null moderator list yields an empty grid instead.
        if (mLecture.moderators != null && mLecture.moderators.size() > 0) {
            mChaters = mLecture.moderators;
        } else {
            mChaters = new ArrayList<ChatUser>();
        }

        mOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_school_icon)
                .showImageOnFail(R.drawable.default_school_icon)
                .cacheOnDisk(true)
                .build();

        title.setText(mLecture.title);
        time.setText(mLecture.startTime);
        desc.setText(mLecture.desc);

        // show up to three moderators
        for (int m = 0; mLecture.moderators != null && m < mLecture.moderators.size() && m < 3; ++m) {
            // Final so the click listener created in this pass can capture this pass's moderator.
            final ChatUser user = mLecture.moderators.get(m);

            // The URL comes from FileUtil.prepareImageUrl with 50 by 50 here, against 55 by 55 for
            // the grid cells.
            String url = FileUtil.prepareImageUrl(LectureDetailActivity.this,
                    user.userAvatar, 50, 50);

            if (m == 0) {
                moderator1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TUserDetailActivity.toDetail(LectureDetailActivity.this, user.userId);
                    }
                });

                ImageLoader.getInstance().displayImage(url, moderator1, mOptions);
            } else if (m == 1) {
                moderator2.setVisibility(View.VISIBLE);
                moderator2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TUserDetailActivity.toDetail(LectureDetailActivity.this, user.userId);
                    }
                });

                ImageLoader.getInstance().displayImage(url, moderator2, mOptions);
            } else if (m == 2) {
                moderator3.setVisibility(View.VISIBLE);
                moderator3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TUserDetailActivity.toDetail(LectureDetailActivity.this, user.userId);
                    }
                });

                ImageLoader.getInstance().displayImage(url, moderator3, mOptions);
            }
        }

        mAdapter = new ImageGridAdapter();
        mGridView.setAdapter(mAdapter);
        // Started after the adapter is attached, so the result only has to notify it.
        loadMembers();
    }

    private void initListener() {
        mTitleBar.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null item, which ImageGridAdapter returns for an out-of-range position, is
                // ignored.
                ChatUser user = (ChatUser)parent.getAdapter().getItem(position);
                if (user != null) {
                    TUserDetailActivity.toDetail(LectureDetailActivity.this, user.userId);
                }
            }
        });

        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // check auth
                String myId = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid);
                // The menu opens only when the current user is one of this lecture's moderators
                // and the pressed member is not; otherwise the long press is consumed with no
                // effect.
                boolean isAdmin = isLectureModerator(myId);

                // set temp userId
                mTempId = ((ChatUser) adapterView.getAdapter().getItem(position)).userId;

                // if can freeze this one
                if (isAdmin && !isLectureModerator(mTempId)) {
                    int status = ((ChatUser) adapterView.getAdapter().getItem(position)).status;
                    // The dialog, and with it the two section views, must exist before their
                    // visibility is set.
                    if (mMenuDialog == null) {
                        initMenuDialog();
                    }
                    // Status 1 offers the freeze action and any other status offers unfreeze; the
                    // grid uses the same value to hide the marker icon for status 1.
                    if (status != 1) {
                        mDialogSecFreeze.setVisibility(View.GONE);
                        mDialogSecUnfreeze.setVisibility(View.VISIBLE);
                    } else {
                        mDialogSecFreeze.setVisibility(View.VISIBLE);
                        mDialogSecUnfreeze.setVisibility(View.GONE);
                    }

                    mMenuDialog.show();
                }

                // Returning true consumes the long press so no item click follows it.
                return true;
            }
        });
    }

    // Utils
    private void loadMembers() {
        // On code 0 with a non-empty list the grid switches to it; any other outcome keeps what it
        // already shows, so failed reloads are silent.
        LectureProcessor.getInstance().getLectureMembers(this, mLecture.id, new LectureProcessor.OnLectureMemberListener() {
            @Override
            public void onLectureMemberFinished(int code, String msg, List<ChatUser> result) {
                if (code == 0 && result != null && result.size() > 0) {
                    mChaters = result;
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Compares the given id string against each moderator's userId; for example a current uid of
     * 42 becomes "42" and matches a moderator whose userId is "42".
     */
    private boolean isLectureModerator(String myId) {
        if (mLecture.moderators == null) {
            return false;
        }
        for (ChatUser user : mLecture.moderators) {
            if (user.userId.equals(myId)) {
                return true;
            }
        }

        return false;
    }

// Freeze and unfreeze
private void initMenuDialog() {
    // Builds the titleless dialog once and binds both actions; each action reads mTempId at tap
    // time, so the same dialog serves whichever member was pressed last.
    mMenuDialog = new Dialog(LectureDetailActivity.this);
    mMenuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    mMenuDialog.setContentView(R.layout.dialog_lecture_user_menu);

    mDialogSecFreeze = mMenuDialog.findViewById(R.id.sec_freeze);
    mDialogSecUnfreeze = mMenuDialog.findViewById(R.id.sec_unfreeze);

    // set action
    mDialogSecUnfreeze.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // call unfreeze process
            if (mTempId != null && !mTempId.equals("")) {
                // The unfreeze section calls freeUser, and on code 0 the members are reloaded so
                // the pressed member's status and icon refresh.
                LectureProcessor.getInstance().freeUser(LectureDetailActivity.this,
                        mLecture.id, mTempId, new LectureProcessor.OnLectureControlListener() {
                    @Override
                    public void onLectureControlFinished(int code, int serverCode, String msg) {
                        if (code == 0) {
                            showToast("解禁成功", Toast.LENGTH_SHORT);
                            loadMembers();
                        } else {
                            showToast("解禁失败，请稍后重试", Toast.LENGTH_SHORT);
                        }
                    }
                });
            }

            // close dialog
            mMenuDialog.dismiss();
        }
    });

    mDialogSecFreeze.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // call freeze process
            if (mTempId != null && !mTempId.equals("")) {
                // Mirrors the unfreeze action with freezeUser; in both, the dialog is dismissed
                // right after the request is sent and the toast reports the outcome later.
                LectureProcessor.getInstance().freezeUser(LectureDetailActivity.this,
                        mLecture.id, mTempId, new LectureProcessor.OnLectureControlListener() {
                    @Override
                    public void onLectureControlFinished(int code, int serverCode, String msg) {
                        if (code == 0) {
                            showToast("禁言成功", Toast.LENGTH_SHORT);
                            loadMembers();
                        } else {
                            showToast("禁言失败，请稍后重试", Toast.LENGTH_SHORT);
                        }
                    }
                });
            }

            // close dialog
            mMenuDialog.dismiss();
        }
    });
}

/**
 * Backs the member grid from mChaters, which loadMembers may replace wholesale.
 */
private class ImageGridAdapter extends BaseAdapter {
    @Override
    public int getCount() {
        return (mChaters != null) ? mChaters.size() : 0;
    }

    @Override
    public ChatUser getItem(int position) {
        // Returns null for any position at or past the list size, which callers treat as an empty
        // cell.
        return (mChaters != null && mChaters.size() > 0 && mChaters.size() > position) ? mChaters.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View convertView2;
        // Reuses the offered view when present; subviews are looked up again on each call since no
        // holder is kept.
        if (convertView == null) {
            convertView2 = LayoutInflater.from(LectureDetailActivity.this).inflate(R.layout.view_lecture_image_grid_item, null);
        } else {
            convertView2 = convertView;
        }

        // set image
        ImageView gridItem = (ImageView)convertView2.findViewById(R.id.image_grid_item);
        ChatUser user = getItem(position);
        if (user != null && user.userAvatar != null && !user.userAvatar.equals("")) {
            String url = FileUtil.prepareImageUrl(LectureDetailActivity.this, user.userAvatar, 55, 55);
            ImageLoader.getInstance().displayImage(url, gridItem, mOptions);
        } else {
            // A null URI makes the loader show default_school_icon, which also replaces any avatar
            // left on a recycled cell.
            ImageLoader.getInstance().displayImage(null, gridItem, mOptions);
        }

        // set name
        TextView gridName = (TextView)convertView2.findViewById(R.id.image_grid_name);
        if (user != null && user.userName != null) {
            gridName.setText(user.userName);
        } else {
            // Cleared explicitly so a recycled cell does not keep an earlier member's name.
            gridName.setText("");
        }

        // add selected signal
        ImageView selectedIcon = (ImageView)convertView2.findViewById(R.id.image_item_selected);
        // A missing user also shows the icon, since only a present user with status 1 hides it.
        if (user != null && user.status == 1) {
            selectedIcon.setVisibility(View.GONE);
        } else {
            selectedIcon.setVisibility(View.VISIBLE);
        }

        return convertView2;
    }
}
}
