/*
 * Shows one timeline post, fetched by its id, with its author, text, images and any quoted post,
 * above a list that switches between the post's comments, forwards and likes. onCreate reads the
 * intent extras and builds the views, and loadTimeLineMessage fetches and parses the post;
 * secondInitView then fills the header and secondInitListener wires the tabs, input bar, like
 * button and menus. loadTimeLineComments pages each list through TimeLineProcessor, 20 items at a
 * time, and keeps one cached list per mode, and CommentAdapter draws whichever list mListMode
 * selects. The bottom bar sends text, voice or a picked image as a comment, or text as a forward,
 * depending on the mode. Voice comments play through one MediaPlayer at a time, and the proximity
 * sensor moves output between speaker and earpiece and restarts the current clip.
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
import com.zaltador.android.tools.system.SystemUtil;
import com.zaltador.android.tools.text.DateUtil;
import com.zaltador.helper.compotent.imagecut.ImageCutter;
import com.zaltador.helper.compotent.imagepager.ImagePagerActivity;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshBase;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zaldalix.xiliuji.MegaApplication;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.data.model.timeline.TimeLineComment;
import com.zaldalix.xiliuji.data.model.timeline.TimeLineMessage;
import com.zaldalix.xiliuji.processor.FileUtil;
import com.zaldalix.xiliuji.processor.URLManager;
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

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own pull-to-refresh listener, where pulling down reloads the list and pulling up
 * appends a page, and as the proximity sensor listener that picks the audio route. Most views and
 * listeners stay inert until the post has loaded, because secondInitView and secondInitListener
 * run only after a successful fetch.
 */
public class AtMeDetailActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2, SensorEventListener {

    /**
     * Intent extra that selects the tab shown first; onCreate defaults it to START_MODE_COMMENT
     * when absent.
     */
    public static final String KEY_START_MODE = "KEY_START_MODE";
    /**
     * The three START_MODE values are stored in mListMode, sent as the list mode to
     * TimeLineProcessor.loadTimeLineComments, and compared against the opCode that comes back to
     * decide which cached list receives the result.
     */
    public static final int START_MODE_COMMENT = 0;
    public static final int START_MODE_FORWARD = 1;
    public static final int START_MODE_LIKE = 2;

    /**
     * Intent extra holding the id passed to URLManager.getTimeLineDetailUrl; onCreate reads it
     * into mMessageId.
     */
    public static final String KEY_MESSAGE_ID = "KEY_MESSAGE_ID";
    /**
     * Boolean intent extra read into mStartWithFocus, defaulting to false.
     */
    public static final String EXTRA_FOCUS = "EXTRA_FOCUS";

    //顶部
    private SubTitleBar mTitleBar;

    //微博顶部显示部分
    private View mHeaderView;
    private ImageView mAvatar;
    private TextView mAuthor;
    private TextView mDate;
    private ImageView mMenu;
    private TextViewFixTouchConsume mContent;

    /**
     * Used when the post has exactly one image; mThumb is used when it has more than one. Both
     * stay hidden when there are none.
     */
    private ImageView mSingle;
    private ThumbGridView mThumb;

    /**
     * The quoted post's text and images, filled only when the response carries a "ref" object with
     * content.
     */
    private TextViewFixTouchConsume mQuota;
    private ImageView mQuotaSingle;
    private ThumbGridView mQuotaThumb;

    /**
     * These three header buttons act as tabs: each click sets mListMode and calls
     * switchListContent. Their labels show a count that is rewritten after every list load.
     */
    private TextView mForwardBtn;
    private TextView mCommentBtn;
    private TextView mLikeBtn;

    //评论等
    private View mListLoadingContent;
    private View mEmptyView;
    private View mListErrorContent;
    private View mReloadBtn;
    private PullToRefreshListView mTimeLineList;

    //底部
    private View mChatInputView;
    private ImageView mModeChangeBtn;
    private EditText mChatSendEdit;
    private ImageView mChatEmojiBtn;
    /**
     * Visible only in audio mode; mModeChangeBtn swaps it with the text field and emoji button.
     */
    private RecordButton mAudioSendBtn;
    /**
     * Does two jobs: it sends the typed text when isSendTextMode is true, and otherwise opens the
     * image picker.
     */
    private ImageView mSendImageBtn;
    private EmojiInputView mEmojiView;
    /**
     * The like toggle that replaces the input bar on the like tab; refreshListViewState shows
     * either this or mChatInputView.
     */
    private View mSendLikeBtn;
    private ImageView mSendLikeImage;
    private TextView mSendLikeText;

    //菜单
    private Dialog mMenuDialog;
    /**
     * Menu for a tapped comment. mDialogSecDelete and mDialogSecCopy are shown or hidden per
     * comment before each show().
     */
    private View mDialogSecReport;
    private View mDialogSecDelete;
    private View mDialogSecCopy;

    /**
     * Menu for the post itself, opened from mMenu in the header. It uses the same layout as
     * mMenuDialog but acts on mMessage instead of mTempMessage.
     */
    private Dialog mTopicMenuDialog;
    private View mTopicDialogSecReport;
    private View mTopicDialogSecDelete;
    private View mTopicDialogSecCopy;

    /**
     * isAudioMode tracks which input widget is showing. isSendTextMode decides whether
     * mSendImageBtn sends text or picks a photo, and is kept in step by the text watcher and by
     * switchListContent.
     */
    private boolean isAudioMode = false, isSendTextMode = false;

    private DisplayImageOptions mOptions;

    //数据
    private String mMessageId;
    /**
     * Set only after a successful parse in loadTimeLineMessage and null before that.
     * onActivityResult checks it, and loadTimeLineComments reads mMessage.msgId without a check,
     * which relies on the list being reachable only after the post has loaded.
     */
    private TimeLineMessage mMessage;
    /**
     * The comment most recently tapped in the list. The comment menu's delete, report and copy
     * actions act on it.
     */
    private TimeLineComment mTempMessage;
    /**
     * One cache per tab. Each stays null until its first load returns a non-empty result, so
     * switchListContent can tell "never loaded" (null) from "loaded". Each is replaced on refresh
     * and appended to on load-more.
     */
    private List<TimeLineComment> mCommentList;
    private List<TimeLineComment> mForwardList;
    private List<TimeLineComment> mLikeList;

    private InputMethodManager imm;
    private boolean mStartWithFocus;
    /**
     * Guard that lets only one list request run at a time. It is set before the request and
     * cleared in its callback, so a call made while a request is pending does nothing.
     */
    private boolean mIsLoading;
    /**
     * Current tab, one of the START_MODE constants. It chooses the adapter's data, which request
     * is sent and what the input bar does.
     */
    private int mListMode;
    private CommentAdapter mAdapter;

    /**
     * Request code matched in onActivityResult for a picked image.
     */
    private final static int REQUEST_CODE_PICK = 0;

