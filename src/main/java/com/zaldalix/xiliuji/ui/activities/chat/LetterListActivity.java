/*
 * Shows one private conversation with a single counterpart and lets the user send text with emoji,
 * recorded audio and picked images to them. The counterpart's id, name and avatar come from intent
 * extras, mLetters holds the loaded messages oldest first, and LetterListAdapter draws each one as
 * a left bubble for received messages or a right bubble for the user's own. Three loaders share
 * the isLoading flag: a full first page, older pages on pull-down, and newer messages after each
 * send or after a broadcast for this counterpart. A new message is added to the list at once with
 * status 2, and the LetterProcessor callback then sets its final status and server id on the same
 * object. Audio plays through one MediaPlayer at a time, and the proximity sensor switches the
 * output between speaker and earpiece.
 */
package com.zaldalix.xiliuji.ui.activities.chat;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.Gravity;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltador.android.core.BaseActivity;
import com.zaltador.android.tools.system.ImageUtil;
import com.zaltador.android.tools.system.SystemUtil;
import com.zaltador.android.tools.text.DateUtil;
import com.zaltador.helper.compotent.imagecut.ImageCutter;
import com.zaltador.helper.compotent.imagepager.ImagePagerActivity;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshBase;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.data.model.chat.ChatMessage;
import com.zaldalix.xiliuji.processor.FileUtil;
import com.zaldalix.xiliuji.processor.chat.EmojiConversionUtil;
import com.zaldalix.xiliuji.processor.chat.LetterProcessor;
import com.zaldalix.xiliuji.processor.chat.LetterSessionProcessor;
import com.zaldalix.xiliuji.ui.activities.timeline.TUserDetailActivity;
import com.zaldalix.xiliuji.widget.EmojiInputView;
import com.zaldalix.xiliuji.widget.RecordButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens for pull-to-refresh gestures, which page back through older messages, and for proximity
 * sensor events, which reroute audio that is playing.
 */
public class LetterListActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2, SensorEventListener {
    // UI
    private SubTitleBar        mTitleBar;
    /**
     * Only pulling from the top is enabled, and that gesture loads older messages.
     */
    private PullToRefreshListView mLetterList;
    /**
     * Spinner shown only by loadLetterData; the two paging loaders never show it.
     */
    private View               mListLoadingContent;
    private View               mEmptyView;
    /**
     * Error page, shown only when the first-page load fails while no messages are loaded;
     * mReloadBtn on it retries that load.
     */
    private View               mListErrorContent;
    private View               mReloadBtn;
    /**
     * Switches between the text box with emoji button and the record button; its image is swapped
     * on every tap.
     */
    private ImageView          mModeChangeBtn;
    private EditText           mChatSendEdit;
    private ImageView          mChatEmojiBtn;
    /**
     * Doubles as the send button: it sends the typed text when the box holds non-blank text and
     * opens the photo picker otherwise.
     */
    private ImageView          mSendImageBtn;
    /**
     * Reports when recording starts and, when it ends, the file path and the length in whole
     * seconds.
     */
    private RecordButton       mAudioSendBtn;

    /**
     * Registered in initData and unregistered in onDestroy, so it only runs while this screen
     * exists.
     */
    private InnerMessageReceiver mReceiver;

    /**
     * Emoji panel bound to mChatSendEdit; it and the soft keyboard are kept from showing together.
     */
    private EmojiInputView mEmojiView;

    // Data

    private DisplayImageOptions mOptions;
    /**
     * Used as the recipient of every send, the key of every message query, and the filter that
     * incoming broadcasts must match.
     */
    private String             mTargetId;
    /**
     * Shown in the title bar and passed to every session update together with mTargetAvatar.
     */
    private String             mTargetName;
    /**
     * Drawn on received bubbles; the user's own avatar comes from UserInfo instead.
     */
    private String             mTargetAvatar;

    /**
     * Created in onCreate and cleared in onDestroy.
     */
    private Handler     mHandler;

    /**
     * Kept oldest first: older pages are inserted at index 0 and newer messages appended, so the
     * first element anchors paging back and the last element anchors fetching new messages.
     */
    private List<ChatMessage>  mLetters;
    /**
     * Shared by all three loaders so at most one message request runs at a time; a loader called
     * while it is set only ends the pull indicator and returns, and its request is dropped rather
     * than queued.
     */
    private boolean            isLoading               = false;
    /**
     * True while the record button replaces the text box; the mode button flips it only after
     * updating the views.
     */
    private boolean            isAudioMode             = false;
    /**
     * Maintained by the text watcher; decides whether mSendImageBtn sends text or opens the
     * picker.
     */
    private boolean            isSendTextMode          = false;
    /**
     * Intent extra keys a caller sets when starting this screen; initData reads each of them once.
     */
    public static final String INIT_PARAMETER_TARGET_ID     = "INIT_PARAMETER_TARGET_ID";
    public static final String INIT_PARAMETER_TARGET_NAME   = "INIT_PARAMETER_TARGET_NAME";
    public static final String INIT_PARAMETER_TARGET_AVATAR = "INIT_PARAMETER_TARGET_AVATAR";

    /**
     * Request code the picked photo is matched against in onActivityResult.
     */
    private static final int REQUEST_CODE_PICK      = 0;
    /**
     * Player for the clip now playing, null when nothing plays; created in playAudio and released
     * in stopPlaying.
     */
    private MediaPlayer       mPlayer;
    /**
     * Message whose clip is playing; its isPlaying flag makes getView run the playback animation
     * on that row.
     */
    private ChatMessage       mCurrentPlayMessage;
    // menu
    private Dialog             mMenuDialog;
    /**
     * Menu rows: copy shows for non-empty content, delete only for the user's own messages, report
     * only for the counterpart's.
     */
    private View               mDialogSecCopy;
    private View               mDialogSecDelete;
    private View               mDialogSecReport;
    /**
     * Message last long-pressed; the menu handlers act on whatever it holds when a row is clicked.
     */
    private ChatMessage        mTempMessage;

    // system

    private InputMethodManager imm;
    /**
     * Base width in pixels of an audio bubble, one third of the screen width; getView adds three
     * pixels per second of audio on top.
     */
    private int mBaseWidth;
    private AudioManager audioManager; //音频管理器，操纵音频作用
    private SensorManager mSensorManager;  //传感器管理器，操控传感器来感应
    private Sensor mSensor;   //距离传感器

