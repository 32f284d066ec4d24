/*
 * Shows one timeline post with a tabbed list of its comments, forwards or likes below it. Through
 * a bottom bar the user can reply with text, a picked image or a voice recording, forward the
 * post, or like it, and can play voice comments. onCreate reads the post and starting tab from the
 * Intent, then runs initView, initData and initListener in that order, since each step uses views
 * or services set up by the one before. The tab is held in mListMode. It picks which list
 * loadTimeLineComments fills, which bar refreshListViewState shows, and which rows CommentAdapter
 * draws. Playback state is shared by playAudio, stopPlaying and the proximity-sensor callback,
 * which moves sound between speaker and earpiece.
 */
package com.zaldalix.xiliuji.ui.activities.timeline;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltador.android.CokeApplication;
import com.zaltador.android.core.BaseActivity;
import com.zaltador.android.tools.Loger;
import com.zaltador.android.tools.system.SystemUtil;
import com.zaltador.android.tools.text.DateUtil;
import com.zaltador.helper.compotent.imagecut.ImageCutter;
import com.zaltador.helper.compotent.imagepager.ImagePagerActivity;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshBase;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;
import com.zaldalix.xiliuji.MegaApplication;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.data.model.timeline.TimeLineComment;
import com.zaldalix.xiliuji.data.model.timeline.TimeLineMessage;
import com.zaldalix.xiliuji.processor.FileUtil;
import com.zaldalix.xiliuji.processor.chat.AudioLoader;
import com.zaldalix.xiliuji.processor.chat.EmojiConversionUtil;
import com.zaldalix.xiliuji.processor.timeline.TimeLineProcessor;
import com.zaldalix.xiliuji.widget.EmojiInputView;
import com.zaldalix.xiliuji.widget.RecordButton;
import com.zaldalix.xiliuji.widget.TextViewFixTouchConsume;
import com.zaldalix.xiliuji.widget.ThumbGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TimeLineDetailActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2, SensorEventListener {

    /**
     * Intent extra keys read in onCreate. KEY_MESSAGE_CONTENT must carry a serializable
     * TimeLineMessage, because every init step reads mMessage without a null check.
     */
    public static final String KEY_MESSAGE_CONTENT = "KEY_MESSAGE_CONTENT";
    public static final String EXTRA_FOCUS = "EXTRA_FOCUS";
    public static final String KEY_START_MODE = "KEY_START_MODE";

    /**
     * Tab values 0, 1 and 2. They are stored in mListMode, passed to the loader as the request
     * type, and compared with the requestType that comes back in the load callback.
     */
    public static final int START_MODE_COMMENT = 0;
    public static final int START_MODE_FORWARD = 1;
    public static final int START_MODE_LIKE = 2;

    /**
     * The post being shown. Its counters and hasFavorite flag are changed in place when the user
     * comments, forwards or likes, so the header labels stay in step without a reload.
     */
    private TimeLineMessage mMessage;

    // Header
    private SubTitleBar mTitleBar;
    private View mHeaderView;
    private ImageView mAvatar;
    private TextView mAuthor;
    private TextView mDate;
    private ImageView mMenu;
    private TextViewFixTouchConsume mContent;
    private ImageView mSingle;
    private TextViewFixTouchConsume mQuota;
    private ImageView mQuotaSingle;
    private ThumbGridView mQuotaThumb;
    private ThumbGridView mThumb;

    private TextView mForwardBtn;
    private TextView mCommentBtn;
    private TextView mLikeBtn;

    private View mListLoadingContent;
    private View mListErrorContent;
    private View mReloadBtn;
    private View mEmptyView;

    private EditText mChatSendEdit;
    private ImageView mChatEmojiBtn;
    private ImageView mModeChangeBtn;
    private RecordButton mAudioSendBtn;
    private ImageView mSendImageBtn;
    private View mChatInputView;
    private InputMethodManager imm;

    private boolean isAudioMode = false;
    private boolean isSendTextMode = false;

    private View mSendLikeBtn;
    private ImageView mSendLikeImage;
    private TextView mSendLikeText;

    private EmojiInputView mEmojiView;

    private PullToRefreshListView mTimeLineList;
    private DisplayImageOptions mOptions;

    /**
     * Current tab, one of the START_MODE constants. Changing it only has an effect once
     * switchListContent is called.
     */
    private int mListMode;
    /**
     * Cached rows for each tab. Null means that tab has never loaded, and switchListContent then
     * starts a load. A non-null list is shown from the cache when the user returns to that tab.
     */
    private List<TimeLineComment> mCommentList;
    private List<TimeLineComment> mForwardList;
    private List<TimeLineComment> mLikeList;
    private CommentAdapter mAdapter;

    /**
     * Set when a load request starts and cleared in its callback. While it is true,
     * loadTimeLineComments ignores new calls, so refreshes and tab switches cannot stack requests.
     */
    private boolean mIsLoading;
    private boolean mStartWithFocus;

    private AudioManager audioManager;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    /**
     * Created in onCreate and set to null in onDestroy.
     */
    private Handler mHandler;
    /**
     * mCurrentPlayBtn is the row icon shown in the playing state. mCurrentPlayItem is the local
     * file being played, and "" when idle. mCurrentPlayOriginal is the comment's audio source, a
     * URL or a path, and is used to notice a second tap on the same comment.
     */
    private View mCurrentPlayBtn;
    private String mCurrentPlayItem;
    private String mCurrentPlayOriginal;
    private MediaPlayer mPlayer;
    /**
     * Minimum width of a voice-comment bubble, a third of the screen width. getView adds 3 px per
     * second of audio, so on a 1080 px wide screen a 10-second clip gets 360 + 30 = 390 px.
     */
    private int mBaseWidth = SystemUtil.getScreenWidthIntPx() / 3;

    private Dialog mMenuDialog;
    private View mDialogSecReport;
    private View mDialogSecDelete;
    private View mDialogSecCopy;
    /**
     * The comment whose long menu is open. It is set in the list item click handler and read by
     * the menu's delete, report and copy actions.
     */
    private TimeLineComment mTempMessage;

    private Dialog mTopicMenuDialog;
    private View mTopicDialogSecReport;
    private View mTopicDialogSecDelete;
    private View mTopicDialogSecCopy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_line_detail);
        // getSerializableExtra returns whatever object the caller stored. The cast assumes the
        // launcher put a TimeLineMessage under this key.
        mMessage = (TimeLineMessage) getIntent().getSerializableExtra(KEY_MESSAGE_CONTENT);
        mStartWithFocus = getIntent().getBooleanExtra(EXTRA_FOCUS, false);
        // With no extra, the screen opens on the comment tab.
        mListMode = getIntent().getIntExtra(KEY_START_MODE, START_MODE_COMMENT);
        mHandler = new Handler();
        initView();
        initData();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resets audio routing to normal speaker output on every resume, in case the proximity
        // sensor left it in call mode. The sensor listener is registered again here and removed in
        // onPause.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);

        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops any delayed replay posted by onSensorChanged, then stops the player, so no audio
        // keeps going while the screen is hidden.
        mHandler.removeCallbacksAndMessages(null);
        stopPlaying();
    }

    /**
     * Clears the handler. A replay posted from onSensorChanged runs through this handler.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler = null;
    }

    @Override
    public void onBackPressed() {
        // Back first closes the emoji panel if it is open. Otherwise it tries to hide the
        // keyboard, and it finishes the activity only when hideSoftInputFromWindow reports that
        // nothing was hidden. getCurrentFocus can be null, which is why the call sits in a try
        // block.
        boolean result = false;
        if (mEmojiView.isEmojiViewShow()) {
            mEmojiView.showOrHideEmojiView();
        } else {
            try {
                result = imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result) {
                return;
            }
            finish();
        }
    }

    private static final int REQUEST_CODE_PICK = 0;

    /**
     * Handles a picked image from request code 0. The image is copied into the temp folder under a
     * name made from the current time in milliseconds, so each pick gets a new file, and it is
     * sent as comment type 2. The comment counter goes up only when the callback reports code 0
     * for action 2. Code -100 means the user has no permission to post.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PICK) {
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    String imgPath = FileUtil.getImageTempPath() + System.currentTimeMillis() + ".jpg";
                    boolean isFileExit = FileUtil.saveTempImageForMsg(imgPath, uri, getContentResolver());
                    if (isFileExit) {
                        TimeLineProcessor.getInstance().sendTimeLineComment(this, mMessage.msgId, 2, imgPath, 0, new TimeLineProcessor.OnSendTimeLineListener() {
                            @Override
                            public void onSendTimeLineFinish(int code, String errorStr, int actionId) {
                                if (code == 0 && actionId == 2) {
                                    showToast("发送成功", Toast.LENGTH_SHORT);
                                    loadTimeLineComments(false);
                                    mMessage.comment++;
                                    mCommentBtn.setText("评论 " + mMessage.comment);
                                } else if (code == -100 && actionId == 2) {
                                    showToast("没有发送权限", Toast.LENGTH_SHORT);
                                } else {
                                    showToast("发送失败，请稍后重试", Toast.LENGTH_SHORT);
                                }
                            }
                        });
                    }
                } else {
                    showToast("所选图片不存在，请重试", Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * Looks up all views. The post header is inflated on its own and added as a list header view,
     * so it scrolls together with the rows. Pull-to-refresh is set to BOTH ends: pulling down
     * reloads the list and pulling up loads more.
     */
    private void initView() {
        mTitleBar = (SubTitleBar) findViewById(R.id.time_line_detail_title);
        mTitleBar.setTitleText("博文", "#484848", 18);
        mTitleBar.showLeftButton();
        mTitleBar.setLeftButtonImage(R.drawable.cancel_btn);

        mHeaderView = LayoutInflater.from(this).inflate(R.layout.view_time_line_detail_header, null);
        mAvatar = (ImageView) mHeaderView.findViewById(R.id.avatar);
        mAuthor = (TextView) mHeaderView.findViewById(R.id.author);
        mDate = (TextView) mHeaderView.findViewById(R.id.date);
        mMenu = (ImageView) mHeaderView.findViewById(R.id.menu);

        mContent = (TextViewFixTouchConsume) mHeaderView.findViewById(R.id.content);
        mSingle = (ImageView) mHeaderView.findViewById(R.id.single);
        mThumb = (ThumbGridView) mHeaderView.findViewById(R.id.thumb);

        mQuota = (TextViewFixTouchConsume) mHeaderView.findViewById(R.id.quota);
        mQuotaSingle = (ImageView) mHeaderView.findViewById(R.id.q_single);
        mQuotaThumb = (ThumbGridView) mHeaderView.findViewById(R.id.q_thumb);

        mForwardBtn = (TextView) mHeaderView.findViewById(R.id.reach_btn);
        mCommentBtn = (TextView) mHeaderView.findViewById(R.id.match_btn);
        mLikeBtn = (TextView) mHeaderView.findViewById(R.id.like_btn);

        mListLoadingContent = findViewById(R.id.list_loading_content);
        mEmptyView = findViewById(R.id.empty);
        mListErrorContent = findViewById(R.id.list_error_content);
        mReloadBtn = findViewById(R.id.reload_btn);
        mTimeLineList = (PullToRefreshListView) findViewById(R.id.time_line_detail);
        mTimeLineList.getRefreshableView().addHeaderView(mHeaderView);
        mTimeLineList.setMode(PullToRefreshBase.Mode.BOTH);
        mModeChangeBtn = (ImageView) findViewById(R.id.mode_change_btn);
        mChatSendEdit = (EditText) findViewById(R.id.chat_send_edit);
        mChatEmojiBtn = (ImageView) findViewById(R.id.chat_emoji_btn);
        mAudioSendBtn = (RecordButton) findViewById(R.id.audio_send_btn);
        mSendImageBtn = (ImageView) findViewById(R.id.send_image_btn);
        mChatInputView = findViewById(R.id.chat_input_view);

        mSendLikeBtn = findViewById(R.id.send_like_btn);
        mSendLikeImage = (ImageView) findViewById(R.id.send_favorite_image);
        mSendLikeText = (TextView) findViewById(R.id.send_send_like_text);
        // Sets the bottom like button's label and icon from the post's hasFavorite flag at
        // startup. switchListContent and the like click handler set these same views again later.
        if (mMessage.hasFavorite) {
            mSendLikeText.setText("赞一下");
            mSendLikeImage.setImageResource(R.drawable.favorite_w_btn);
        } else {
            mSendLikeText.setText("取消赞");
            mSendLikeImage.setImageResource(R.drawable.favorited_w_btn);
        }

        mEmojiView = (EmojiInputView) findViewById(R.id.mega_lecture_emoji);
    }

    /**
     * Binds the emoji panel to the text field and sets up the adapter and refresh listener. It
     * then fills the header from mMessage. switchListContent is called before the audio and sensor
     * services are fetched, and onResume later relies on those services being set.
     */
    private void initData() {
        mEmojiView.bindEditText(mChatSendEdit);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mAdapter = new CommentAdapter();
        mTimeLineList.setAdapter(mAdapter);
        mTimeLineList.setOnRefreshListener(this);
        // One set of display options, reused for the header and every row. It shows the default
        // image for empty or failed URLs and caches on disk.
        mOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_image).showImageOnFail(R.drawable.default_image).cacheOnDisk(true).build();
        ImageLoader.getInstance().displayImage(mMessage.avatar, mAvatar, mOptions);
        mAuthor.setText(mMessage.author);
        // The post date is in seconds. It is turned into milliseconds, formatted, and then passed
        // to DateUtil.getStringFromPubTime for display.
        mDate.setText(DateUtil.getStringFromPubTime(DateUtil.getStringDateTime(mMessage.date * 1000L, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss"));
        if (mMessage.content != null && !mMessage.content.equals("")) {
            mContent.setVisibility(View.VISIBLE);
            mContent.setText(EmojiConversionUtil.getInstance(TimeLineDetailActivity.this).getTimeLineViewString(TimeLineDetailActivity.this, mMessage.content, 20));
            mContent.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
        }
        // A single image is shown large and opens the gallery on tap. Two or more go into the
        // thumbnail grid, which passes the tapped position. An empty list shows neither.
        if (mMessage.images != null) {
            if (mMessage.images.size() == 1) {
                mSingle.setVisibility(View.VISIBLE);
                DisplayMetrics dm = CokeApplication.getApplication().getResources().getDisplayMetrics();
                // The requested width is the screen width minus 30 dp, then multiplied by density.
                // On a 1080 px screen at density 3 that is (1080 - 90) * 3 = 2970, sent as
                // "?w=2970".
                int width = SystemUtil.getScreenWidthIntPx() - SystemUtil.dpToPx(30);
                final int widthPixel = (int) (width * dm.density);
                ImageLoader.getInstance().displayImage(mMessage.images.get(0) + "?w=" + widthPixel, mSingle, mOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }
                });
                mSingle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ArrayList<String> urls = new ArrayList<>();
                        urls.add(mMessage.images.get(0));
                        gotoGalleryActivity(0, urls);
                    }
                });
            } else if (mMessage.images.size() > 1) {
                mThumb.setVisibility(View.VISIBLE);
                mThumb.setImages(mMessage.images, new ThumbGridView.OnThumbClickListener() {
                    @Override
                    public void onThumbClick(ImageView view, ArrayList<String> images, int position) {
                        gotoGalleryActivity(position, images);
                    }
                });
            }
        }
        // The same layout is used for the quoted post: its text, then its single image or
        // thumbnail grid, with the same width request.
        if (mMessage.quota != null && !mMessage.quota.equals("")) {
            mQuota.setVisibility(View.VISIBLE);
            mQuota.setText(EmojiConversionUtil.getInstance(TimeLineDetailActivity.this).getTimeLineViewString(TimeLineDetailActivity.this, mMessage.quota, 20));
            mQuota.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
        }
        if (mMessage.qimages != null) {
            if (mMessage.qimages.size() == 1) {
                mQuotaSingle.setVisibility(View.VISIBLE);
                DisplayMetrics dm = CokeApplication.getApplication().getResources().getDisplayMetrics();
                int width = SystemUtil.getScreenWidthIntPx() - SystemUtil.dpToPx(30);
                final int widthPixel = (int) (width * dm.density);
                ImageLoader.getInstance().displayImage(mMessage.qimages.get(0) + "?w=" + widthPixel, mQuotaSingle, mOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }
                });
                mQuotaSingle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ArrayList<String> urls = new ArrayList<>();
                        urls.add(mMessage.qimages.get(0));
                        gotoGalleryActivity(0, urls);
                    }
                });
            } else if (mMessage.qimages.size() > 1) {
                mQuotaThumb.setVisibility(View.VISIBLE);
                mQuotaThumb.setImages(mMessage.qimages, new ThumbGridView.OnThumbClickListener() {
                    @Override
                    public void onThumbClick(ImageView view, ArrayList<String> images, int position) {
                        gotoGalleryActivity(position, images);
                    }
                });
            }
        }
        // Initial tab counters come from the post. A successful load later replaces them with the
        // size of the loaded list.
        mForwardBtn.setText("转发 " + mMessage.forward);
        mCommentBtn.setText("评论 " + mMessage.comment);
        mLikeBtn.setText("赞 " + mMessage.favorite);

        switchListContent();

        // Audio and sensor services are fetched here. onResume uses them, and onResume runs after
        // onCreate, so they are always set by then.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        if (mStartWithFocus) {
        }
    }

    /**
     * Connects every control to its action. Comments, forwards and likes go through
     * TimeLineProcessor singletons, and their callbacks report a code (0 means success) plus the
     * action id they answer.
     */
    private void initListener() {
        mTitleBar.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TUserDetailActivity.toDetail(TimeLineDetailActivity.this, mMessage.author, 2);
            }
        });
        mReloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTimeLineComments(false);
            }
        });
        // Each tab button only changes mListMode and lets switchListContent decide whether to
        // reload or show the cached list.
        mForwardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListMode = START_MODE_FORWARD;
                switchListContent();
            }
        });
        mCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListMode = START_MODE_COMMENT;
                switchListContent();
            }
        });
        mLikeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListMode = START_MODE_LIKE;
                switchListContent();
            }
        });
        // Switches the input bar between typing and recording. isAudioMode is flipped only at the
        // end, so both checks read the old mode: leaving audio mode brings back the text field and
        // the voice-mode icon.
        mModeChangeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAudioMode) {
                    mChatSendEdit.setVisibility(View.VISIBLE);
                    mChatEmojiBtn.setVisibility(View.VISIBLE);
                    mAudioSendBtn.setVisibility(View.GONE);
                } else {
                    mChatSendEdit.setVisibility(View.GONE);
                    mChatEmojiBtn.setVisibility(View.GONE);
                    mAudioSendBtn.setVisibility(View.VISIBLE);
                    hideInputView();
                }
                if (isAudioMode) {
                    mModeChangeBtn.setImageResource(R.drawable.mode_change_btn_voice);
                } else {
                    mModeChangeBtn.setImageResource(R.drawable.mode_change_btn_text);
                }
                isAudioMode = !isAudioMode;
            }
        });
        mChatEmojiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the emoji panel is toggled, so the two are not
                // shown at the same time.
                if (imm.isActive()) {
                    try {
                        imm.hideSoftInputFromWindow(mChatSendEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mEmojiView.showOrHideEmojiView();
            }
        });
        // Playback stops when recording starts, so the player does not play into the recording.
        // After recording, the file must exist; a missing file is reported as a permission or
        // storage problem.
        mAudioSendBtn.setOnFinishedRecordListener(new RecordButton.OnRecordStateListener() {
            @Override
            public void onStartedRecord(String audioFile) {
                stopPlaying();
            }

            @Override
            public void onFinishedRecord(String audioFile, int audioTime) {
                if (!FileUtil.isFileExist(audioFile)) {
                    showToast("录音失败，请在手机设置里开启“西留记”程序的录音权限，或检查手机存储是否已满，修正后重试", Toast.LENGTH_SHORT);
                    return;
                }
                // Voice replies are posted only on the comment tab, as type 3 with the recorded
                // length. Unlike the text and image paths, a success here does not raise the local
                // comment counter; the reload updates the label instead.
                if (mListMode == START_MODE_COMMENT) {
                    TimeLineProcessor.getInstance().sendTimeLineComment(TimeLineDetailActivity.this, mMessage.msgId, 3, audioFile, audioTime, new TimeLineProcessor.OnSendTimeLineListener() {
                        @Override
                        public void onSendTimeLineFinish(int code, String errorStr, int actionId) {
                            if (code == 0 && actionId == 2) {
                                showToast("发送成功", Toast.LENGTH_SHORT);
                                loadTimeLineComments(false);
                            } else if (code == -100 && actionId == 2) {
                                showToast("没有发送权限", Toast.LENGTH_SHORT);
                            } else {
                                showToast("发送失败，请稍后重试", Toast.LENGTH_SHORT);
                            }
                        }
                    });
                }
            }
        });
        mSendImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In text mode the field is read and then cleared before the request is made, so
                // the sent text is held in sendStr. In image mode the button opens the photo
                // picker, whose result arrives in onActivityResult.
                if (isSendTextMode) {
                    final String sendStr = mChatSendEdit.getText().toString();
                    hideInputView();
                    mChatSendEdit.setText("");
                    mChatSendEdit.clearFocus();
                    if (mListMode == START_MODE_COMMENT) {
                        TimeLineProcessor.getInstance().sendTimeLineComment(TimeLineDetailActivity.this, mMessage.msgId, 1, sendStr, 0, new TimeLineProcessor.OnSendTimeLineListener() {
                            @Override
                            public void onSendTimeLineFinish(int code, String errorStr, int actionId) {
                                if (code == 0 && actionId == 2) {
                                    showToast("发送成功", Toast.LENGTH_SHORT);
                                    loadTimeLineComments(false);
                                    mMessage.comment++;
                                    mCommentBtn.setText("评论 " + mMessage.comment);
                                } else if (code == -100 && actionId == 2) {
                                    showToast("没有发送权限", Toast.LENGTH_SHORT);
                                } else {
                                    showToast("发送失败，请稍后重试", Toast.LENGTH_SHORT);
                                }
                            }
                        });
                    } else if (mListMode == START_MODE_FORWARD) {
                        // A forward points at the original post: oid is used when it is set and
                        // not "0". Otherwise this post's own id is used, so forwarding a forward
                        // still points at the first post in the chain.
                        final String currentMsgId = mMessage.msgId;
                        String oid;
                        if (mMessage.oid != null && !mMessage.oid.equals("") && !mMessage.oid.equals("0")) {
                            oid = mMessage.oid;
                        } else {
                            oid = mMessage.msgId;
                        }
                        TimeLineProcessor.getInstance().forwardTimeLine(TimeLineDetailActivity.this, currentMsgId, oid, sendStr, new TimeLineProcessor.OnSendTimeLineListener() {
                            @Override
                            public void onSendTimeLineFinish(int code, String errorStr, int actionId) {
                                if (code == 0 && actionId == 3) {
                                    showToast("发送成功", Toast.LENGTH_SHORT);
                                    loadTimeLineComments(false);
                                    mMessage.forward++;
                                    mForwardBtn.setText("转发 " + mMessage.forward);

                                    // After a successful forward, a local broadcast with action
                                    // "ACTION_REFRESH_DATA" is sent so other screens in the app
                                    // listening for it can reload.
                                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(MegaApplication.getApplication());
                                    Intent intent = new Intent("ACTION_REFRESH_DATA");
                                    lbm.sendBroadcast(intent);
                                } else if (code == -100 && actionId == 3) {
                                    showToast("没有发送权限", Toast.LENGTH_SHORT);
                                } else {
                                    showToast("发送失败，请稍后重试", Toast.LENGTH_SHORT);
                                }
                            }
                        });
                    }
                } else {
                    hideInputView();
                    ImageCutter.pickPhoto(TimeLineDetailActivity.this);
                }
            }
        });
        mChatSendEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = s.toString();
                if (!input.trim().equals("")) {
                    mSendImageBtn.setImageResource(R.drawable.send_text_btn_d);
                    isSendTextMode = true;
                } else {
                    if (mListMode == START_MODE_COMMENT) {
                        mSendImageBtn.setImageResource(R.drawable.input_image_btn);
                        isSendTextMode = false;
                    } else if (mListMode == START_MODE_FORWARD) {
                        mSendImageBtn.setImageResource(R.drawable.send_text_btn);
                        isSendTextMode = true;
                    }
                }
            }
        });
        mChatSendEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On finger-up the keyboard is forced open and the emoji panel closed. Returning
                // false lets the EditText still handle the touch, such as moving the cursor.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                    mEmojiView.hideEmojiView();
                }
                return false;
            }
        });
        mSendLikeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled until the callback arrives, so a second tap cannot send
                // an opposite request while one is pending. The label, icon and counter change
                // right away and are reverted only if the server rejects the action.
                mSendLikeBtn.setEnabled(false);
                mSendLikeBtn.setClickable(false);
                if (mMessage.hasFavorite == true) {
                    mMessage.hasFavorite = false;
                    mSendLikeText.setText("赞一下");
                    mSendLikeImage.setImageResource(R.drawable.favorite_w_btn);
                    mMessage.favorite--;
                    mLikeBtn.setText("赞 " + mMessage.favorite);
                    TimeLineProcessor.getInstance().cancelTimeLineLike(TimeLineDetailActivity.this, mMessage.msgId, new TimeLineProcessor.OnSendTimeLineListener() {
                        @Override
                        public void onSendTimeLineFinish(int code, String errorStr, int actionId) {
                            // Only action 5, cancelling a like, with a non-zero code undoes the
                            // change. In every case the list reloads and the button is enabled
                            // again.
                            if (actionId == 5 && code != 0) {
                                mMessage.hasFavorite = true;
                                mSendLikeText.setText("取消赞");
                                mSendLikeImage.setImageResource(R.drawable.favorited_w_btn);
                                mMessage.favorite++;
                                mLikeBtn.setText("赞 " + mMessage.favorite);
                            }
                            loadTimeLineComments(false);
                            mSendLikeBtn.setEnabled(true);
                            mSendLikeBtn.setClickable(true);
                        }
                    });
                } else {
                    mMessage.hasFavorite = true;
                    mSendLikeText.setText("取消赞");
                    mSendLikeImage.setImageResource(R.drawable.favorited_w_btn);
                    mMessage.favorite++;
                    mLikeBtn.setText("赞 " + mMessage.favorite);
                    TimeLineProcessor.getInstance().sendTimeLineLike(TimeLineDetailActivity.this, mMessage.msgId, new TimeLineProcessor.OnSendTimeLineListener() {
                        @Override
                        public void onSendTimeLineFinish(int code, String errorStr, int actionId) {
                            // The like request reverts only on a failed answer to that action;
                            // -10000 means the post was liked already.
                            if (actionId == 4 && code != 0 && code != -10000) {
                                mMessage.hasFavorite = false;
                                mSendLikeText.setText("赞一下");
                                mSendLikeImage.setImageResource(R.drawable.favorite_w_btn);
                                mMessage.favorite--;
                                mLikeBtn.setText("赞 " + mMessage.favorite);
                            }
                            loadTimeLineComments(false);
                            mSendLikeBtn.setEnabled(true);
                            mSendLikeBtn.setClickable(true);
                        }
                    });
                }
            }
        });

        mTimeLineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i is passed unchanged to the list's own adapter, which also counts
                // header rows such as the post header added in initView. Positions 0 and 1 never
                // open the menu, and a null item (the placeholder row) is ignored.
                if (mListMode == START_MODE_COMMENT && i > 1) {
                    if (adapterView.getAdapter().getItem(i) == null) {
                        return;
                    } else {
                        final String uid = ((TimeLineComment) adapterView.getAdapter().getItem(i)).authorId;
                        // The comment menu is built once, when first needed, and reused. Delete is
                        // shown only for the current user's own comments, and copy only when the
                        // comment has text.
                        if (mMenuDialog == null) {
                            initMenuDialog();
                        }
                        String myId = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid);
                        mTempMessage = ((TimeLineComment) adapterView.getAdapter().getItem(i));
                        if (mTempMessage != null && !uid.equals(myId) && !mTempMessage.authorId.equals(myId)) {
                            mDialogSecDelete.setVisibility(View.GONE);
                        } else {
                            mDialogSecDelete.setVisibility(View.VISIBLE);
                        }
                        if (mTempMessage.content != null && !mTempMessage.content.equals("")) {
                            mDialogSecCopy.setVisibility(View.VISIBLE);
                        } else {
                            mDialogSecCopy.setVisibility(View.GONE);
                        }
                        mMenuDialog.show();
                    }
                }
            }
        });

        mMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The post menu opens only for a logged-in user. Delete is offered only when the
                // user wrote the post, and copy only when the post has text.
                if (UserInfo.getCurrentUserInfo().isLogin()) {
                    if (mTopicMenuDialog == null) {
                        initTopicMenuDialog();
                    }
                    final String uid = mMessage.authorId;
                    String myId = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid);
                    if (myId.equals(uid)) {
                        mTopicDialogSecDelete.setVisibility(View.VISIBLE);
                    } else {
                        mTopicDialogSecDelete.setVisibility(View.GONE);
                    }
                    if (mMessage.content != null && !mMessage.content.equals("")) {
                        mTopicDialogSecCopy.setVisibility(View.VISIBLE);
                    } else {
                        mTopicDialogSecCopy.setVisibility(View.GONE);
                    }
                    mTopicMenuDialog.show();
                }
            }
        });
    }

    /**
     * Closes whichever input surface is open. It is used before sending, before switching to audio
     * mode, and before picking a photo, so the list is not covered.
     */
    private void hideInputView() {
        if (mEmojiView.isEmojiViewShow()) mEmojiView.showOrHideEmojiView();
        if (imm.isActive()) {
            try {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests up to 20 rows for the current tab. A fresh load starts at offset 0. Loading more
     * starts at the number of rows already cached: with 40 comments cached, a pull-up asks for
     * offset 40 and adds the result to the list.
     */
    private void loadTimeLineComments(final boolean isLoadMore) {
        if (!mIsLoading) {
            mListLoadingContent.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mListErrorContent.setVisibility(View.GONE);
            mIsLoading = true;
            int last = 0;
            if (isLoadMore) {
                if (mListMode == START_MODE_COMMENT && mCommentList != null) {
                    last = mCommentList.size();
                } else if (mListMode == START_MODE_FORWARD && mForwardList != null) {
                    last = mForwardList.size();
                } else if (mListMode == START_MODE_LIKE && mLikeList != null) {
                    last = mLikeList.size();
                }
            }
            // The callback works on the requestType that was sent back, not on the current
            // mListMode. A response that arrives after the user has switched tabs still fills the
            // list it was asked for.
            TimeLineProcessor.getInstance().loadTimeLineComments(mMessage.msgId, last, 20, mListMode, new TimeLineProcessor.OnGetCommentListener() {
                @Override
                public void onGetCommentFinish(int code, String errorStr, int requestType, List<TimeLineComment> result) {
                    mListLoadingContent.setVisibility(View.GONE);
                    mTimeLineList.onRefreshComplete();
                    mIsLoading = false;
                    // With rows returned, a fresh load replaces the cache and a load-more appends
                    // to it, then the tab counter shows the cached size. An empty success clears
                    // the cache on a fresh load. Code -2 clears it only on a fresh load. Other
                    // codes leave the cache as it was.
                    if (code == 0 && result != null && result.size() > 0) {
                        if (requestType == START_MODE_COMMENT) {
                            if (!isLoadMore || mCommentList == null) {
                                mCommentList = result;
                            } else {
                                mCommentList.addAll(result);
                            }
                            mCommentBtn.setText("评论 " + mCommentList.size());
                        } else if (requestType == START_MODE_FORWARD) {
                            if (!isLoadMore || mForwardList == null) {
                                mForwardList = result;
                            } else {
                                mForwardList.addAll(result);
                            }
                            mForwardBtn.setText("转发 " + mForwardList.size());
                        } else if (requestType == START_MODE_LIKE) {
                            if (!isLoadMore || mLikeList == null) {
                                mLikeList = result;
                            } else {
                                mLikeList.addAll(result);
                            }
                            mLikeBtn.setText("赞 " + mLikeList.size());
                        }
                    } else if (code == 0 && (result == null || result.size() == 0)) {
                        if (requestType == START_MODE_COMMENT) {
                            if (!isLoadMore && mCommentList != null) mCommentList.clear();
                            mCommentBtn.setText("评论 0");
                        } else if (requestType == START_MODE_FORWARD) {
                            if (!isLoadMore && mForwardList != null) mForwardList.clear();
                            mForwardBtn.setText("转发 0");
                        } else if (requestType == START_MODE_LIKE) {
                            if (!isLoadMore && mLikeList != null) mLikeList.clear();
                            mLikeBtn.setText("赞 0");
                        }
                    } else if (code == -2) {
                        if (requestType == START_MODE_COMMENT) {
                            if (!isLoadMore && mCommentList != null) {
                                mCommentList.clear();
                                mCommentBtn.setText("评论 0");
                            }
                        } else if (requestType == START_MODE_FORWARD) {
                            if (!isLoadMore && mForwardList != null) {
                                mForwardList.clear();
                                mForwardBtn.setText("转发 0");
                            }
                        } else if (requestType == START_MODE_LIKE) {
                            if (!isLoadMore && mLikeList != null) {
                                mLikeList.clear();
                                mLikeBtn.setText("赞 0");
                            }
                        }
                    }
                    // The adapter is refreshed on every outcome, so the placeholder or new rows
                    // appear even after an error.
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Applies mListMode. It styles the tabs through refreshListViewState and sets up the input bar
     * for the tab. It shows the cached list and returns early if that tab has loaded before, and
     * otherwise starts a load.
     */
    private void switchListContent() {
        if (mListMode == START_MODE_COMMENT) {
            mChatSendEdit.setText("");
            refreshListViewState();
            if (mCommentList != null) {
                mAdapter.notifyDataSetChanged();
                return;
            } else {
                loadTimeLineComments(false);
            }
        } else if (mListMode == START_MODE_FORWARD) {
            // Forwarding uses text only. If audio mode is on, it is turned off the same way the
            // mode button would do it.
            if (isAudioMode) {
                mChatSendEdit.setVisibility(View.VISIBLE);
                mChatEmojiBtn.setVisibility(View.VISIBLE);
                mAudioSendBtn.setVisibility(View.GONE);
                mModeChangeBtn.setImageResource(R.drawable.mode_change_btn_voice);
                isAudioMode = !isAudioMode;
            }
            isSendTextMode = true;
            // When the post has both pid and qName set, the field is prefilled with "//@author:
            // content". For author "A" and content "hi" that is "//@A: hi", and the cursor goes to
            // the start so new text goes before the quote.
            if (mMessage.pid != null && !mMessage.pid.equals("") && mMessage.qName != null && !mMessage.qName.equals("")) {
                StringBuilder strBuilder = new StringBuilder("//@");
                strBuilder.append(mMessage.author);
                strBuilder.append(": ");
                strBuilder.append(mMessage.content);
                mChatSendEdit.setText(strBuilder.toString());
                mChatSendEdit.setSelection(0);
            }
            refreshListViewState();
            if (mForwardList != null) {
                mAdapter.notifyDataSetChanged();
                return;
            } else {
                loadTimeLineComments(false);
            }
        } else if (mListMode == START_MODE_LIKE) {
            refreshListViewState();
            // Syncs the bottom like button with the post's current hasFavorite flag each time the
            // like tab opens.
            if (mMessage.hasFavorite == false) {
                mMessage.hasFavorite = false;
                mSendLikeText.setText("赞一下");
                mSendLikeImage.setImageResource(R.drawable.favorite_w_btn);
            } else {
                mMessage.hasFavorite = true;
                mSendLikeText.setText("取消赞");
                mSendLikeImage.setImageResource(R.drawable.favorited_w_btn);
            }
            if (mLikeList != null) {
                mAdapter.notifyDataSetChanged();
                return;
            } else {
                loadTimeLineComments(false);
            }
        }
        // A branch that started a load also reaches this line. loadTimeLineComments ignores the
        // call while the first request is still marked as loading.
        loadTimeLineComments(false);
    }

    /**
     * Highlights the active tab in orange and greys the others, and picks the bottom bar. Comment
     * and forward tabs show the input bar, the like tab shows the like button. The mode switch is
     * shown only on the comment tab.
     */
    private void refreshListViewState() {
        if (mListMode == START_MODE_FORWARD) {
            mForwardBtn.setTextColor(Color.parseColor("#ff9860"));
            mCommentBtn.setTextColor(Color.parseColor("#9a9999"));
            mLikeBtn.setTextColor(Color.parseColor("#9a9999"));
            mModeChangeBtn.setVisibility(View.GONE);
            mChatInputView.setVisibility(View.VISIBLE);
            mSendLikeBtn.setVisibility(View.GONE);
            if (!mChatSendEdit.getText().toString().trim().equals("")) {
                mSendImageBtn.setImageResource(R.drawable.send_text_btn_d);
            } else {
                mSendImageBtn.setImageResource(R.drawable.send_text_btn);
            }
        } else if (mListMode == START_MODE_COMMENT) {
            mForwardBtn.setTextColor(Color.parseColor("#9a9999"));
            mCommentBtn.setTextColor(Color.parseColor("#ff9860"));
            mLikeBtn.setTextColor(Color.parseColor("#9a9999"));
            mModeChangeBtn.setVisibility(View.VISIBLE);
            mChatInputView.setVisibility(View.VISIBLE);
            mSendImageBtn.setImageResource(R.drawable.input_image_btn);
            mSendLikeBtn.setVisibility(View.GONE);
        } else if (mListMode == START_MODE_LIKE) {
            mForwardBtn.setTextColor(Color.parseColor("#9a9999"));
            mCommentBtn.setTextColor(Color.parseColor("#9a9999"));
            mLikeBtn.setTextColor(Color.parseColor("#ff9860"));
            mChatInputView.setVisibility(View.GONE);
            mSendLikeBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the image pager with the URL list in "image_urls" and the starting index in
     * "image_index".
     */
    private void gotoGalleryActivity(int startIndex, ArrayList<String> pics) {
        Intent intent = new Intent(this, ImagePagerActivity.class);
        intent.putExtra("image_index", startIndex);
        intent.putExtra("image_urls", pics);
        startActivity(intent);
    }

    /**
     * Adapter over whichever cached list matches mListMode. When that list is missing or empty,
     * getCount returns 1 and getItem returns null, so one placeholder row with the tab's empty
     * message is drawn.
     */
    private class CommentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (mListMode == START_MODE_COMMENT && mCommentList != null && mCommentList.size() > 0) {
                return mCommentList.size();
            } else if (mListMode == START_MODE_FORWARD && mForwardList != null && mForwardList.size() > 0) {
                return mForwardList.size();
            } else if (mListMode == START_MODE_LIKE && mLikeList != null && mLikeList.size() > 0) {
                return mLikeList.size();
            }
            return 1;
        }

        @Override
        public TimeLineComment getItem(int i) {
            // Returns null for any index past the end of the active list, as well as when it is
            // empty. Callers such as the item click handler check for that.
            if (mListMode == START_MODE_COMMENT && mCommentList != null && mCommentList.size() > 0 && mCommentList.size() > i) {
                return mCommentList.get(i);
            } else if (mListMode == START_MODE_FORWARD && mForwardList != null && mForwardList.size() > 0 && mForwardList.size() > i) {
                return mForwardList.get(i);
            } else if (mListMode == START_MODE_LIKE && mLikeList != null && mLikeList.size() > 0 && mLikeList.size() > i) {
                return mLikeList.get(i);
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Row views are recycled through a ViewHolder stored as the tag. Because of that,
            // every branch below must set visibility on all parts, or a recycled row would keep
            // the previous row's state.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(TimeLineDetailActivity.this).inflate(R.layout.view_time_line_comment_item, null);
                viewHolder.avatar = (ImageView) view.findViewById(R.id.avatar);
                viewHolder.author = (TextView) view.findViewById(R.id.author);
                viewHolder.date = (TextView) view.findViewById(R.id.date);
                viewHolder.content = (TextViewFixTouchConsume) view.findViewById(R.id.content);
                viewHolder.audio = (ImageView) view.findViewById(R.id.audio_image);
                viewHolder.audioDesc = (TextView) view.findViewById(R.id.audio_text);
                viewHolder.single = (ImageView) view.findViewById(R.id.single);
                viewHolder.empty = (TextView) view.findViewById(R.id.list_empty);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            final TimeLineComment msg = getItem(i);
            if (mListMode == START_MODE_COMMENT && (mCommentList == null || mCommentList.size() == 0)) {
                viewHolder.empty.setVisibility(View.VISIBLE);
                viewHolder.avatar.setVisibility(View.GONE);
                viewHolder.author.setVisibility(View.GONE);
                viewHolder.date.setVisibility(View.GONE);
                viewHolder.content.setVisibility(View.GONE);
                viewHolder.audio.setVisibility(View.GONE);
                viewHolder.audioDesc.setVisibility(View.GONE);
                viewHolder.single.setVisibility(View.GONE);
                viewHolder.empty.setText("暂无评论");
            } else if (mListMode == START_MODE_FORWARD && (mForwardList == null || mForwardList.size() == 0)) {
                viewHolder.empty.setVisibility(View.VISIBLE);
                viewHolder.avatar.setVisibility(View.GONE);
                viewHolder.author.setVisibility(View.GONE);
                viewHolder.date.setVisibility(View.GONE);
                viewHolder.content.setVisibility(View.GONE);
                viewHolder.audio.setVisibility(View.GONE);
                viewHolder.audioDesc.setVisibility(View.GONE);
                viewHolder.single.setVisibility(View.GONE);
                viewHolder.empty.setText("暂无转发");
            } else if (mListMode == START_MODE_LIKE && (mLikeList == null || mLikeList.size() == 0)) {
                viewHolder.empty.setVisibility(View.VISIBLE);
                viewHolder.avatar.setVisibility(View.GONE);
                viewHolder.author.setVisibility(View.GONE);
                viewHolder.date.setVisibility(View.GONE);
                viewHolder.content.setVisibility(View.GONE);
                viewHolder.audio.setVisibility(View.GONE);
                viewHolder.audioDesc.setVisibility(View.GONE);
                viewHolder.single.setVisibility(View.GONE);
                viewHolder.empty.setText("没有人赞过");
            } else if (msg != null) {
                viewHolder.empty.setVisibility(View.GONE);
                viewHolder.avatar.setVisibility(View.VISIBLE);
                // The avatar is reset to the default icon before loading, so a recycled row does
                // not show the previous author while the new image loads. It is requested at 40 dp
                // in pixels, which is "?w=120" at density 3.
                viewHolder.avatar.setImageResource(R.drawable.default_school_icon);
                if (msg.avatar != null && !msg.avatar.equals("") && viewHolder.avatar != null) {
                    DisplayMetrics displayMetrics = SystemUtil.getDeviceDisplayMetrics(TimeLineDetailActivity.this);
                    int width = (int) (40 * displayMetrics.density);
                    ImageLoader.getInstance().displayImage(msg.avatar + "?w=" + width, viewHolder.avatar, mOptions);
                }
                viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TUserDetailActivity.toDetail(TimeLineDetailActivity.this, msg.authorId);
                    }
                });

                viewHolder.author.setVisibility(View.VISIBLE);
                viewHolder.author.setText(msg.author);
                viewHolder.date.setVisibility(View.VISIBLE);
                viewHolder.date.setText(DateUtil.getStringFromPubTime(DateUtil.getStringDateTime(msg.date * 1000L, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss"));
                if (msg.content != null && !msg.content.equals("")) {
                    viewHolder.content.setVisibility(View.VISIBLE);
                    viewHolder.content.setText(EmojiConversionUtil.getInstance(TimeLineDetailActivity.this).getTimeLineViewString(TimeLineDetailActivity.this, msg.content, 20));
                    viewHolder.content.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
                } else {
                    viewHolder.content.setVisibility(View.GONE);
                }
                if (msg.audio != null && !msg.audio.equals("")) {
                    viewHolder.audio.setVisibility(View.VISIBLE);
                    final ViewHolder holder = viewHolder;
                    viewHolder.audio.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap while something is playing always stops it. If the tap is on
                            // the same audio source as the one playing, it acts as a stop toggle
                            // and returns. Otherwise the new clip starts.
                            boolean isSame = false;
                            if (mCurrentPlayItem != null && !mCurrentPlayItem.equals("")) {
                                if (mCurrentPlayOriginal != null && !mCurrentPlayOriginal.equals("")) {
                                    if (msg.audio.equalsIgnoreCase(mCurrentPlayOriginal)) {
                                        isSame = true;
                                    }
                                }
                                stopPlaying();
                                if (isSame) {
                                    return;
                                }
                            }
                            mCurrentPlayOriginal = msg.audio;
                            // Remote clips are fetched through AudioLoader and then played from
                            // the local file it returns. On failure the loader's button is enabled
                            // again. Local paths are played directly if the file exists and are
                            // silently ignored if it does not.
                            if (msg.audio.startsWith("http://") || msg.audio.startsWith("https://")) {
                                AudioLoader.getInstance().loadAudio(msg.audio, holder.audio, new AudioLoader.AudioLoaderListener() {
                                    @Override
                                    public void onAudioLoaderFinished(int code, String filepath, View playBtn) {
                                        if (code == 0) {
                                            playAudio(holder.audio, filepath, true);
                                        } else {
                                            showToast("下载音频消息失败，请稍后重试", Toast.LENGTH_SHORT);
                                            playBtn.setEnabled(true);
                                            playBtn.setClickable(true);
                                        }
                                    }
                                });
                            } else {
                                File file = new File(msg.audio);
                                if (file.exists()) {
                                    playAudio(holder.audio, msg.audio, true);
                                }
                            }
                        }
                    });
                } else {
                    viewHolder.audio.setVisibility(View.GONE);
                }
                // audioDesc is the clip length in seconds. It is shown as the length followed by a
                // quote mark and widens the bubble from mBaseWidth by 3 px per second.
                if (msg.audioDesc > 0) {
                    viewHolder.audioDesc.setVisibility(View.VISIBLE);
                    viewHolder.audioDesc.setText(msg.audioDesc + "\'");
                    viewHolder.audio.getLayoutParams().width = mBaseWidth + msg.audioDesc * 3;
                    viewHolder.audio.getParent().requestLayout();
                } else {
                    viewHolder.audioDesc.setVisibility(View.GONE);
                }
                // Only a single attached image is shown in a row, requested at 100 dp in pixels.
                // Rows with no images or several images hide the image view.
                if (msg.images != null && msg.images.size() == 1) {
                    final String url = msg.images.get(0);
                    if (url != null && !url.equals("")) {
                        viewHolder.single.setVisibility(View.VISIBLE);
                        viewHolder.single.setImageResource(R.drawable.default_school_icon);
                        DisplayMetrics displayMetrics = SystemUtil.getDeviceDisplayMetrics(TimeLineDetailActivity.this);
                        int width = (int) (100 * displayMetrics.density);
                        ImageLoader.getInstance().displayImage(url + "?w=" + width, viewHolder.single, mOptions);
                        viewHolder.single.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ArrayList<String> output = new ArrayList<>();
                                output.add(url);
                                gotoGalleryActivity(0, output);
                            }
                        });
                    } else {
                        viewHolder.single.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.single.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }

    private class ViewHolder {
        public ImageView avatar;
        public TextView author;
        public TextView date;
        public TextViewFixTouchConsume content;
        public ImageView audio;
        public TextView audioDesc;
        public ImageView single;
        public TextView empty;
    }

    /**
     * Starts playing a local file. Any current clip is stopped first, and mCurrentPlayOriginal is
     * kept across that stop because stopPlaying clears it. The row icon changes to the playing
     * state. prepare() blocks until the file is ready, and an IOException only gets logged. With
     * seek set and a clip longer than 1000 ms, playback jumps to 1000 ms.
     */
    private void playAudio(View view, String filepath, boolean seek) {
        final int old_audio_mode = audioManager.getMode();
        int oldRingMode = audioManager.getRingerMode();
        boolean isSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        boolean isWiredHeadsetOn = audioManager.isWiredHeadsetOn();
        int audioVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        Loger.d("playAudio", "oldAudioMode " + old_audio_mode);
        Loger.d("playAudio", "oldRingerMode " + oldRingMode);
        Loger.d("playAudio", "isSpeakerPhoneOn " + isSpeakerPhoneOn);
        Loger.d("playAudio", "isWiredHeadsetOn " + isWiredHeadsetOn);
        Loger.d("playAudio", "audioVolume " + audioVolume);
        Loger.d("playAudio", "path " + filepath);
        Loger.d("playAudio", "mCurrentPlayItem " + mCurrentPlayItem);
        try {
            if (mPlayer != null && mPlayer.isPlaying()) {
                String currentOriginal = mCurrentPlayOriginal;
                stopPlaying();
                mCurrentPlayOriginal = currentOriginal;
            }
            mCurrentPlayItem = filepath;
            ((ImageView) view).setImageResource(R.drawable.comment_audio_play);
            mCurrentPlayBtn = view;
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(filepath);
            mPlayer.prepare();
            mPlayer.start();
            if (mPlayer.getDuration() > 1000 && seek) {
                mPlayer.seekTo(1000);
            }
            // When the clip finishes, stopPlaying resets the icon and releases the player, so each
            // play creates a new MediaPlayer.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    stopPlaying();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the row icon back and clears both play markers to "". It then stops and releases the
     * player, so any later play has to create a new one. It is safe to call when nothing is
     * playing.
     */
    private void stopPlaying() {
        if (mCurrentPlayBtn != null) {
            ((ImageView) mCurrentPlayBtn).setImageResource(R.drawable.comment_audio_message);
            mCurrentPlayBtn = null;
        }
        mCurrentPlayItem = "";
        mCurrentPlayOriginal = "";
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Builds the comment menu. Delete sends action 8 and report sends action 9 with the selected
     * comment's id. A successful delete reloads the list, and each choice closes the dialog.
     */
    private void initMenuDialog() {
        mMenuDialog = new Dialog(this);
        mMenuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mMenuDialog.setContentView(R.layout.dialog_timeline_menu);
        mDialogSecReport = mMenuDialog.findViewById(R.id.sec_report);
        mDialogSecDelete = mMenuDialog.findViewById(R.id.sec_delete);
        mDialogSecCopy = mMenuDialog.findViewById(R.id.sec_copy);
        mDialogSecDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTempMessage != null && !mTempMessage.equals("")) {
                    TimeLineProcessor.getInstance().processTimeLineActions(TimeLineDetailActivity.this, 8, mTempMessage.commentId, new TimeLineProcessor.OnSendTimeLineListener() {
                        @Override
                        public void onSendTimeLineFinish(int code, String errorStr, int actionId) {
                            if (code == 0 && actionId == 8) {
                                showToast("删除成功", Toast.LENGTH_SHORT);
                                loadTimeLineComments(false);
                            } else if (code == -100 && actionId == 8) {
                                showToast("没有删除权限", Toast.LENGTH_SHORT);
                            } else {
                                showToast("删除失败，请稍后重试", Toast.LENGTH_SHORT);
                            }
                        }
                    });
                }
                mMenuDialog.dismiss();
            }
        });
        mDialogSecReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTempMessage != null && !mTempMessage.equals("")) {
                    TimeLineProcessor.getInstance().processTimeLineActions(TimeLineDetailActivity.this, 9, mTempMessage.commentId, new TimeLineProcessor.OnSendTimeLineListener() {
                        @Override
                        public void onSendTimeLineFinish(int code, String errorStr, int actionId) {
                            if (code == 0 && actionId == 9) {
                                showToast("举报成功", Toast.LENGTH_SHORT);
                            } else {
                                showToast("举报失败，请稍后重试", Toast.LENGTH_SHORT);
                            }
                        }
                    });
                }
                mMenuDialog.dismiss();
            }
        });
        mDialogSecCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                cmb.setText(mTempMessage.content);
                showToast("内容已复制到剪贴板", Toast.LENGTH_SHORT);
                mMenuDialog.dismiss();
            }
        });
    }

    /**
     * Builds the same menu layout for the post itself. Delete sends action 6 and closes the screen
     * on success. Report sends action 7, both with the post id.
     */
    private void initTopicMenuDialog() {
        mTopicMenuDialog = new Dialog(this);
        mTopicMenuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTopicMenuDialog.setContentView(R.layout.dialog_timeline_menu);
        mTopicDialogSecReport = mTopicMenuDialog.findViewById(R.id.sec_report);
        mTopicDialogSecDelete = mTopicMenuDialog.findViewById(R.id.sec_delete);
        mTopicDialogSecCopy = mTopicMenuDialog.findViewById(R.id.sec_copy);
        mTopicDialogSecDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMessage != null && !mMessage.msgId.equals("")) {
                    TimeLineProcessor.getInstance().processTimeLineActions(TimeLineDetailActivity.this, 6, mMessage.msgId, new TimeLineProcessor.OnSendTimeLineListener() {
                        @Override
                        public void onSendTimeLineFinish(int code, String errorStr, int actionId) {
                            if (code == 0 && actionId == 6) {
                                showToast("删除成功", Toast.LENGTH_SHORT);
                                finish();
                            } else if (code == -100 && actionId == 6) {
                                showToast("没有删除权限", Toast.LENGTH_SHORT);
                            } else {
                                showToast("删除失败，请稍后重试", Toast.LENGTH_SHORT);
                            }
                        }
                    });
                }
                mTopicMenuDialog.dismiss();
            }
        });
        mTopicDialogSecReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMessage != null && !mMessage.msgId.equals("")) {
                    TimeLineProcessor.getInstance().processTimeLineActions(TimeLineDetailActivity.this, 7, mMessage.msgId, new TimeLineProcessor.OnSendTimeLineListener() {
                        @Override
                        public void onSendTimeLineFinish(int code, String errorStr, int actionId) {
                            if (code == 0 && actionId == 7) {
                                showToast("举报成功", Toast.LENGTH_SHORT);
                            } else {
                                showToast("举报失败，请稍后重试", Toast.LENGTH_SHORT);
                            }
                        }
                    });
                }
                mTopicMenuDialog.dismiss();
            }
        });
        mTopicDialogSecCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                cmb.setText(mMessage.content);
                showToast("内容已复制到剪贴板", Toast.LENGTH_SHORT);
                mTopicMenuDialog.dismiss();
            }
        });
    }

    /**
     * Pulling down reloads the current tab from the start, and pulling up appends the next page.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase pullToRefreshBase) {
        loadTimeLineComments(false);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase pullToRefreshBase) {
        loadTimeLineComments(true);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Values at or beyond the sensor's maximum range mean nothing is near, so sound goes to
        // the speaker in normal mode. A closer reading switches to call mode with the speaker off,
        // so playback comes from the earpiece.
        float distance = event.values[0];
        if (distance >= mSensor.getMaximumRange()) {
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } else {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
        // After re-routing, a clip that was playing is stopped and restarted from the beginning
        // (seek false) after 1000 ms on the same button and file. onStop cancels this replay if
        // the screen stops first.
        if (mCurrentPlayBtn != null && mCurrentPlayItem != null && !mCurrentPlayItem.equals("")) {
            final View tempBtn = mCurrentPlayBtn;
            final String tempItem = mCurrentPlayItem;
            stopPlaying();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playAudio(tempBtn, tempItem, false);
                }
            }, 1000);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