    /**
     * Created in onCreate; its pending callbacks are removed in onDestroy. Delayed closes and audio
     * restarts are posted through it.
     */
    private Handler mHandler;

    //语音播放
    private MediaPlayer mPlayer;
    /**
     * mCurrentPlayItem is the path handed to MediaPlayer, either a downloaded file or a local one.
     * mCurrentPlayOriginal is the comment's own audio string, used to spot a second tap on the
     * same clip. stopPlaying resets both to "".
     */
    private String mCurrentPlayItem;
    private String mCurrentPlayOriginal;
    /**
     * Row image that shows the playing icon, reset to the idle icon by stopPlaying.
     */
    private View mCurrentPlayBtn;

    //语音与听筒
    private AudioManager audioManager;
    private SensorManager mSensorManager;
    /**
     * Proximity sensor from getDefaultSensor. It is registered in onResume and unregistered in
     * onPause, so routing changes happen only while the screen is in front.
     */
    private Sensor mSensor;

    /**
     * Base width in pixels of a voice bubble, one third of the screen. getView adds 3 px per unit
     * of audioDesc: on a 1080 px screen this is 360, and an audioDesc of 10 gives 390.
     */
    private int mBaseWidth = SystemUtil.getScreenWidthIntPx() / 3;

    /**
     * Reads the extras before initView and initData, because initData starts the post fetch and
     * loadTimeLineComments depends on mListMode. mHandler must exist before that fetch can post
     * its delayed finish.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_line_detail);
        mMessageId = getIntent().getStringExtra(KEY_MESSAGE_ID);
        mStartWithFocus = getIntent().getBooleanExtra(EXTRA_FOCUS, false);
        mListMode = getIntent().getIntExtra(KEY_START_MODE, START_MODE_COMMENT);
        mHandler = new Handler();
        initView();
        initData();
        initListener();
    }

    /**
     * Each time the screen returns to the front, the route is reset to the loudspeaker in normal
     * mode before the sensor listener is registered again. onSensorChanged may then switch it to
     * the earpiece.
     */
    @Override
    protected void onResume() {
        super.onResume();
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);//注册监听函数
    }

    /**
     * Unregisters first so no sensor event can flip the route after the reset, leaving the device
     * in normal speaker mode for other screens.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
    }

    /**
     * Stops playback and releases the MediaPlayer whenever the screen is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopPlaying();
    }

    /**
     * Drops the delayed finish posted by loadTimeLineMessage and any pending audio restart from
     * onSensorChanged, so neither runs after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Back closes the emoji panel first, then the soft keyboard, and only then the screen. A press
     * that hides the keyboard is consumed.
     */
    @Override
    public void onBackPressed() {
        if (mEmojiView.isEmojiViewShow()) {
            mEmojiView.showOrHideEmojiView();
        } else {

            try {
                // If no view has focus, getCurrentFocus() returns null and this throws; the catch
                // then lets the code fall through to finish().
                boolean success = imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                if (success) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            finish();
        }
    }

    /**
     * Handles the image picked from ImageCutter.pickPhoto. It is ignored if the post never loaded
     * (mMessage is null) or the result carried no intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_PICK && data != null && mMessage != null) {
            Uri uri = data.getData();

            if (uri != null) {
                // Temp file name built from the image temp directory and the current time in
                // milliseconds, e.g. a base of "…/tmp/" and a time of 1700000000000 give
                // "…/tmp/1700000000000.jpg". If saveTempImageForMsg returns false, nothing is sent
                // and no toast is shown.
                String path = FileUtil.getImageTempPath() + System.currentTimeMillis() + ".jpg";

                if (FileUtil.saveTempImageForMsg(path, uri, getContentResolver())) {
                    // Sends the saved file as a comment with type value 2 and length 0. Only
                    // statusCode 0 with opCode 2 counts as success.
                    TimeLineProcessor.getInstance().sendTimeLineComment(this, mMessage.msgId, 2, path, 0, new TimeLineProcessor.OnSendTimeLineListener() {
                        @Override
                        public void onSendTimeLineFinish(int statusCode, String msg, int opCode) {
                            if (statusCode == 0 && opCode == 2) {
                                showToast("发送成功", Toast.LENGTH_SHORT);
                                // On success the comment list reloads from the first page, and the
                                // header count is bumped locally. loadTimeLineComments later
                                // overwrites the label with the list size when its response
                                // returns.
                                loadTimeLineComments(false);

                                mMessage.comment++;
                                mCommentBtn.setText("评论 " + mMessage.comment);
                            } else if (statusCode == -100 && opCode == 2) {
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


    /**
     * Only finds views here and sets no data. The header layout is inflated separately and added
     * as a list header, so it scrolls with the comments.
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

        //信息列表
        mListLoadingContent = findViewById(R.id.list_loading_content);
        mEmptyView = findViewById(R.id.empty);
        mListErrorContent = findViewById(R.id.list_error_content);
        mReloadBtn = findViewById(R.id.reload_btn);
        mTimeLineList = (PullToRefreshListView) findViewById(R.id.time_line_detail);
        mTimeLineList.getRefreshableView().addHeaderView(mHeaderView);
        // Pull-to-refresh stays off until secondInitView switches it to BOTH, so no list request
        // can run before mMessage exists.
        mTimeLineList.setMode(PullToRefreshBase.Mode.DISABLED);

        mModeChangeBtn = (ImageView) findViewById(R.id.mode_change_btn);
        mChatSendEdit = (EditText) findViewById(R.id.chat_send_edit);
        mChatEmojiBtn = (ImageView) findViewById(R.id.chat_emoji_btn);
        mAudioSendBtn = (RecordButton) findViewById(R.id.audio_send_btn);
        mSendImageBtn = (ImageView) findViewById(R.id.send_image_btn);
        mChatInputView = findViewById(R.id.chat_input_view);
        // Hidden until the post loads; secondInitView makes it visible.
        mChatInputView.setVisibility(View.GONE);

        mSendLikeBtn = findViewById(R.id.send_like_btn);
        mSendLikeImage = (ImageView) findViewById(R.id.send_favorite_image);
        mSendLikeText = (TextView) findViewById(R.id.send_send_like_text);
        mEmojiView = (EmojiInputView) findViewById(R.id.mega_lecture_emoji);
    }

    /**
     * The adapter is attached before the fetch starts, and getCount returns 1 even with no data,
     * so the list shows one empty-state row at first. mOptions, audioManager and mSensor must be
     * ready before onResume and before any image display, which follows from onCreate running
     * before onResume.
     */
    private void initData() {

        mEmojiView.bindEditText(mChatSendEdit);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mAdapter = new CommentAdapter();
        mTimeLineList.setAdapter(mAdapter);
        mTimeLineList.setOnRefreshListener(this);

        // Shared display options: a missing or failed image shows default_image, and downloads are
        // cached on disk.
        mOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_image)
                .showImageOnFail(R.drawable.default_image)
                .cacheOnDisk(true)
                .build();

        // setting audio mode
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        //sensor init
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without a proximity sensor.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        if (mStartWithFocus) {
        }

        // Starts the post request. Everything that depends on the post continues in its success
        // callback.
        loadTimeLineMessage();
    }

    /**
     * Only the title bar is wired here; the rest of the listeners need the loaded post and are set
     * in secondInitListener.
     */
    private void initListener() {
        mTitleBar.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AtMeDetailActivity.this.finish();
            }
        });
    }

    /**
     * Fetches the message shown in the header. A network failure, an empty body, a non-zero code,
     * a missing data object or bad JSON shows a toast and closes the screen after 1.5 s.
     */
    public void loadTimeLineMessage() {
        String url = URLManager.getTimeLineDetailUrl(mMessageId);
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        // TextHttpResponseHandler delivers the callbacks below with the body as a string, and they
        // update views directly.
        asyncHttpClient.get(url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                showToast("请求数据失败，请稍后重试", Toast.LENGTH_SHORT);

                // The 1.5 s delay gives the toast time to appear before the screen closes.
                // onDestroy removes the runnable if the screen is destroyed first.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AtMeDetailActivity.this.finish();
                    }
                }, 1500);
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                // An empty or null body skips parsing and falls through to the shared failure path
                // at the bottom.
                if (s != null && !s.equals("")) {

                    try {
                        JSONObject result = new JSONObject(s);
                        int status = result.optInt("code", -1);
                        // A non-zero code is read as a missing data object.
                        JSONObject item = status == 0 ? result.optJSONObject("data") : null;
                        if (item != null) {
                            TimeLineMessage message = new TimeLineMessage();
                            message.msgId = item.optString("id");
                            message.atmeid = item.optString("atmeid");
                            message.author = item.optString("uname");
                            message.authorId = item.optString("uid");
                            message.avatar = item.optString("uavatar");
                            // Read as a long; the header scales it by 1000 before formatting.
                            message.date = item.optLong("occur");
                            message.forward = item.optInt("forwards");
                            message.comment = item.optInt("comments");
                            message.favorite = item.optInt("likes");

                            // Any non-zero "liked" value counts as already liked; a missing field
                            // counts as not liked.
                            if (item.optInt("liked", 0) != 0) {
                                message.hasFavorite = true;
                            }

                            // Text and images are read only from a "content" object, so a post
                            // without one leaves content and images null. secondInitView then
                            // hides both.
                            if (item.optJSONObject("content") != null) {
                                try {
                                    // The text is passed through FileUtil.unescapeHtmlString. If
                                    // that throws, the raw text is stored unchanged.
                                    message.content = FileUtil.unescapeHtmlString(item.optJSONObject("content").optString("text"));
                                } catch (Exception e) {
                                	message.content = item.optJSONObject("content").optString("text");
                                }

                                JSONArray images = item.optJSONObject("content").optJSONArray("images");
                                // images stays null unless the array is non-empty. secondInitView
                                // relies on that, treating null as "no images".
                                if (images != null && images.length() > 0) {
                                    message.images = new ArrayList<String>();
                                    for (int m = 0; m < images.length(); m++) {
                                        message.images.add(images.optString(m));
                                    }
                                }
                            }

                            // pid is read into message.pid. switchListContent checks it, together
                            // with qName, before pre-filling the forward text.
                            message.pid = item.optString("pid");

                            // The "ref" object describes the quoted post. Its id becomes oid,
                            // which the forward action sends instead of the post's own id when it
                            // is set and not "0".
                            if (item.optJSONObject("ref") != null) {
                                message.oid = item.optJSONObject("ref").optString("id");
                                message.qName = item.optJSONObject("ref").optString("uname");
                                message.qAvatar = item.optJSONObject("ref").optString("uavatar");
                                message.qforward = item.optJSONObject("ref").optInt("forwards");
                                message.qcomment = item.optJSONObject("ref").optInt("comments");
                                message.qfavorite = item.optJSONObject("ref").optInt("likes");
                                message.qDate = item.optJSONObject("ref").optInt("occur");

                                if(item.optJSONObject("ref").optInt("liked", 0) != 0){
                                    message.qHasFavorite = true;
                                }

                                if (item.optJSONObject("ref").optJSONObject("content") != null) {
                                    try {
                                        message.quota = FileUtil.unescapeHtmlString(item.optJSONObject("ref").optJSONObject("content").optString("text"));
                                    } catch (Exception e) {
                                        message.quota = item.optJSONObject("ref").optJSONObject("content").optString("text");
                                    }

                                    JSONArray images = item.optJSONObject("ref").optJSONObject("content").optJSONArray("images");
                                    if (images != null && images.length() > 0) {
                                        message.qimages = new ArrayList<String>();
                                        for (int m = 0; m < images.length(); m++) {
                                            message.qimages.add(images.optString(m));
                                        }
                                    }
                                }
                            }


                            // mMessage must be set before secondInitView, whose thumbnail code
                            // reads mMessage.images. After secondInitListener, the return skips
                            // the failure toast below.
                            mMessage = message;
                            secondInitView(message);
                            secondInitListener(message);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Reached on an empty body, a non-zero code, a missing "data" object, or a
                // JSONException.
                showToast("请求数据失败，请稍后重试", Toast.LENGTH_SHORT);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AtMeDetailActivity.this.finish();
                    }
                }, 1500);
            }
        });
    }

    /**
     * Runs once per successful fetch. It shows the input bar, enables pulling in both directions
     * and fills the header. It ends in switchListContent, which starts the first list load for the
     * starting tab.
     */
    public void secondInitView(final TimeLineMessage message) {

        mChatInputView.setVisibility(View.VISIBLE);
        mTimeLineList.setMode(PullToRefreshBase.Mode.BOTH);

        if (!message.hasFavorite) {
            mSendLikeText.setText("赞一下");
            mSendLikeImage.setImageResource(R.drawable.favorite_w_btn);
        } else {
            mSendLikeText.setText("取消赞");
            mSendLikeImage.setImageResource(R.drawable.favorited_w_btn);
        }

        //头像、日期等
        ImageLoader.getInstance().displayImage(message.avatar, mAvatar, mOptions);
        mAuthor.setText(message.author);
        // The stored date is multiplied by 1000, formatted as "yyyy-MM-dd HH:mm:ss", then passed
        // to DateUtil.getStringFromPubTime with the same pattern for display.
        mDate.setText(DateUtil.getStringFromPubTime(DateUtil.getStringDateTime(message.date * 1000, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss"));

        if (message.content != null && !message.content.equals("")) {
            mContent.setVisibility(View.VISIBLE);
            // The text goes through EmojiConversionUtil with size 20 so emoji codes render as
            // images. LocalLinkMovementMethod makes links inside it clickable.
            mContent.setText(EmojiConversionUtil.getInstance(this).getTimeLineViewString(this, message.content, 20));
            mContent.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
        }

        if (message.images != null) {
            if (message.images.size() == 1) {
                mSingle.setVisibility(View.VISIBLE);

                final DisplayMetrics dm = CokeApplication.getApplication().getResources().getDisplayMetrics();
                // The requested image width is the screen width less 30 dp, multiplied by density.
                // For example, with a 1080 px screen, dpToPx(30) returning 90 and density 3: (1080
                // − 90) × 3 = 2970, appended as "?w=2970".
                int width = SystemUtil.getScreenWidthIntPx() - SystemUtil.dpToPx(30);
                int requestWidth = (int) (width * dm.density);
                ImageLoader.getInstance().displayImage(message.images.get(0) + "?w=" + requestWidth, mSingle, mOptions, new ImageLoadingListener() {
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

                // Opens the full-screen pager with a one-element list at index 0, using the URL
                // without the width suffix.
                mSingle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList<String> urls = new ArrayList<String>();
                        urls.add(message.images.get(0));
                        gotoGalleryActivity(0, urls);
                    }
                });
            } else if (message.images.size() > 1) {
                mThumb.setVisibility(View.VISIBLE);
                // The grid gets the full list, and a tapped thumbnail opens the pager at that
                // position.
                mThumb.setImages(mMessage.images, new ThumbGridView.OnThumbClickListener() {
                    @Override
                    public void onThumbClick(ImageView view, ArrayList<String> images, int pos) {
                        gotoGalleryActivity(pos, images);
                    }
                });
            }
        }

        if (message.quota != null && !message.quota.equals("")) {
            mQuota.setVisibility(View.VISIBLE);
            mQuota.setText(EmojiConversionUtil.getInstance(this).getTimeLineViewString(this, message.quota, 20));
            mQuota.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
        }

        if (message.qimages != null) {
            if (message.qimages.size() == 1) {
                mQuotaSingle.setVisibility(View.VISIBLE);

                final DisplayMetrics dm = CokeApplication.getApplication().getResources().getDisplayMetrics();
                int width = SystemUtil.getScreenWidthIntPx() - SystemUtil.dpToPx(30);
                int requestWidth = (int) (width * dm.density);
                ImageLoader.getInstance().displayImage(message.qimages.get(0) + "?w=" + requestWidth, mQuotaSingle, mOptions, new ImageLoadingListener() {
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
                    public void onClick(View v) {
                        ArrayList<String> urls = new ArrayList<String>();
                        urls.add(message.qimages.get(0));
                        gotoGalleryActivity(0, urls);
                    }
                });
            } else if (message.qimages.size() > 1) {
                mQuotaThumb.setVisibility(View.VISIBLE);
                mQuotaThumb.setImages(mMessage.qimages, new ThumbGridView.OnThumbClickListener() {
                    @Override
                    public void onThumbClick(ImageView view, ArrayList<String> images, int pos) {
                        gotoGalleryActivity(pos, images);
                    }
                });
            }
        }

        // Initial counts come from the post fields. Each later list load replaces them with the
        // size of the list it received.
        mForwardBtn.setText("转发 " + message.forward);
        mCommentBtn.setText("评论 " + message.comment);
        mLikeBtn.setText("赞 " + message.favorite);

        switchListContent(message);
    }

    /**
     * Every listener captures the loaded message. The count and like changes below change that
     * same object, which is also mMessage.
     */
    private void secondInitListener(final TimeLineMessage message) {
        // The reload button on the error view requests the current tab again from the first page.
        mReloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTimeLineComments(false);
            }
        });

        mForwardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListMode = START_MODE_FORWARD;
                switchListContent(message);
            }
        });

        mCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListMode = START_MODE_COMMENT;
                switchListContent(message);
            }
        });

        mLikeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListMode = START_MODE_LIKE;
                switchListContent(message);
            }
        });

        // Swaps between the text field with emoji button and the record button. The icon is set
        // from the old mode before the flag flips, so text mode shows the voice icon and audio
        // mode shows the text icon. Entering audio mode also closes the keyboard and the emoji
        // panel.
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

                // The keyboard is hidden before the emoji panel toggles, so the two are not open
                // at once.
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

        // Recording stops any clip that is playing. A finished recording is sent only on the
        // comment tab, and is dropped on other tabs.
        mAudioSendBtn.setOnFinishedRecordListener(new RecordButton.OnRecordStateListener() {
            @Override
            public void onStartedRecord(String path) {
                stopPlaying();
            }

            @Override
            public void onFinishedRecord(String path, int length) {
                // A missing file after recording means the recording failed, so a toast asks the
                // user to grant the record permission or free storage.
                if (!FileUtil.isFileExist(path)) {
                    showToast("录音失败，请在手机设置里开启“西留记”程序的录音权限，或检查手机存储是否已满，修正后重试", Toast.LENGTH_SHORT);
                } else if (mListMode == START_MODE_COMMENT) {
                    // Sends the recording path and its length with type value 3. Unlike the text
                    // and image paths, success here reloads the list but does not bump
                    // message.comment.
                    TimeLineProcessor.getInstance().sendTimeLineComment(AtMeDetailActivity.this, message.msgId, 3, path, length, new TimeLineProcessor.OnSendTimeLineListener() {
                        @Override
                        public void onSendTimeLineFinish(int statusCode, String msg, int opCode) {
                            if (statusCode == 0 && opCode == 2) {
                                showToast("发送成功", Toast.LENGTH_SHORT);
                                loadTimeLineComments(false);
                            } else if (statusCode == -100 && opCode == 2) {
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
                // The typed text is captured before the field is cleared and the keyboard hidden,
                // so the send uses what was typed. An empty string is possible on the forward tab,
                // where blank input still counts as text mode.
                if (isSendTextMode) {
                    String content = mChatSendEdit.getText().toString();
                    hideInputView();
                    mChatSendEdit.setText("");
                    mChatSendEdit.clearFocus();

                    if (mListMode == START_MODE_COMMENT) {
                        TimeLineProcessor.getInstance().sendTimeLineComment(AtMeDetailActivity.this, message.msgId, 1, content, 0, new TimeLineProcessor.OnSendTimeLineListener() {
                            @Override
                            public void onSendTimeLineFinish(int statusCode, String msg, int opCode) {
                                if (statusCode == 0 && opCode == 2) {
                                    showToast("发送成功", Toast.LENGTH_SHORT);
                                    loadTimeLineComments(false);

                                    message.comment++;
                                    mCommentBtn.setText("评论 " + message.comment);
                                } else if (statusCode == -100 && opCode == 2) {
                                    showToast("没有发送权限", Toast.LENGTH_SHORT);
                                } else {
                                    showToast("发送失败，请稍后重试", Toast.LENGTH_SHORT);
                                }
                            }
                        });
                    } else if (mListMode == START_MODE_FORWARD) {

                        // A forward points at the quoted post when this post quotes one: oid is
                        // used unless it is null, "" or "0", and in those cases the post's own
                        // msgId is used.
                        String oid;
                        if (message.oid != null && !message.oid.equals("") && !message.oid.equals("0")) {
                            oid = message.oid;
                        } else {
                            oid = message.msgId;
                        }

                        // Success needs statusCode 0 and opCode 3. The forward count is bumped
                        // locally, and a local ACTION_REFRESH_DATA broadcast goes out app-wide.
                        TimeLineProcessor.getInstance().forwardTimeLine(AtMeDetailActivity.this, message.msgId, oid, content, new TimeLineProcessor.OnSendTimeLineListener() {
                            @Override
                            public void onSendTimeLineFinish(int statusCode, String msg, int opCode) {
                                if (statusCode == 0 && opCode == 3) {
                                    showToast("发送成功", Toast.LENGTH_SHORT);
                                    loadTimeLineComments(false);

                                    message.forward++;
                                    mForwardBtn.setText("转发 " + message.forward);

                                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(MegaApplication.getApplication());
                                    lbm.sendBroadcast(new Intent("ACTION_REFRESH_DATA"));
                                } else if (statusCode == -100 && opCode == 3) {
                                    showToast("没有发送权限", Toast.LENGTH_SHORT);
                                } else {
                                    showToast("发送失败，请稍后重试", Toast.LENGTH_SHORT);
                                }
                            }
                        });
                    }
                } else {
                    // With no text to send, the button opens the photo picker, whose result
                    // arrives in onActivityResult.
                    hideInputView();
                    ImageCutter.pickPhoto(AtMeDetailActivity.this);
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

            // Keeps the send button's icon and isSendTextMode in step with the field. Non-blank
            // text always means send-text. Blank text means pick-image on the comment tab but
            // stays send-text on the forward tab, so a forward can go out with no comment. The
            // like tab changes nothing here.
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

        // On finger-up the keyboard is forced open and the emoji panel hidden. Returning false
        // lets the EditText still handle the touch for focus and cursor.
        mChatSendEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                    mEmojiView.hideEmojiView();
                }
                return false;
            }
        });

        // Updates optimistically: the icon, label and count flip at once and the request follows.
        // The button stays disabled until the callback, so taps cannot overlap.
        mSendLikeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mSendLikeBtn.setEnabled(false);
                mSendLikeBtn.setClickable(false);

                if (message.hasFavorite) {
                    message.hasFavorite = false;

                    mSendLikeText.setText("赞一下");
                    mSendLikeImage.setImageResource(R.drawable.favorite_w_btn);
                    message.favorite--;
                    mLikeBtn.setText("赞 " + message.favorite);

                    //发送请求
                    TimeLineProcessor.getInstance().cancelTimeLineLike(AtMeDetailActivity.this, message.msgId, new TimeLineProcessor.OnSendTimeLineListener() {
                        @Override
                        public void onSendTimeLineFinish(int statusCode, String msg, int opCode) {
                            // A cancel is rolled back only when the reply has opCode 5 and a
                            // non-zero status. Either way the list reloads and the button is
                            // enabled again.
                            if (opCode == 5 && statusCode != 0) {
                                message.hasFavorite = true;

                                mSendLikeText.setText("取消赞");
                                mSendLikeImage.setImageResource(R.drawable.favorited_w_btn);
                                message.favorite++;
                                mLikeBtn.setText("赞 " + message.favorite);
                            }

                            loadTimeLineComments(false);

                            mSendLikeBtn.setEnabled(true);
                            mSendLikeBtn.setClickable(true);
                        }
                    });
                } else {
                    message.hasFavorite = true;

                    mSendLikeText.setText("取消赞");
                    mSendLikeImage.setImageResource(R.drawable.favorited_w_btn);
                    message.favorite++;
                    mLikeBtn.setText("赞 " + message.favorite);

                    TimeLineProcessor.getInstance().sendTimeLineLike(AtMeDetailActivity.this, message.msgId, new TimeLineProcessor.OnSendTimeLineListener() {
                        @Override
                        public void onSendTimeLineFinish(int statusCode, String msg, int opCode) {
                            // A like is rolled back on any non-zero status except -10000, which
                            // leaves the optimistic state in place.
                            if (opCode == 4 && statusCode != 0 && statusCode != -10000) {
                                message.hasFavorite = false;

                                mSendLikeText.setText("赞一下");
                                mSendLikeImage.setImageResource(R.drawable.favorite_w_btn);
                                message.favorite--;
                                mLikeBtn.setText("赞 " + message.favorite);
                            }

                            loadTimeLineComments(false);

                            mSendLikeBtn.setEnabled(true);
                            mSendLikeBtn.setClickable(true);
                        }
                    });
                }
            }
        });

        // Only the comment tab opens the menu. Positions 0 and 1 are skipped, and the item is read
        // through the list's own adapter at the raw position.
        mTimeLineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (mListMode == START_MODE_COMMENT) {
                    if (position > 1 && parent.getAdapter().getItem(position) != null) {
                        String authorId = ((TimeLineComment) parent.getAdapter().getItem(position)).authorId;

                        // The dialog is built on first use and then reused; its rows are shown or
                        // hidden again for each comment.
                        if (mMenuDialog == null) {
                            initMenuDialog();
                        }

                        String myId = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid);

                        mTempMessage = (TimeLineComment) parent.getAdapter().getItem(position);
                        // Delete is offered only when the tapped comment's author id equals the
                        // current user's xlj_uid as a string.
                        if (mTempMessage == null || authorId.equals(myId) || mTempMessage.authorId.equals(myId)) {
                            mDialogSecDelete.setVisibility(View.VISIBLE);
                        } else {
                            mDialogSecDelete.setVisibility(View.GONE);
                        }

                        // Copy is hidden for comments with no text, for example voice-only or
                        // image-only comments.
                        if(mTempMessage.content == null || mTempMessage.content.equals("")){
                            mDialogSecCopy.setVisibility(View.GONE);
                        }else{
                            mDialogSecCopy.setVisibility(View.VISIBLE);
                        }

                        mMenuDialog.show();
                    }
                }
            }
        });

        // The post menu opens only for a logged-in user; otherwise the tap does nothing.
        mMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UserInfo.getCurrentUserInfo().isLogin()) {
                    if (mTopicMenuDialog == null) {
                        initTopicMenuDialog();
                    }

                    String authorId = message.authorId;
                    String myId = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid);
                    if (authorId.equals(myId) || message.authorId.equals(myId)) {
                        mTopicDialogSecDelete.setVisibility(View.VISIBLE);
                    } else {
                        mTopicDialogSecDelete.setVisibility(View.GONE);
                    }

                    if(message.content == null || message.content.equals("")){
                        mTopicDialogSecCopy.setVisibility(View.GONE);
                    }else{
                        mTopicDialogSecCopy.setVisibility(View.VISIBLE);
                    }

                    mTopicMenuDialog.show();
                }
            }
        });
    }

    /**
     * Closes the emoji panel and keyboard together. The keyboard is hidden through whichever view
     * has focus; with none, the exception is caught and only the emoji panel closes.
     */
    private void hideInputView() {
        if (mEmojiView.isEmojiViewShow()) {
            mEmojiView.showOrHideEmojiView();
        }

        if (imm.isActive()) {
            try {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * loadmore false asks from offset 0 and replaces the cached list. loadmore true uses the
     * cached list's size as the offset and appends. With 20 comments cached, a pull-up asks for
     * offset 20, count 20. A call while mIsLoading is set does nothing.
     */
    private void loadTimeLineComments(final boolean loadmore) {

        if (!mIsLoading) {
            // The loading view is shown and the empty and error views hidden before the request.
            // The callback hides the loading view and ends the pull-to-refresh spinner.
            mListLoadingContent.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mListErrorContent.setVisibility(View.GONE);
            mIsLoading = true;

            int last = 0;
            if (loadmore) {
                if (mListMode == START_MODE_COMMENT && mCommentList != null) {
                    last = mCommentList.size();
                } else if (mListMode == START_MODE_FORWARD && mForwardList != null) {
                    last = mForwardList.size();
                } else if (mListMode == START_MODE_LIKE && mLikeList != null) {
                    last = mLikeList.size();
                }
            }

            // The list mode sent with the request comes back as opCode. The result therefore goes
            // to the list for the tab that asked, even if the user has switched tabs since.
            TimeLineProcessor.getInstance().loadTimeLineComments(mMessage.msgId, last, 20, mListMode, new TimeLineProcessor.OnGetCommentListener() {
                @Override
                public void onGetCommentFinish(int statusCode, String msg, int opCode, List<TimeLineComment> result) {

                    mListLoadingContent.setVisibility(View.GONE);
                    mTimeLineList.onRefreshComplete();

                    mIsLoading = false;

                    if (statusCode == 0 && result != null && result.size() > 0) {
                        if (opCode == START_MODE_COMMENT) {
                            // A refresh, or a load-more with no cached list, replaces the list.
                            // Otherwise the page is appended. The tab label then shows the cached
                            // size, not the server's count.
                            if (!loadmore || mCommentList == null) {
                                mCommentList = result;
                            } else {
                                mCommentList.addAll(result);
                            }

                            mCommentBtn.setText("评论 " + mCommentList.size());
                        } else if (opCode == START_MODE_FORWARD) {
                            if (!loadmore || mForwardList == null) {
                                mForwardList = result;
                            } else {
                                mForwardList.addAll(result);
                            }

                            mForwardBtn.setText("转发 " + mForwardList.size());
                        } else if (opCode == START_MODE_LIKE) {
                            if (!loadmore || mLikeList == null) {
                                mLikeList = result;
                            } else {
                                mLikeList.addAll(result);
                            }

                            mLikeBtn.setText("赞 " + mLikeList.size());
                        }
                    } else if (statusCode == 0 && (result == null || result.size() == 0)) {
                        if (opCode == START_MODE_COMMENT) {
                            mCommentBtn.setText("评论 0");
                        } else if (opCode == START_MODE_FORWARD) {
                            mForwardBtn.setText("转发 0");
                        } else if (opCode == START_MODE_LIKE) {
                            mLikeBtn.setText("赞 0");
                        }
                    } else if (statusCode == -2) {
                        if (opCode == START_MODE_COMMENT) {
                            if (!loadmore) {
                                if (mCommentList != null) {
                                    mCommentList.clear();

                                    mCommentBtn.setText("评论 0");
                                }
                            }
                        } else if (opCode == START_MODE_FORWARD) {
                            if (!loadmore) {
                                if (mForwardList != null) {
                                    mForwardList.clear();

                                    mForwardBtn.setText("转发 0");
                                }
                            }
                        } else if (opCode == START_MODE_LIKE) {
                            if (!loadmore) {
                                if (mLikeList != null) {
                                    mLikeList.clear();
                                    mLikeBtn.setText("赞 0");
                                }
                            }

                        }
                    }

                    // Runs for every outcome, including failures, so the adapter redraws from
                    // whatever the lists now hold.
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Applies mListMode to the input bar and tab colours, then shows the cached list or starts
     * loading it. A tab with a cached list redraws and returns. The final call after the branches
     * is reached only when the mode matched no branch or the chosen list was null; the mIsLoading
     * guard keeps a second call during a pending request from doing anything.
     */
    private void switchListContent(TimeLineMessage message) {

        if (mListMode == START_MODE_COMMENT) {
            // Switching to comments clears any forward text left in the field. The text watcher
            // then sets the image-pick state for the comment tab.
            mChatSendEdit.setText("");
            refreshListViewState();

            if (mCommentList != null) {
                mAdapter.notifyDataSetChanged();
                return;
            } else {
                loadTimeLineComments(false);
            }

        } else if (mListMode == START_MODE_FORWARD) {
            // Forwarding takes text only, so audio mode is turned off, the same way the mode
            // button does.
            if (isAudioMode) {
                mChatSendEdit.setVisibility(View.VISIBLE);
                mChatEmojiBtn.setVisibility(View.VISIBLE);
                mAudioSendBtn.setVisibility(View.GONE);
                mModeChangeBtn.setImageResource(R.drawable.mode_change_btn_voice);
                isAudioMode = !isAudioMode;
            }
            isSendTextMode = true;

            // When the post has a pid and the quoted author's name is known, the field is
            // pre-filled as "//@author: content", e.g. "//@alice: hello". The cursor goes to the
            // start so new text is typed before the quote.
            if (mMessage.pid != null && !mMessage.pid.equals("") && mMessage.qName != null && !mMessage.qName.equals("")) {
                StringBuilder text = new StringBuilder("//@").append(mMessage.author);
                text.append(": ").append(mMessage.content);
                mChatSendEdit.setText(text.toString());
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

            // Redraws the like button from message.hasFavorite, which the like toggle may have
            // changed while another tab was showing.
            if (!message.hasFavorite) {
                message.hasFavorite = false;
                mSendLikeText.setText("赞一下");
                mSendLikeImage.setImageResource(R.drawable.favorite_w_btn);
            } else {
                message.hasFavorite = true;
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

        loadTimeLineComments(false);
    }

    /**
     * Sets the tab colours (#ff9860 for the selected tab, #9a9999 for the others) and which input
     * widgets show. It reads only mListMode, so it must be called after mListMode changes.
     */
    private void refreshListViewState() {
        if (mListMode == START_MODE_FORWARD) {
            //setTextColor
            mForwardBtn.setTextColor(Color.parseColor("#ff9860"));
            mCommentBtn.setTextColor(Color.parseColor("#9a9999"));
            mLikeBtn.setTextColor(Color.parseColor("#9a9999"));

            //setListMode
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

            // The comment tab restores the voice/text switch and resets the send button to the
            // image icon. isSendTextMode is left for the text watcher to set.
            mModeChangeBtn.setVisibility(View.VISIBLE);
            mChatInputView.setVisibility(View.VISIBLE);
            mSendImageBtn.setImageResource(R.drawable.input_image_btn);
            mSendLikeBtn.setVisibility(View.GONE);
        } else if (mListMode == START_MODE_LIKE) {
            mForwardBtn.setTextColor(Color.parseColor("#9a9999"));
            mCommentBtn.setTextColor(Color.parseColor("#9a9999"));
            mLikeBtn.setTextColor(Color.parseColor("#ff9860"));

            // The like tab replaces the whole input bar with the like toggle.
            mChatInputView.setVisibility(View.GONE);
            mSendLikeBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes the URL list and start index under the extra keys "image_index" and "image_urls".
     */
    private void gotoGalleryActivity(int position, ArrayList<String> urls) {
        Intent intent = new Intent(this, ImagePagerActivity.class);
        intent.putExtra("image_index", position);
        intent.putExtra("image_urls", urls);
        startActivity(intent);
    }

    /**
     * Plays one clip at a time. Any clip that is playing is stopped first, and its row icon reset.
     * prepare() runs on the calling thread, so a local path is expected here; remote clips arrive
     * as downloaded paths from AudioLoader. With play true and a clip longer than 1000 ms,
     * playback starts at the 1 s mark. With play false it starts from the beginning.
     */
    private void playAudio(final View v, final String audio, final boolean play) {
        // 播放录音
        try {
            if (mPlayer != null && mPlayer.isPlaying()) {
                stopPlaying();
            }
            // mCurrentPlayItem and mCurrentPlayBtn are set before the player is built, so a
            // failure below can still reset the icon through stopPlaying.
            mCurrentPlayItem = audio;

            ((ImageView) v).setImageResource(R.drawable.comment_audio_play);

            mCurrentPlayBtn = v;

            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(audio);
            mPlayer.prepare();
            mPlayer.start();
            if (mPlayer.getDuration() > 1000 && play) {
                mPlayer.seekTo(1000);
            }

            // When the clip ends, stopPlaying resets the row icon and releases the player.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlaying();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
            stopPlaying();
        }
    }

    /**
     * Can be called repeatedly: each step checks for null, and the path fields are always reset to
     * "". onCompletion, onStop, recording start and the sensor handler all call it.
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
     * Builds the comment menu once. Its three actions read mTempMessage at click time, so they act
     * on the comment tapped last.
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
                    // Action value 8 with the comment's commentId deletes it. A success toast is
                    // shown only for statusCode 0 with opCode 8, and the list then reloads from
                    // the first page.
                    TimeLineProcessor.getInstance().processTimeLineActions(AtMeDetailActivity.this, 8, mTempMessage.commentId, new TimeLineProcessor.OnSendTimeLineListener() {
                        @Override
                        public void onSendTimeLineFinish(int statusCode, String msg, int opCode) {
                            if (statusCode == 0 && opCode == 8) {
                                showToast("删除成功", Toast.LENGTH_SHORT);
                                loadTimeLineComments(false);
                            } else if (statusCode == -100 && opCode == 8) {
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
                    // Action value 9 reports the comment. No list reload follows.
                    TimeLineProcessor.getInstance().processTimeLineActions(AtMeDetailActivity.this, 9, mTempMessage.commentId, new TimeLineProcessor.OnSendTimeLineListener() {
                        @Override
                        public void onSendTimeLineFinish(int statusCode, String msg, int opCode) {
                            if (statusCode == 0 && opCode == 9) {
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

                ClipboardManager cmb = (ClipboardManager) AtMeDetailActivity.this.getSystemService(CLIPBOARD_SERVICE);
                // Copies the comment's text. The copy row is hidden for comments with empty text,
                // so this runs only when there is content.
                cmb.setText(mTempMessage.content);
                showToast("内容已复制到剪贴板", Toast.LENGTH_SHORT);

                mMenuDialog.dismiss();
            }
        });
    }

    /**
     * Builds the post menu once. It uses the same layout as the comment menu, and its actions
     * target mMessage.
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
                    // Action value 6 with the post's msgId deletes the post. On success the screen
                    // closes, because there is nothing left to show.
                    TimeLineProcessor.getInstance().processTimeLineActions(AtMeDetailActivity.this, 6, mMessage.msgId, new TimeLineProcessor.OnSendTimeLineListener() {
                        @Override
                        public void onSendTimeLineFinish(int statusCode, String msg, int opCode) {
                            if (statusCode == 0 && opCode == 6) {
                                showToast("删除成功", Toast.LENGTH_SHORT);
                                AtMeDetailActivity.this.finish();
                            } else if (statusCode == -100 && opCode == 6) {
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
                    // Action value 7 reports the post.
                    TimeLineProcessor.getInstance().processTimeLineActions(AtMeDetailActivity.this, 7, mMessage.msgId, new TimeLineProcessor.OnSendTimeLineListener() {
                        @Override
                        public void onSendTimeLineFinish(int statusCode, String msg, int opCode) {
                            if (statusCode == 0 && opCode == 7) {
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

                ClipboardManager cmb = (ClipboardManager) AtMeDetailActivity.this.getSystemService(CLIPBOARD_SERVICE);
                cmb.setText(mMessage.content);
                showToast("内容已复制到剪贴板", Toast.LENGTH_SHORT);

                mTopicMenuDialog.dismiss();
            }
        });
    }

    /**
     * Pull-down refreshes the current tab from the first page.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase pullToRefreshBase) {
        loadTimeLineComments(false);
    }

    /**
     * Pull-up loads the next page of the current tab.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase pullToRefreshBase) {
        loadTimeLineComments(true);
    }

    /**
     * A reading at or beyond the sensor's maximum range means nothing is near the phone, so sound
     * goes to the loudspeaker. A nearer reading switches to earpiece routing in MODE_IN_CALL.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float distance = sensorEvent.values[0];

        if (distance >= mSensor.getMaximumRange()) {
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_NORMAL);//扬声器播放
        } else {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }

        //正在播放任务时，立即停止播放、重启
        if (mCurrentPlayBtn != null && mCurrentPlayItem != null && !mCurrentPlayItem.equals("")) {

            // The view and path are copied before stopPlaying clears the fields. The restart then
            // plays the same clip, from the start, on the new route.
            final View tempBtn = mCurrentPlayBtn;
            final String tempItem = mCurrentPlayItem;
            stopPlaying();

            // The clip restarts from the beginning (play is false) one second after the route
            // change. mHandler is created in onCreate.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playAudio(tempBtn, tempItem, false);
                }
            }, 1000);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Draws the list for the current tab from one of the three cached lists. When the selected
     * list is null or empty, it reports one row, and getView turns that row into the empty-state
     * text.
     */
    private class CommentAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            // Starts at 1 so an empty tab still has a row for its empty-state text. Otherwise the
            // count is the size of the list for the current tab.
            int count = 1;
            if (mListMode == START_MODE_COMMENT && mCommentList != null && mCommentList.size() > 0) {
                count = mCommentList.size();
            } else if (mListMode == START_MODE_FORWARD && mForwardList != null && mForwardList.size() > 0) {
                count = mForwardList.size();
            } else if (mListMode == START_MODE_LIKE && mLikeList != null && mLikeList.size() > 0) {
                count = mLikeList.size();
            }
            return count;
        }

        @Override
        public TimeLineComment getItem(int i) {

            // Returns the item only when the current tab's list exists and i is in range;
            // otherwise null, for example for the single row of an empty tab.
            return mListMode == START_MODE_COMMENT && mCommentList != null && mCommentList.size() > 0 && mCommentList.size() > i ? mCommentList.get(i) :
                    mListMode == START_MODE_FORWARD && mForwardList != null && mForwardList.size() > 0 && mForwardList.size() > i ? mForwardList.get(i) :
                            mListMode == START_MODE_LIKE && mLikeList != null && mLikeList.size() > 0 && mLikeList.size() > i ?
                                    mLikeList.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Rows are recycled: a new row is inflated and its views cached in a ViewHolder tag,
            // and a reused row reads its holder back. Each row field is then set or hidden every
            // time, so nothing is carried over from an earlier row.
            ViewHolder viewHolder;
            if (view == null) {
                viewHolder = new ViewHolder();

                view = LayoutInflater.from(AtMeDetailActivity.this).inflate(R.layout.view_time_line_comment_item, null);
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

            // Empty state for the current tab: every content view is hidden and the tab's own "no
            // items" text shown.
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
                // The placeholder is set before loading, so a recycled row never shows the
                // previous row's avatar while the new one loads.
                viewHolder.avatar.setImageResource(R.drawable.default_school_icon);
                if (msg.avatar != null && !msg.avatar.equals("") && viewHolder.avatar != null) {
                    DisplayMetrics displayMetrics = SystemUtil.getDeviceDisplayMetrics(AtMeDetailActivity.this);
                    // Avatars are requested 40 dp wide in pixels, e.g. density 3 gives "?w=120".
                    int width = (int) (40 * displayMetrics.density);
                    ImageLoader.getInstance().displayImage(msg.avatar + "?w=" + width, viewHolder.avatar, mOptions);
                }

                viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping an avatar opens that user's detail screen through
                        // TUserDetailActivity.toDetail with the comment's authorId.
                        TUserDetailActivity.toDetail(AtMeDetailActivity.this, msg.authorId);
                    }
                });

                viewHolder.author.setVisibility(View.VISIBLE);
                viewHolder.author.setText(msg.author);

                viewHolder.date.setVisibility(View.VISIBLE);
                viewHolder.date.setText(DateUtil.getStringFromPubTime(DateUtil.getStringDateTime(msg.date * 1000L, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss"));

                if (msg.content != null && !msg.content.equals("")) {
                    viewHolder.content.setVisibility(View.VISIBLE);
                    viewHolder.content.setText(EmojiConversionUtil.getInstance(AtMeDetailActivity.this).getTimeLineViewString(AtMeDetailActivity.this, msg.content, 20));
                    viewHolder.content.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
                } else {
                    viewHolder.content.setVisibility(View.GONE);
                }

                //语音消息
                if (msg.audio != null && !msg.audio.equals("")) {
                    viewHolder.audio.setVisibility(View.VISIBLE);
                    final ViewHolder holder = viewHolder;
                    // The click handler captures this row's holder and message, which are fixed
                    // for this binding.
                    viewHolder.audio.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // A tap on the clip that is already playing stops it. A tap on another
                            // clip stops the current one and plays the new one. Same clip means
                            // msg.audio equals mCurrentPlayOriginal, ignoring case.
                            boolean isSame = false;
                            if (mCurrentPlayItem != null && !mCurrentPlayItem.equals("")) {
                                if (mCurrentPlayOriginal != null && !mCurrentPlayOriginal.equals("")
                                        && msg.audio.equalsIgnoreCase(mCurrentPlayOriginal)) {
                                    isSame = true;
                                }
                                stopPlaying();
                                if (isSame) {
                                    return;
                                }
                            }

                            // Recorded before loading so a second tap during a download counts as
                            // the same clip.
                            mCurrentPlayOriginal = msg.audio;
                            // http and https sources are fetched through AudioLoader and played
                            // from the returned local path. Any other value is treated as a file
                            // path and plays only if the file exists.
                            if (msg.audio.startsWith("http://") || msg.audio.startsWith("https://")) {
                                AudioLoader.getInstance().loadAudio(msg.audio, holder.audio, new AudioLoader.AudioLoaderListener() {
                                    @Override
                                    public void onAudioLoaderFinished(int statusCode, String path, View view) {
                                        if (statusCode != 0) {
                                            showToast("下载音频消息失败，请稍后重试", Toast.LENGTH_SHORT);
                                            // On a failed download the row is re-enabled and made
                                            // clickable, and a toast asks the user to retry.
                                            view.setEnabled(true);
                                            view.setClickable(true);
                                        } else {
                                            playAudio(holder.audio, path, true);
                                            // Set again after playAudio, because playAudio may
                                            // call stopPlaying, which resets mCurrentPlayOriginal
                                            // to "".
                                            mCurrentPlayOriginal = msg.audio;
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

                // A positive audioDesc is shown with a trailing apostrophe and widens the voice
                // bubble by 3 px per unit on top of mBaseWidth. The parent is asked to lay out
                // again so the new width takes effect.
                if (msg.audioDesc > 0) {
                    viewHolder.audioDesc.setVisibility(View.VISIBLE);
                    viewHolder.audioDesc.setText(msg.audioDesc + "'");
                    viewHolder.audio.getLayoutParams().width = mBaseWidth + msg.audioDesc * 3;
                    viewHolder.audio.getParent().requestLayout();
                } else {
                    viewHolder.audioDesc.setVisibility(View.GONE);
                }

                // Only a comment with exactly one image gets a thumbnail, requested at 100 dp
                // (e.g. "?w=300" at density 3). Any other number of images hides it.
                if (msg.images != null && msg.images.size() == 1) {
                    final String url = msg.images.get(0);
                    if (url != null && !url.equals("")) {
                        viewHolder.single.setVisibility(View.VISIBLE);
                        viewHolder.single.setImageResource(R.drawable.default_school_icon);

                        DisplayMetrics displayMetrics = SystemUtil.getDeviceDisplayMetrics(AtMeDetailActivity.this);
                        int width = (int) (100 * displayMetrics.density);
                        ImageLoader.getInstance().displayImage(url + "?w=" + width, viewHolder.single, mOptions);

                        viewHolder.single.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ArrayList<String> urls = new ArrayList<String>();
                                urls.add(url);
                                gotoGalleryActivity(0, urls);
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

    /**
     * Caches one row's child views, set once when the row is inflated and reused on every later
     * bind of that row.
     */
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
}