    /**
     * Computed once per instance; for example a 1080 pixel wide screen gives a base width of 360.
     */
    public LetterListActivity() {
        mBaseWidth = SystemUtil.getScreenWidthIntPx() / 3;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The steps below must run in this order: initView finds the views initData configures,
        // and initData creates the adapter, input manager and audio objects that the listeners and
        // hideInputView use.
        setContentView(R.layout.activity_letter_list);

        mHandler = new Handler();
        initView();
        initData();
        initListener();
        this.hideInputView();
    }


    @Override
    protected void onResume() {
        // Restores speaker output every time the screen returns, and listens to the proximity
        // sensor only while it is in front.
        super.onResume();
        //音频管理器设置为正常模式
        audioManager.setMode(AudioManager.MODE_NORMAL);
        //设置为扬声器播放
        audioManager.setSpeakerphoneOn(true);
        //注册
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL); //注册
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the sensor is not read while the screen is
        // in the background, and leaves audio on the speaker.
        mSensorManager.unregisterListener(this);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
    }


    @Override
    protected void onDestroy() {
        // Removing pending callbacks drops a delayed replay posted by onSensorChanged, so it
        // cannot start a player after this point; stopPlaying then releases any player still
        // running.
        super.onDestroy();
        unregisterReceiver(mReceiver);
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        stopPlaying(mCurrentPlayMessage);
    }

    @Override
    public void onBackPressed() {
        // A back press first closes the emoji panel, then tries to close the keyboard, and only
        // when neither was open leaves the screen.
        if (mEmojiView.isEmojiViewShow()) {
            mEmojiView.showOrHideEmojiView();
        } else {
            try {
                // A true result ends the back press so only the keyboard closes; with no focused
                // view getCurrentFocus returns null, the call throws, and the catch falls through
                // to finish.
                boolean result = imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                if (result) return;

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the data intent is checked, not the result code; a null data intent does nothing.
        if (requestCode == REQUEST_CODE_PICK) {
            if (data != null) {
                Uri photoUri = data.getData();
                if (photoUri != null) {
                    // The file name is the current time in milliseconds, so each pick gets a new
                    // temporary file in the image temp folder.
                    String tempPath = FileUtil.getImageTempPath() + System.currentTimeMillis() +".jpg";
                    // The picked image is copied first so the message content is a local path
                    // getView can decode while the send is pending; if the copy fails nothing is
                    // added or shown.
                    if (FileUtil.saveTempImageForMsg(tempPath, photoUri, getContentResolver())) {
                        final ChatMessage newMessage = new ChatMessage();
                        String myId = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid);
                        newMessage.from = myId;
                        newMessage.to = this.mTargetId;
                        newMessage.content = tempPath;
                        // Content type 2 marks an image message, and status 2 is the pending state
                        // in which getView hides the row's menu button.
                        newMessage.contentType = 2;
                        // Dates are stored in whole seconds; getView multiplies by 1000 before
                        // formatting.
                        newMessage.date = System.currentTimeMillis() / 1000;
                        newMessage.status = 2;

                        // Added and drawn before the send starts so the user sees the message
                        // immediately.
                        this.mLetters.add(newMessage);
                        this.mAdapter.notifyDataSetChanged();

                        // The callback's letter is the message sent here, so status and id changes
                        // below update the row already in the list.
                        LetterProcessor.getInstance(this).sendChatMessage(newMessage, new LetterProcessor.OnSendLetterListener() {

                            @Override
                            public void onSendLetterFinished(int code, final String message, final String msgId, long date, ChatMessage letter) {
                                // Code 0 sets status 1, which lets audio rows play, and records
                                // the message in the session list. Code -2 sets status 3, which
                                // shows the resend button, and toasts the server's text when it is
                                // not empty. Any other negative code returns to status 2, and a
                                // positive nonzero code leaves the status untouched.
                                if (code == 0) {// 发送成功
                                    letter.status = 1;

                                    LetterSessionProcessor.getInstance(LetterListActivity.this).updateSession(letter.to, mTargetAvatar, mTargetName, letter, false);
                                } else if (code == -2) {
                                    letter.status = 3;
                                    String msg = "消息发送失败，请稍后重试。";
                                    if (message != null && !message.equals("")) {
                                        msg = message;
                                    }
                                    showToast(msg, Toast.LENGTH_SHORT);
                                } else if (code < 0) {
                                    letter.status = 2;
                                    showToast("消息发送失败，请稍后重试。", Toast.LENGTH_SHORT);
                                }
                                // The id is stored in every branch because loadNewLetterData uses
                                // the last message's id as its anchor.
                                letter.id = msgId;
                                mAdapter.notifyDataSetChanged();
                                // Fetches anything newer than the last message, such as replies
                                // that came in meanwhile; skipped when another load is running.
                                loadNewLetterData();
                            }

                        });

                    }
                }
                else {
                    // Reached when the returned intent carries no image URI.
                    showToast("所选图片不存在，请重试", Toast.LENGTH_SHORT);
                }
            }
        }
    }

    private void initView() {
        mTitleBar = (SubTitleBar)findViewById(R.id.letter_list_title);
        // Placeholder title; initData replaces it with the counterpart's name.
        this.mTitleBar.setTitleText("我的私信", "#484848", 18);
        this.mTitleBar.showLeftButton();
        this.mTitleBar.setLeftButtonImage(R.drawable.cancel_btn);


        mLetterList = (PullToRefreshListView)findViewById(R.id.user_letters_list);
        // Pull-down is the only gesture, and it calls onPullDownToRefresh to page back through
        // older messages.
        mLetterList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Normal transcript mode scrolls to items appended while the list already shows its last
        // row, so new messages stay in view.
        mLetterList.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        mListLoadingContent = findViewById(R.id.list_loading_content);
        mEmptyView = findViewById(R.id.empty);
        mListErrorContent = (View)findViewById(R.id.list_error_content);
        mReloadBtn = (View)findViewById(R.id.reload_btn);
        // The list shows mEmptyView whenever the adapter reports no items.
        mLetterList.setEmptyView(mEmptyView);

        mModeChangeBtn = (ImageView)findViewById(R.id.mode_change_btn);
        mChatSendEdit = (EditText)findViewById(R.id.chat_send_edit);
        mChatEmojiBtn = (ImageView)findViewById(R.id.chat_emoji_btn);
        mAudioSendBtn = (RecordButton)findViewById(R.id.audio_send_btn);
        mSendImageBtn = (ImageView)findViewById(R.id.send_image_btn);

        // Starts without focus on the text box.
        mChatSendEdit.clearFocus();

        mEmojiView = (EmojiInputView)findViewById(R.id.letter_list_emoji);

    }

    private void initData() {
        this.mTargetId = getIntent().getStringExtra(INIT_PARAMETER_TARGET_ID);
        this.mTargetName = getIntent().getStringExtra(INIT_PARAMETER_TARGET_NAME);
        this.mTargetAvatar = getIntent().getStringExtra(INIT_PARAMETER_TARGET_AVATAR);

        // The adapter is attached before mLetters exists; getCount and getItem treat a null list
        // as empty.
        this.mAdapter = new LetterListAdapter();
        this.mLetterList.setAdapter(mAdapter);
        this.mLetterList.setOnRefreshListener(this);
        this.mTitleBar.setTitleText(mTargetName, "#484848", 18);

        // Avatar loading options: the default avatar for an empty URL or a failed load, with
        // images cached on disk.
        mOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_avatar)
                .showImageOnFail(R.drawable.default_avatar)
                .cacheOnDisk(true)
                .build();

        // Keeps an existing list; on the first onCreate the field is always null, so a new list is
        // created.
        if (this.mLetters == null) {
            this.mLetters = new ArrayList<ChatMessage>();
        }
        // Emoji picked in the panel are inserted into the text box.
        this.mEmojiView.bindEditText(mChatSendEdit);

        mReceiver = new InnerMessageReceiver();
        IntentFilter filter = new IntentFilter();
        // The action must match the one checked in onReceive; priority 300 places this receiver
        // ahead of lower-priority receivers of an ordered broadcast, which onReceive can then
        // abort.
        filter.addAction("com.xiliuji.RECEIVE_LETTER_ACTION");
        filter.setPriority(300);
        registerReceiver(mReceiver, filter);
        this.imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Cleared so the first load below is not skipped by the loading guard.
        this.isLoading = false;
        this.loadLetterData();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE); //音频
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE); //传感器管理器
        //获取传感器
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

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
                // Retries the first-page load from the error page.
                LetterListActivity.this.loadLetterData();
            }
        });

        mLetterList.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read through the adapter of the view that reported the position, so
                // the position and the item match.
                ChatMessage msg = (ChatMessage)parent.getAdapter().getItem(position);
                String fromId = msg.from;
                // The dialog is built on the first long press and then reused for all later ones.
                if(mMenuDialog == null) {
                    initMenuDialog();
                }
                String myId = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid);
                mTempMessage = (ChatMessage)parent.getAdapter().getItem(position);
                // Ownership is decided by comparing the sender id with the current user's id as a
                // string: others' messages can be reported, own messages deleted.
                if(!fromId.equals(myId)) {
                    mDialogSecDelete.setVisibility(View.GONE);
                    mDialogSecReport.setVisibility(View.VISIBLE);
                }
                else {
                    mDialogSecDelete.setVisibility(View.VISIBLE);
                    mDialogSecReport.setVisibility(View.GONE);
                }

                // Copy is hidden only for null or empty content; image and audio messages hold a
                // path or URL, so copy stays visible for them.
                if(mTempMessage.content != null && !mTempMessage.content.equals("")) {
                    mDialogSecCopy.setVisibility(View.VISIBLE);
                }
                else {
                    mDialogSecCopy.setVisibility(View.GONE);
                }
                mMenuDialog.show();
                return true;
            }
        });


        mModeChangeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both checks read the old isAudioMode value because it is flipped last. Example:
                // starting in text mode (false), the record button appears, the text-mode image is
                // set, and the mode becomes true.
                if (isAudioMode) {
                    mChatSendEdit.setVisibility(View.VISIBLE);
                    mChatEmojiBtn.setVisibility(View.VISIBLE);
                    mAudioSendBtn.setVisibility(View.GONE);
                }
                else {
                    mChatSendEdit.setVisibility(View.GONE);
                    mChatEmojiBtn.setVisibility(View.GONE);
                    mAudioSendBtn.setVisibility(View.VISIBLE);

                    // The text box is hidden, so the keyboard and emoji panel are closed with it.
                    hideInputView();
                }
                if(isAudioMode) {
                    mModeChangeBtn.setImageResource(R.drawable.mode_change_btn_voice);
                }
                else {
                    mModeChangeBtn.setImageResource(R.drawable.mode_change_btn_text);
                }
                isAudioMode = !isAudioMode;
            }
        });

        mChatEmojiBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Scrolls to the last row before the emoji panel opens so the newest message stays
                // visible.
                mLetterList.getRefreshableView().setSelection(mAdapter.getCount());
                if (imm.isActive()) {
                    try {
                        imm.hideSoftInputFromWindow(mChatSendEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Toggles the panel, so the same button opens and closes it.
                mEmojiView.showOrHideEmojiView();
            }
        });

        mAudioSendBtn.setOnFinishedRecordListener(new RecordButton.OnRecordStateListener() {

            @Override
            public void onStartedRecord(String audioPath) {
                // Stops any clip that is playing so it does not play during the recording.
                stopPlaying(mCurrentPlayMessage);
                mLetterList.getRefreshableView().setSelection(mAdapter.getCount());

            }

            @Override
            public void onFinishedRecord(String audioPath, int secondTime) {
                // A missing file means the recording failed; the toast asks the user to check the
                // recording permission or free storage.
                if (!FileUtil.isFileExist(audioPath)) {
                    showToast("录音失败，请在手机设置里开启“西留记”程序的录音权限，或检查手机存储是否已满，修正后重试", Toast.LENGTH_SHORT);
                    return;
                }
                final ChatMessage newMessage = new ChatMessage();
                String myId = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid);
                newMessage.from = myId;
                newMessage.to = mTargetId;
                // Content type 3 marks audio, and meta holds its length in seconds, used for the
                // bubble width and label.
                newMessage.contentType = 3;
                newMessage.content = audioPath;
                newMessage.meta = secondTime;
                newMessage.date = System.currentTimeMillis() / 1000;
                newMessage.status = 2;

                mLetters.add(newMessage);
                mAdapter.notifyDataSetChanged();

                // The send outcome is handled the same way as image sends: status and id set in
                // place, then newer messages fetched.
                LetterProcessor.getInstance(LetterListActivity.this).sendChatMessage(newMessage, new LetterProcessor.OnSendLetterListener() {

                    @Override
                    public void onSendLetterFinished(int code, final String message, final String msgId, long date, ChatMessage letter) {
                        if (code == 0) {// 发送成功
                            letter.status = 1;

                            LetterSessionProcessor.getInstance(LetterListActivity.this).updateSession(letter.to, mTargetAvatar, mTargetName, letter, false);
                        } else if (code == -2) {
                            letter.status = 3;
                            String msg = "消息发送失败，请稍后重试。";
                            if (message != null && !message.equals("")) {
                                msg = message;
                            }
                            showToast(msg, Toast.LENGTH_SHORT);
                        } else if (code < 0) {
                            letter.status = 2;
                            showToast("消息发送失败，请稍后重试。", Toast.LENGTH_SHORT);
                        }
                        letter.id = msgId;
                        mAdapter.notifyDataSetChanged();
                        loadNewLetterData();
                    }

                });

            }
        });

        mSendImageBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mLetterList.getRefreshableView().setSelection(mAdapter.getCount());
                // isSendTextMode is set by the text watcher below according to the box's contents.
                if (isSendTextMode) {

                    final ChatMessage newMessage = new ChatMessage();
                    String myId = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid);
                    newMessage.from = myId;
                    newMessage.to = mTargetId;
                    newMessage.contentType = 1;
                    // Text is sent exactly as typed, surrounding spaces included; trimming is used
                    // only for the blank check.
                    newMessage.content = mChatSendEdit.getText().toString();
                    newMessage.date = System.currentTimeMillis() / 1000;
                    newMessage.status = 2;

                    mLetters.add(newMessage);
                    mAdapter.notifyDataSetChanged();

                    // The inputs are closed and the box cleared before sending; clearing fires the
                    // text watcher, which switches the button back to picking images.
                    hideInputView();
                    mChatSendEdit.setText("");
                    mChatSendEdit.clearFocus();

                    LetterProcessor.getInstance(LetterListActivity.this).sendChatMessage(newMessage, new LetterProcessor.OnSendLetterListener() {

                        @Override
                        public void onSendLetterFinished(int code, final String message, final String msgId, long date, ChatMessage letter) {
                            if (code == 0) {// 发送成功
                                letter.status = 1;

                                LetterSessionProcessor.getInstance(LetterListActivity.this).updateSession(letter.to, mTargetAvatar, mTargetName, letter, false);
                            } else if (code == -2) {
                                letter.status = 3;
                                String msg = "消息发送失败，请稍后重试。";
                                if (message != null && !message.equals("")) {
                                    msg = message;
                                }
                                showToast(msg, Toast.LENGTH_SHORT);
                            } else if (code < 0) {
                                letter.status = 2;
                                showToast("消息发送失败，请稍后重试。", Toast.LENGTH_SHORT);
                            }
                            letter.id = msgId;
                            mAdapter.notifyDataSetChanged();
                            loadNewLetterData();

                        }

                    });


                }
                else {
                    hideInputView();
                    // The picked photo comes back through onActivityResult with REQUEST_CODE_PICK.
                    ImageCutter.pickPhoto(LetterListActivity.this);
                }
            }
        });

        mChatSendEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: a box holding only spaces trims to empty, so the button shows the image
                // icon and a tap opens the picker.
                String content = s.toString();
                if (!content.trim().equals("")) {
                    mSendImageBtn.setImageResource(R.drawable.send_text_btn_d);
                    isSendTextMode = true;
                }
                else {
                    mSendImageBtn.setImageResource(R.drawable.input_image_btn);
                    isSendTextMode = false;
                }

            }
        });

        mChatSendEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the box scrolls the list to its last row.
                mLetterList.getRefreshableView().setSelection(mAdapter.getCount());
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // On finger lift the keyboard is shown with flag 2
                    // (InputMethodManager.SHOW_FORCED) and the emoji panel hidden, so only one
                    // input is on screen; returning false lets the text box handle the touch as
                    // usual.
                    imm.showSoftInput(v, 2);
                    mEmojiView.hideEmojiView();
                }
                return false;
            }
        });
    }

    /**
     * Closes the emoji panel and the keyboard; used before sending text, before picking a photo,
     * on switching to audio mode and once at startup.
     */
    private void hideInputView() {
        if (this.mEmojiView.isEmojiViewShow()) {
            this.mEmojiView.showOrHideEmojiView();
        }
        if (imm.isActive()) {
            try {
                // With no focused view getCurrentFocus returns null and the call throws; the catch
                // only logs it.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Loads the newest page: mode "0", an empty anchor id and a count of 20.
     */
    private void loadLetterData() {
        if (this.isLoading) {
            mLetterList.onRefreshComplete();
            return;
        } else {
            // During this load only the spinner shows; the empty and error views are hidden.
            mListLoadingContent.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mListErrorContent.setVisibility(View.GONE);
            this.isLoading = true;
            LetterProcessor.getInstance(this).getLettersByTargetId(this.mTargetId, "0", "", 20, new LetterProcessor.OnSyncLetterListener() {

                @Override
                public void onSyncLetterFinished(int code, String message, List<ChatMessage> letters) {
                    mListLoadingContent.setVisibility(View.GONE);
                    mLetterList.onRefreshComplete();
                    // Cleared before the result is handled so any loader can start again.
                    isLoading = false;


                    // 出错且列表为空时显示错误页
                    if (code < 0 && mLetters.size() == 0) {
                        // An error with messages already on screen, or a positive nonzero code,
                        // leaves the list as it is.
                        mListErrorContent.setVisibility(View.VISIBLE);
                    } else if (code == 0) {
                        // Replaces the whole list, and an empty reply (null letters) empties it.
                        // This is why a successful delete calls this method: the reload drops the
                        // deleted message.
                        mLetters.clear();
                        if (letters != null) {
                            mLetters.addAll(letters);
                        }
                        mAdapter.notifyDataSetChanged();
                        // After a reload the list jumps to the newest message.
                        mLetterList.getRefreshableView().setSelection(mAdapter.getCount());
                    }
                }
            });
        }
    }

    private void loadMoreLetterData() {
        // With no messages there is no anchor id, so paging back is skipped.
        if (this.isLoading || this.mLetters.isEmpty()) {
            mLetterList.onRefreshComplete();
            return;
        } else {
            mEmptyView.setVisibility(View.GONE);
            mListErrorContent.setVisibility(View.GONE);
            this.isLoading = true;
            // The oldest message's id is the anchor, and the negative count asks for up to 20
            // messages before it.
            String lastId = this.mLetters.get(0).id;
            // Same mode "0" as the first page; only the anchor and the negative count differ.
            LetterProcessor.getInstance(this).getLettersByTargetId(this.mTargetId, "0", lastId, -20, new LetterProcessor.OnSyncLetterListener() {

                @Override
                public void onSyncLetterFinished(int code, String message, List<ChatMessage> letters) {
                    mLetterList.onRefreshComplete();
                    isLoading = false;

                    // Errors and empty pages only end the pull indicator; nothing is shown to the
                    // user.
                    if (letters != null && letters.size() > 0) {

                        mLetters.addAll(0, letters);
                        mAdapter.notifyDataSetChanged();
                        // Keeps the view steady: for example 15 older messages go to indexes 0 to
                        // 14, and selecting 15 puts the message that was first before the load
                        // back at the top.
                        mLetterList.getRefreshableView().setSelection(letters.size());
                    }


                }
            });
        }
    }

    private void loadNewLetterData() {
        // Called while another load runs, the fetch is dropped rather than queued.
        if (this.isLoading) {
            mLetterList.onRefreshComplete();
            return;
        } else {
            mEmptyView.setVisibility(View.GONE);
            mListErrorContent.setVisibility(View.GONE);
            this.isLoading = true;
            // The newest loaded message is the anchor; mode "1" with count 20 asks for up to 20
            // messages after it. Callers call it only with at least one letter loaded.
            String lastId = this.mLetters.get(mLetters.size()-1).id;
            LetterProcessor.getInstance(this).getLettersByTargetId(this.mTargetId, "1", lastId, 20, new LetterProcessor.OnSyncLetterListener() {

                @Override
                public void onSyncLetterFinished(int code, String message, List<ChatMessage> letters) {
                    mLetterList.onRefreshComplete();
                    isLoading = false;

                    if (letters != null && letters.size() > 0) {
                        // Each new message updates the session keyed by the other party: the
                        // recipient for the user's own messages, the sender for received ones.
                        String myId = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid);
                        for (ChatMessage letter : letters) {
                            String sessionId = letter.from.equals(myId) ? letter.to : letter.from;
                            LetterSessionProcessor.getInstance(LetterListActivity.this).updateSession(sessionId, mTargetAvatar, mTargetName, letter, false);
                        }
                        // Appended at the end, where normal transcript mode keeps them in view
                        // when the list is at the bottom.
                        mLetters.addAll(letters);
                        mAdapter.notifyDataSetChanged();
                    }


                }
            });
        }
    }

    /**
     * Plays a message's clip from its content, a local path or a URL. When the flag is true and
     * the clip is longer than 1000 ms, playback jumps to the 1000 ms mark; the sensor's replay
     * passes false so it starts at the beginning.
     */
    private void playAudio(final ChatMessage msg,boolean result) {
        // Messages without content are ignored and the current clip keeps playing.
        if (msg == null || msg.content == null || msg.content.equals("")) return;
        try {
            // Stops the clip already playing so only one plays at a time.
            if (mPlayer != null && mPlayer.isPlaying()) {
                stopPlaying(mCurrentPlayMessage);
            }
            // The flag is set and the list redrawn before preparing, so the row starts its
            // animation.
            msg.isPlaying = true;
            mCurrentPlayMessage = msg;
            mAdapter.notifyDataSetChanged();

            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(msg.content);
            // prepare is synchronous and blocks the calling thread until the source is ready.
            mPlayer.prepare();
            mPlayer.start();
            if (mPlayer.getDuration() > 1000 && result) {
                mPlayer.seekTo(1000);
            }

            // When the clip ends, stopPlaying clears the flag, redraws the list and releases the
            // player.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlaying(mCurrentPlayMessage);
                }
            });

        } catch (IOException ex) {
            // An unreadable source undoes the playing state and releases the half-built player.
            ex.printStackTrace();
            msg.isPlaying = false;
            mCurrentPlayMessage = null;
            mAdapter.notifyDataSetChanged();
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
        }

    }

    /**
     * Accepts a null message; it always clears mCurrentPlayMessage and releases the player, and
     * does nothing more when no player exists.
     */
    private void stopPlaying(ChatMessage msg) {
        if (msg != null) {
            msg.isPlaying = false;
            mAdapter.notifyDataSetChanged();
        }
        mCurrentPlayMessage = null;
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }
    /**
     * Builds the long-press menu once; each handler reads mTempMessage when its row is clicked and
     * dismisses the dialog without waiting for the server.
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
            public void onClick(View arg0) {
                if(mTempMessage != null && !mTempMessage.equals("")) {
                    // Deletes on the server by message id; success reloads the whole list, failure
                    // only shows a toast and leaves the list unchanged.
                    LetterProcessor.getInstance(LetterListActivity.this).deleteChatMessage(mTempMessage.id, new LetterProcessor.OnLetterActionListener() {

                        @Override
                        public void onSendLetterFinished(int code, String message, int action) {
                            if(code == 0) {
                                showToast("删除成功", Toast.LENGTH_SHORT);
                                loadLetterData();
                            }
                            else {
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
            public void onClick(View arg0) {
                if(mTempMessage != null && !mTempMessage.equals("")) {
                    // Reports by message id; the outcome is only a toast either way and the list
                    // is not changed.
                    LetterProcessor.getInstance(LetterListActivity.this).reportChatMessage(mTempMessage.id, new LetterProcessor.OnLetterActionListener() {

                        @Override
                        public void onSendLetterFinished(int code, String message, int action) {
                            if(code == 0) {
                                showToast("举报成功", Toast.LENGTH_SHORT);
                            }
                            else {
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
            public void onClick(View arg0) {
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the raw content: the unformatted text for text messages, or the path or
                // URL for image and audio messages.
                cmb.setText(mTempMessage.content);

                showToast("内容已复制到剪贴板", Toast.LENGTH_SHORT);
                mMenuDialog.dismiss();
            }
        });
    }



    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Pulling down loads the page of messages older than the first one loaded.
        loadMoreLetterData();

    }

    /**
     * 读取广播消息的receiver
     *
     */
    private class InnerMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The RECEIVE_LETTER_KEY extra carries the sender id; broadcasts for other
            // conversations pass through untouched.
            if (intent.getAction().equalsIgnoreCase("com.xiliuji.RECEIVE_LETTER_ACTION")) {
                String param = intent.getStringExtra("RECEIVE_LETTER_KEY");
                if (param != null && param.equals(mTargetId)) {
                    // An empty conversation loads its first page. Otherwise it fetches only when
                    // the first loaded message has a server id; the fetch anchors on the last one.
                    if (mLetters.isEmpty()) {
                        loadLetterData();
                    } else if (mLetters.get(0).id != null && !mLetters.get(0).id.equals("")) {
                        loadNewLetterData();
                    }
                    // Ends delivery of an ordered broadcast to lower-priority receivers, so a
                    // message for the open conversation is consumed here.
                    this.abortBroadcast();
                }

            }

        }
    }

    // 以下内容为List展示所需

    private LetterListAdapter mAdapter;

    /**
     * Reads mLetters directly; every row inflates both a received half and an own half and shows
     * one of them.
     */
    private class LetterListAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            // A null list counts as empty.
            return (mLetters != null ? mLetters.size() : 0);
        }

        @Override
        public ChatMessage getItem(int position) {
            // An out-of-range position gives null, and getView then returns the row without
            // binding it.
            if (mLetters != null && mLetters.size() > 0 && mLetters.size() > position) {
                return mLetters.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Subviews are looked up once per inflated row and kept in the tag, so recycled rows
            // skip the lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(LetterListActivity.this).inflate(R.layout.view_chat_message_item, null);
                holder.message_date = (TextView)convertView.findViewById(R.id.message_date);
                /**
                 * 左边
                 */
                holder.message_left = convertView.findViewById(R.id.message_left);
                holder.avatar_left = (ImageView)convertView.findViewById(R.id.avatar_left);
                holder.image_left = (ImageView)convertView.findViewById(R.id.image_left);
                holder.audio_left = (ImageView)convertView.findViewById(R.id.audio_left);
                holder.audio_play_left = (ImageView)convertView.findViewById(R.id.audio_play_left);
                holder.content_left = (TextView)convertView.findViewById(R.id.content_left);
                holder.nickName_left = (TextView)convertView.findViewById(R.id.nick_name_left);
                holder.menu_left = (ImageView)convertView.findViewById(R.id.menu_left);
                holder.desc_left = (TextView)convertView.findViewById(R.id.desc_left);
                /**
                 * 右边
                 */
                holder.message_right = convertView.findViewById(R.id.message_right);
                holder.avatar_right = (ImageView)convertView.findViewById(R.id.avatar_right);

                holder.image_right = (ImageView)convertView.findViewById(R.id.image_right);
                holder.audio_right = (ImageView)convertView.findViewById(R.id.audio_right);
                holder.audio_right_parent = (RelativeLayout)convertView.findViewById(R.id.audio_right_parent);
                holder.audio_play_right = (ImageView)convertView.findViewById(R.id.audio_play_right);
                holder.content_right = (TextView)convertView.findViewById(R.id.content_right);
                holder.nickName_right = (TextView)convertView.findViewById(R.id.nick_name_right);
                holder.menu_right = (ImageView)convertView.findViewById(R.id.menu_right);
                holder.desc_right = (TextView)convertView.findViewById(R.id.desc_right);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }
            final ChatMessage message = getItem(position);

            if (message != null) {
                // 消息由收为左，发为右
                String myId = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid);
                // A date of zero or less hides the label; the stored seconds are multiplied by
                // 1000 to get milliseconds.
                if(message.date > 0) {
                    holder.message_date.setVisibility(View.VISIBLE);
                    holder.message_date.setText(DateUtil.getStringDateTime(message.date * 1000));
                }
                else {
                    holder.message_date.setVisibility(View.GONE);
                }
                // 消息右边的自己
                if (message.from.equalsIgnoreCase(myId)) {
                    holder.message_left.setVisibility(View.GONE);
                    holder.message_right.setVisibility(View.VISIBLE);
                    // The user's own avatar comes from the current user info and is requested at
                    // 50 by 50.
                    String avaUrl = UserInfo.getCurrentUserInfo().mAvatar;
                    String avatarUrl = FileUtil.prepareImageUrl(LetterListActivity.this,
                            avaUrl, 50, 50);
                    ImageLoader.getInstance().displayImage(avatarUrl, holder.avatar_right, mOptions);
                    // Status 2, the pending state, shows no menu button.
                    if (message.status == 2) {
                        holder.menu_right.setVisibility(View.GONE);
                    }

                    else if (message.status == 3) {
                        // Status 3 shows a resend button; resending reuses the same message object
                        // and only redraws, without fetching newer messages as new sends do.
                        holder.menu_right.setVisibility(View.VISIBLE);
                        holder.menu_right.setImageResource(R.drawable.resend_msg_btn);
                        // Listeners are set on every bind because rows are recycled across
                        // messages.
                        holder.menu_right.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                LetterProcessor.getInstance(LetterListActivity.this).sendChatMessage(message, new LetterProcessor.OnSendLetterListener() {

									/*
									 * 重发
									 */
                                    @Override
                                    public void onSendLetterFinished(int code,final String message, final String msgId, long date, ChatMessage letter) {
                                        if (code == 0) {// 发送成功
                                            letter.status = 1;

                                            LetterSessionProcessor.getInstance(LetterListActivity.this).updateSession(letter.to, mTargetAvatar, mTargetName, letter, false);
                                        } else if (code == -2) {
                                            letter.status = 3;
                                            String msg = "消息发送失败，请稍后重试。";
                                            if (message != null && !message.equals("")) {
                                                msg = message;
                                            }
                                            showToast(msg, Toast.LENGTH_SHORT);
                                        } else if (code < 0) {
                                            letter.status = 2;
                                            showToast("消息发送失败，请稍后重试。", Toast.LENGTH_SHORT);
                                        }
                                        letter.id = msgId;
                                        mAdapter.notifyDataSetChanged();
                                    }

                                });

                            }
                        });
                    }
                    else if (message.status == 4) {
                        // Status 4 shows an error icon that does nothing on tap.
                        holder.menu_right.setVisibility(View.VISIBLE);
                        holder.menu_right.setImageResource(R.drawable.voice_error);
                        holder.menu_right.setOnClickListener(null);

                    }
                    else {
                        holder.menu_right.setVisibility(View.GONE);
                    }
                    if (message.isPlaying) {
                        holder.audio_play_right.setImageResource(R.drawable.right_audio_play_anim);
                        // The resource is expected to be an animation list, since its drawable is
                        // cast to AnimationDrawable and started.
                        AnimationDrawable audio_play_anim_right = (AnimationDrawable)holder.audio_play_right.getDrawable();
                        audio_play_anim_right.start();
                    }
                    else {
                        // 如果有正在播放的动画，则停下
                        Drawable animation = holder.audio_play_right.getDrawable();
                        if (animation != null && animation instanceof AnimationDrawable) {
                            ((AnimationDrawable)animation).stop();
                        }
                        holder.audio_play_right.setImageResource(R.drawable.audio_msg_play_self_3);
                    }
                    if (message.contentType == 1) {
                        holder.image_right.setVisibility(View.GONE);
                        holder.content_right.setVisibility(View.VISIBLE);
                        holder.audio_right.setVisibility(View.GONE);
                        holder.audio_play_right.setVisibility(View.GONE);
                        // Text is shown with emoji codes turned into images at size 20.
                        holder.content_right.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                        holder.desc_right.setVisibility(View.GONE);
                        holder.content_right.setBackgroundResource(R.drawable.message_bg_self);
                        //把表情格式化成表情图片
                        SpannableString spannableString = EmojiConversionUtil.getInstance(LetterListActivity.this)
                                .getExpressionString(LetterListActivity.this, message.content,20);
                        holder.content_right.setText(spannableString);
                        // Clears any listener left on the recycled view.
                        holder.content_right.setOnClickListener(null);

                    }

                    else if (message.contentType == 3) {
                        holder.image_right.setVisibility(View.GONE);
                        holder.content_right.setVisibility(View.GONE);
                        holder.audio_right.setVisibility(View.VISIBLE);
                        holder.audio_play_right.setVisibility(View.VISIBLE);
                        holder.desc_right.setVisibility(View.VISIBLE);
                        // Width is the base plus three pixels per second. Example: a base of 360
                        // and a 10-second clip give 390 pixels; the parent is widened to match.
                        holder.audio_right.getLayoutParams().width = mBaseWidth + message.meta * 3;
                        holder.audio_right_parent.getLayoutParams().width = mBaseWidth + message.meta * 3;
                        holder.audio_right.getParent().requestLayout();
                        // Labels the length in seconds with an apostrophe, e.g. 10 becomes "10'".
                        holder.desc_right.setText(message.meta + "'");
                        holder.audio_right.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // A tap on the clip that is playing stops it; a tap on another
                                // clip stops the current one and then starts this one.
                                boolean finish = false;
                                if (mCurrentPlayMessage != null) {
                                    if (message.equals(mCurrentPlayMessage)) {
                                        finish = true;
                                    }
                                    stopPlaying(mCurrentPlayMessage);
                                    if (finish) return;
                                }
                                // Only status 1 clips start playback; pending or failed messages
                                // ignore the tap beyond stopping the current clip.
                                if (message.status == 1) {
                                    playAudio(message,true);
                                }


                            }
                        });

                    }
                    else if (message.contentType == 2) {
                        holder.image_right.setVisibility(View.VISIBLE);
                        holder.content_right.setVisibility(View.GONE);
                        holder.audio_right.setVisibility(View.GONE);
                        holder.audio_play_right.setVisibility(View.GONE);
                        holder.desc_right.setVisibility(View.GONE);
                        // Remote URLs load through ImageLoader over a placeholder, while a local
                        // path, as set for an image still being sent, is decoded directly.
                        if (message.content.startsWith("http://") || message.content.startsWith("https://")) {
                            holder.image_right.setImageResource(R.drawable.default_image);
                            ImageLoader.getInstance().displayImage(message.content, holder.image_right, mOptions);
                        }
                        else {
                            holder.image_right.setImageBitmap(ImageUtil.getInstance().getImageByPathFromLocal(message.content));
                        }
                        holder.image_right.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Opens the image pager at index 0 with this single image.
                                Intent intent = new Intent(LetterListActivity.this, ImagePagerActivity.class);
                                intent.putExtra("image_index", 0);
                                ArrayList<String> images = new ArrayList<String>();
                                images.add(message.content);
                                intent.putExtra("image_urls", images);
                                startActivity(intent);
                            }
                        });

                    }
                }
                else {
                    // 消息左边的对方
                    holder.message_left.setVisibility(View.VISIBLE);
                    // Received messages show the counterpart's avatar, and tapping it opens their
                    // profile.
                    holder.message_right.setVisibility(View.GONE);
                    String avatarUrl = FileUtil.prepareImageUrl(LetterListActivity.this,
                            mTargetAvatar, 50, 50);
                    ImageLoader.getInstance().displayImage(avatarUrl, holder.avatar_left, mOptions);
                    holder.avatar_left.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            TUserDetailActivity.toDetail(LetterListActivity.this, mTargetId);
                        }
                    });
                    if (message.status == 2) {
                        holder.menu_left.setVisibility(View.GONE);
                    }
                    else if (message.status == 3) {
                        // The same resend handling is attached to the received side for status 3.
                        holder.menu_left.setVisibility(View.VISIBLE);
                        holder.menu_left.setImageResource(R.drawable.resend_msg_btn);
                        holder.menu_left.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                LetterProcessor.getInstance(LetterListActivity.this).sendChatMessage(message, new LetterProcessor.OnSendLetterListener() {

                                    @Override
                                    public void onSendLetterFinished(int code, final String  message, final String msgId, long date, ChatMessage letter) {
                                        if (code == 0) {// 发送成功
                                            letter.status = 1;

                                            LetterSessionProcessor.getInstance(LetterListActivity.this).updateSession(letter.to, mTargetAvatar, mTargetName, letter, false);
                                        } else if (code == -2) {
                                            letter.status = 3;
                                            String msg = "消息发送失败，请稍后重试。";
                                            if (message != null && !message.equals("")) {
                                                msg = message;
                                            }
                                            showToast(msg, Toast.LENGTH_SHORT);
                                        } else if (code < 0) {
                                            letter.status = 2;
                                            showToast("消息发送失败，请稍后重试。", Toast.LENGTH_SHORT);
                                        }
                                        letter.id = msgId;
                                        mAdapter.notifyDataSetChanged();
                                    }

                                });

                            }
                        });

                    }
                    else if (message.status == 4) {
                        holder.menu_left.setVisibility(View.VISIBLE);
                        holder.menu_left.setImageResource(R.drawable.voice_error);

                    }
                    else {
                        holder.menu_left.setVisibility(View.GONE);
                    }
                    if (message.isPlaying) {

                        holder.audio_play_left.setImageResource(R.drawable.left_audio_play_anim);
                        AnimationDrawable audio_play_anim_left = (AnimationDrawable)holder.audio_play_left.getDrawable();
                        audio_play_anim_left.start();
                    }
                    else {
                        // Stops an animation left on the recycled view before setting the still
                        // image.
                        Drawable animation = holder.audio_play_left.getDrawable();
                        if (animation != null && animation instanceof AnimationDrawable) {
                            ((AnimationDrawable)animation).stop();
                        }
                        holder.audio_play_left.setImageResource(R.drawable.audio_msg_play_3);
                    }
                    if (message.contentType == 1) {
                        holder.image_left.setVisibility(View.GONE);
                        holder.content_left.setVisibility(View.VISIBLE);
                        holder.audio_left.setVisibility(View.GONE);
                        holder.audio_play_left.setVisibility(View.GONE);
                        holder.desc_left.setVisibility(View.GONE);
                        holder.content_left.setBackgroundResource(R.drawable.message_bg_other);
                        //把表情格式化成表情图片
                        SpannableString spannableString = EmojiConversionUtil.getInstance(LetterListActivity.this)
                                .getExpressionString(LetterListActivity.this, message.content,20);
                        holder.content_left.setText(spannableString);

                    }
                    else if (message.contentType == 3) {
                        holder.image_left.setVisibility(View.GONE);
                        holder.content_left.setVisibility(View.GONE);
                        holder.audio_left.setVisibility(View.VISIBLE);
                        holder.audio_play_left.setVisibility(View.VISIBLE);
                        holder.desc_left.setVisibility(View.VISIBLE);
                        // Same width rule as own audio bubbles, three pixels per second over the
                        // base, but only the audio view is resized here.
                        holder.audio_left.getLayoutParams().width = mBaseWidth + message.meta * 3;
                        holder.audio_left.getParent().requestLayout();
                        holder.desc_left.setText(message.meta + "'");
                        holder.audio_left.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                /*
                                 * 点击左侧音频播放
                                 */
                                boolean finish = false;
                                if (mCurrentPlayMessage != null) {
                                    if (message.equals(mCurrentPlayMessage)) {
                                        finish = true;
                                    }
                                    stopPlaying(mCurrentPlayMessage);
                                    if (finish) return;
                                }
                                if (message.status == 1) {
                                    playAudio(message,true);
                                }

                            }
                        });

                    }
                    else if (message.contentType == 2) {
                        holder.image_left.setVisibility(View.VISIBLE);
                        holder.content_left.setVisibility(View.GONE);
                        holder.audio_left.setVisibility(View.GONE);
                        holder.audio_play_left.setVisibility(View.GONE);
                        holder.desc_left.setVisibility(View.GONE);
                        // Remote images load over a placeholder; any other content is treated as a
                        // local file path.
                        if (message.content.startsWith("http://") || message.content.startsWith("https://")) {
                            holder.image_left.setImageResource(R.drawable.default_image);
                            ImageLoader.getInstance().displayImage(message.content, holder.image_left, mOptions);
                        }
                        else {
                            holder.image_left.setImageBitmap(ImageUtil.getInstance().getImageByPathFromLocal(message.content));
                        }
                        holder.image_left.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(LetterListActivity.this, ImagePagerActivity.class);
                                intent.putExtra("image_index", 0);
                                ArrayList<String> images = new ArrayList<String>();
                                images.add(message.content);
                                intent.putExtra("image_urls", images);
                                startActivity(intent);
                            }
                        });

                    }
                }
            }
            return convertView;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        // The first value is the measured distance.
        float range = sensorEvent.values[0];
        // A reading at the sensor's maximum range counts as far and routes audio to the speaker;
        // anything closer switches to the earpiece in call mode.
        if(range >= mSensor.getMaximumRange()){  //最大值时，是远离
            audioManager.setSpeakerphoneOn(true);   //让声音从扬声器出来
            audioManager.setMode(AudioManager.MODE_NORMAL);  //设置为正常模式
        }
        else{   //是接近
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_IN_CALL); //通话模式
        }

        // The clip that is playing is stopped and, after 1000 ms through mHandler, played again
        // from the start on the new output; onDestroy removes a replay still pending.
        if(mCurrentPlayMessage != null) {
            final ChatMessage tempMsg = mCurrentPlayMessage;
            stopPlaying(tempMsg);
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    playAudio(tempMsg,false);
                }
            }, 1000);
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Row subviews found once per inflated row and stored in its tag; the left and right sets
     * mirror each other.
     */
    private class ViewHolder {
        public TextView  message_date;
        public View      message_left;
        public ImageView avatar_left;
        public ImageView image_left;
        public ImageView audio_left;
        public ImageView audio_play_left;
        public ImageView audio_right;
        public ImageView audio_play_right;
        public TextView  content_left;
        public TextView  nickName_left;
        public ImageView menu_left;
        public TextView  desc_left;
        public View      message_right;
        public ImageView avatar_right;
        public ImageView image_right;
        public TextView  content_right;
        public RelativeLayout audio_right_parent;
        public TextView  nickName_right;
        public ImageView menu_right;
        public TextView  desc_right;
    }
}
