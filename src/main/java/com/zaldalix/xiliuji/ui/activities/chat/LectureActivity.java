/*
 * Runs the chat screen for one lecture. It takes a Lecture from the intent, or builds one from a
 * lecture-info request by id, then joins the lecture, starts ICometLectureService for pushes and
 * loads messages into mMessages, which LetterListAdapter renders. initView always runs first;
 * initData, initListener and joinLecture run only once mLecture is set, because all three read it.
 * Sent text, image and audio messages are appended at once with status 2 and updated in place by
 * the send callback. isLoading keeps the three loaders from overlapping, and a proximity sensor
 * moves audio between speaker and earpiece, restarting the current clip.
 */
package com.zaldalix.xiliuji.ui.activities.chat;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.zaltador.android.tools.Loger;
import com.zaltador.android.tools.system.ImageUtil;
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
import com.zaldalix.xiliuji.data.manager.LectureUnReadManager;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.data.model.chat.ChatUser;
import com.zaldalix.xiliuji.data.model.chat.Lecture;
import com.zaldalix.xiliuji.data.model.chat.LectureMessage;
import com.zaldalix.xiliuji.processor.FileUtil;
import com.zaldalix.xiliuji.processor.chat.EmojiConversionUtil;
import com.zaldalix.xiliuji.processor.chat.ICometLectureService;
import com.zaldalix.xiliuji.processor.chat.LectureProcessor;
import com.zaldalix.xiliuji.ui.activities.timeline.TUserDetailActivity;
import com.zaldalix.xiliuji.widget.EmojiInputView;
import com.zaldalix.xiliuji.widget.RecordButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own pull-to-refresh listener, where only pulling down loads anything, and as the
 * proximity sensor listener that onResume registers.
 */
public class LectureActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2, SensorEventListener {
    public static final String INIT_PARAMETER_LECTURE = "INIT_PARAMETER_LECTURE";
    public static final String INIT_PARAMETER_LECTURE_ID = "INIT_PARAMETER_LECTURE_ID";
    private SubTitleBar mTitleBar;
    private PullToRefreshListView mMessageList;
    /**
     * Holds messages in chat order, oldest first: older pages are inserted at index 0 and newer
     * messages are appended. The adapter, the loaders, the send paths and the image collector all
     * share it, and initData creates it if it is still null.
     */
    private List<LectureMessage> mMessages;
    private LetterListAdapter mAdapter;
    private View mReloadBtn;
    private View mListLoadingContent;
    private View mEmptyView;
    private View mListErrorContent;
    private DisplayImageOptions mOptions;
    private String mLectureId;
    private Lecture mLecture;
    /**
     * joinLecture and each loader set this before their request and clear it in the callback. A
     * loader called while it is set only ends the refresh animation and sends nothing.
     */
    private boolean isLoading = false;
    private ImageView mModeChangeBtn;
    private EditText mChatSendEdit;
    private ImageView mChatEmojiBtn;
    private RecordButton mAudioSendBtn;
    private ImageView mSendImageBtn;
    /**
     * The mode button flips this after swapping the text input for the record button or back;
     * false means the text input is showing.
     */
    private boolean isAudioMode = false;
    private EmojiInputView mEmojiView;
    private InputMethodManager imm;
    private InnerMessageReceiver mReceiver;
    /**
     * The TextWatcher keeps this in step with the input: it is true when the trimmed text is
     * non-empty, which turns the image button into a send button.
     */
    private boolean isSendTextMode = false;
    private Dialog mMenuDialog;
    private View mDialogSecReport;
    private View mDialogSecDelete;
    private View mDialogSecCopy;
    private MediaPlayer mPlayer;
    private AudioManager audioManager;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    /**
     * Created in onCreate. It carries the delayed audio restart after a routing change.
     */
    private Handler mHandler;
    /**
     * The message whose audio is playing, or null. playAudio sets it and stopPlaying clears it;
     * the sensor handler, the audio taps and the record button all read it.
     */
    private LectureMessage mCurrentPlayMessage;
    /**
     * Minimum width of an audio bubble in pixels, one third of the screen width; getView adds
     * three pixels per unit of message.size.
     */
    private int mBaseWidth = SystemUtil.getScreenWidthIntPx() / 3;
    /**
     * onActivityResult acts only on results that carry this request code.
     */
    private static final int REQUEST_CODE_PICK = 0;
    /**
     * The message last long-pressed. The copy and delete actions of the menu dialog work on it.
     */
    private LectureMessage mTempMessage;
    /**
     * Contents of image messages, handed to the image pager.
     */
    private ArrayList<String> lectureImages;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_lecture);
        // Either extra may be absent. A full Lecture wins over an id, and with neither the screen
        // shows a toast and finishes.
        this.mLecture = (Lecture) this.getIntent().getSerializableExtra("INIT_PARAMETER_LECTURE");
        this.mLectureId = this.getIntent().getStringExtra("INIT_PARAMETER_LECTURE_ID");
        // Created before anything can post to it, because onSensorChanged needs it as soon as
        // onResume registers the listener.
        mHandler = new Handler();
        this.initView();
        // A ready Lecture is wired at once; otherwise the lecture is fetched first and the same
        // three calls run from the response callback.
        if(this.mLecture != null) {
            this.initData();
            this.initListener();
            this.joinLecture();
        } else if(this.mLectureId != null && !this.mLectureId.equals("")) {
            // Until this request answers, mLecture is null and the list has no adapter, even
            // though onResume has already registered the sensor listener.
            AsyncHttpClient client = new AsyncHttpClient();
            String url = com.zaldalix.xiliuji.processor.URLManager.toServer("http://api.service.example/lecture/info?id=" + this.mLectureId);
            client.get(url, new TextHttpResponseHandler() {
                public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                    Toast.makeText(LectureActivity.this, "讲座信息加入失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    LectureActivity.this.finish();
                }

                public void onSuccess(int statusCode, Header[] headers, String response) {
                    // An empty body, a JSON parse error, a non-zero code (a missing code reads as
                    // -1) or a failed request each show the same toast and finish the activity.
                    if(response != null && !response.equals("")) {
                        try {
                            JSONObject result = new JSONObject(response);
                            int code = result.optInt("code", -1);
                            if(code != 0) {
                                Toast.makeText(LectureActivity.this, "讲座信息加入失败，请稍后重试", Toast.LENGTH_SHORT).show();
                                LectureActivity.this.finish();
                                return;
                            }

                            JSONObject data = result.optJSONObject("data");
                            // A Lecture is built and joined only when a data object is present.
                            // The start time comes from the "start" key, while the end time comes
                            // from "endTime".
                            if(data != null) {
                                Lecture lecture = new Lecture();
                                lecture.id = data.optString("id");
                                lecture.status = data.optInt("status");
                                lecture.endTime = data.optString("endTime");
                                lecture.startTime = data.optString("start");
                                JSONObject meta = data.optJSONObject("meta");
                                if(meta != null) {
                                    lecture.title = meta.optString("title");
                                    lecture.desc = meta.optString("desc");
                                    lecture.logo = meta.optString("logo");
                                    JSONArray users = meta.optJSONArray("moderators");
                                    // moderators stays null when the array is missing or empty;
                                    // isLectureModerator treats null as having no moderators.
                                    if(users != null && users.length() > 0) {
                                        lecture.moderators = new ArrayList();

                                        for(int i = 0; i < users.length(); ++i) {
                                            JSONObject user = users.optJSONObject(i);
                                            if(user != null) {
                                                ChatUser chatUser = new ChatUser();
                                                chatUser.userId = user.optString("id");
                                                chatUser.userName = user.optString("name");
                                                chatUser.userAvatar = user.optString("avatar");
                                                lecture.moderators.add(chatUser);
                                            }
                                        }
                                    }
                                }

                                // mLecture must be set before initData, which reads its title, and
                                // before joinLecture, which sends its id.
                                LectureActivity.this.mLecture = lecture;
                                LectureActivity.this.initData();
                                LectureActivity.this.initListener();
                                LectureActivity.this.joinLecture();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(LectureActivity.this, "讲座信息加入失败，请稍后重试", Toast.LENGTH_SHORT).show();
                            LectureActivity.this.finish();
                        }
                    } else {
                        Toast.makeText(LectureActivity.this, "讲座信息加入失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        LectureActivity.this.finish();
                    }

                }
            });
        } else {
            Toast.makeText(this, "讲座信息加入失败，请稍后重试", Toast.LENGTH_SHORT).show();
            this.finish();
        }

    }

    protected void onStart() {
        super.onStart();
    }

    protected void onResume() {
        super.onResume();
        // Each resume starts on the speaker until the proximity sensor reports otherwise.
        this.audioManager.setMode(AudioManager.MODE_NORMAL);
        this.audioManager.setSpeakerphoneOn(true);
        // The listener is registered only while resumed, so onSensorChanged never runs after
        // onPause.
        this.mSensorManager.registerListener(this, this.mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    protected void onPause() {
        super.onPause();
        // Unregistering first stops proximity events from rerouting audio. The audio mode is then
        // reset to speaker so the device does not stay in call mode after leaving the screen.
        this.mSensorManager.unregisterListener(this);
        this.audioManager.setMode(AudioManager.MODE_NORMAL);
        this.audioManager.setSpeakerphoneOn(true);
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        super.onDestroy();
        // The service is stopped both through its static call and through stopService. exitLecture
        // runs only when a lecture was loaded, and its null listener means the result is ignored.
        ICometLectureService.stopService();
        this.stopService(new Intent(this, ICometLectureService.class));
        if(this.mLecture != null) {
            LectureProcessor.getInstance().exitLecture(MegaApplication.getApplication(), this.mLecture.id, null);
        }
        // mReceiver exists only if initData ran, so a screen that finished before loading skips
        // unregistering.
        if(this.mReceiver != null) {
            this.unregisterReceiver(this.mReceiver);
        }
        // A pending audio restart is dropped. The sensor listener was already removed in onPause.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        // mCurrentPlayMessage is null unless audio started, so when no lecture was loaded this
        // call touches neither the missing adapter nor a player.
        this.stopPlaying(this.mCurrentPlayMessage);
    }

    public void onBackPressed() {
        // Back closes the emoji panel first; only when the panel is hidden does it try the
        // keyboard, and only after that does it finish.
        if(this.mEmojiView.isEmojiViewShow()) {
            this.mEmojiView.showOrHideEmojiView();
        } else {
            try {
                // hideSoftInputFromWindow returns true when it hid a visible keyboard, and then
                // back is consumed. If nothing has focus, getCurrentFocus() is null; the exception
                // is caught and the activity finishes.
                boolean success = this.imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                if(success) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.finish();
        }

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code and a non-null intent are checked. The result code is not, so any
        // returned intent with a data Uri is sent.
        if(requestCode == REQUEST_CODE_PICK && data != null) {
            Uri selectedImageUri = data.getData();
            if(selectedImageUri != null) {
                // The picked image is copied to a temp file named by the current time in
                // milliseconds, and that local path becomes the content; getView later decodes
                // non-http content from disk. If the copy fails, nothing is added and no toast
                // appears.
                String tempFile = FileUtil.getImageTempPath() + System.currentTimeMillis() + ".jpg";
                if(FileUtil.saveTempImageForMsg(tempFile, selectedImageUri, this.getContentResolver())) {
                    final LectureMessage message = new LectureMessage();
                    message.uid = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid);
                    message.avatar = UserInfo.getCurrentUserInfo().mAvatar;
                    message.lectureId = this.mLecture.id;
                    if(UserInfo.getCurrentUserInfo() != null && UserInfo.getCurrentUserInfo().mNickName != null) {
                        message.name = UserInfo.getCurrentUserInfo().mNickName;
                    }

                    message.content = tempFile;
                    message.contentType = 2;
                    // The message is added with status 2 before sending, so it shows at once. The
                    // callback then sets status 1 on code 0, status 3 on code -2 (getView then
                    // shows a resend button), or status 2 with a toast for any other negative
                    // code. A positive code leaves the status unchanged.
                    message.status = 2;
                    message.token = UUID.randomUUID().toString();
                    this.mMessages.add(message);
                    this.mAdapter.notifyDataSetChanged();
                    LectureProcessor.getInstance().sendLectureMessage(this, this.mLecture.id, message, new LectureProcessor.OnSendLectureMessageListener() {
                        public void onSendLectureMessageFinished(int code, String msg, String mid, long time, LectureMessage message) {
                            if(code == 0) {
                                message.status = 1;
                            } else if(code == -2) {
                                message.status = 3;
                                // A null or empty server message falls back to the default failure
                                // text.
                                String showMsg = msg == null || msg.equals("")?"消息发送失败，请稍后重试。":msg;
                                LectureActivity.this.showToast(showMsg, Toast.LENGTH_SHORT);
                            } else if(code < 0) {
                                message.status = 2;
                                LectureActivity.this.showToast("消息发送失败，请稍后重试。", Toast.LENGTH_SHORT);
                            }

                            // The server id is stored whatever the code, so a failed send can
                            // leave id null. The paging loaders skip their request when the
                            // message at their end of the list has no numeric id.
                            message.id = mid;
                            LectureActivity.this.mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            } else {
                this.showToast("所选图片不存在，请重试", Toast.LENGTH_SHORT);
            }
        }

    }

    private void initView() {
        this.mTitleBar = (SubTitleBar)this.findViewById(R.id.mega_lecture_title);
        this.mTitleBar.showLeftButton();
        this.mTitleBar.setLeftButtonImage(R.drawable.cancel_btn);
        this.mTitleBar.showRightButton();
        this.mTitleBar.setRightButtonImage(R.drawable.show_menu);
        this.mMessageList = (PullToRefreshListView)this.findViewById(R.id.mega_lecture_list);
        // Only pulling from the top is enabled; that triggers onPullDownToRefresh, which loads
        // older messages.
        this.mMessageList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // In normal transcript mode the list follows new rows only while it already shows its
        // bottom, so reading older messages is not interrupted by arrivals.
        this.mMessageList.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        this.mListLoadingContent = this.findViewById(R.id.list_loading_content);
        this.mEmptyView = this.findViewById(R.id.empty);
        this.mListErrorContent = this.findViewById(R.id.list_error_content);
        this.mReloadBtn = this.findViewById(R.id.reload_btn);
        // The list shows mEmptyView by itself when the adapter is empty; loadMessageData also sets
        // it directly together with the loading and error views.
        this.mMessageList.setEmptyView(this.mEmptyView);
        this.mModeChangeBtn = (ImageView)this.findViewById(R.id.mode_change_btn);
        this.mChatSendEdit = (EditText)this.findViewById(R.id.chat_send_edit);
        this.mChatEmojiBtn = (ImageView)this.findViewById(R.id.chat_emoji_btn);
        this.mAudioSendBtn = (RecordButton)this.findViewById(R.id.audio_send_btn);
        this.mSendImageBtn = (ImageView)this.findViewById(R.id.send_image_btn);
        this.mEmojiView = (EmojiInputView)this.findViewById(R.id.mega_lecture_emoji);
        this.audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        this.mSensorManager = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without a proximity sensor.
        this.mSensor = this.mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    private void initData() {
        // The title colour is passed as a hex string and the size as a number.
        this.mTitleBar.setTitleText(this.mLecture.title, "#484848", 18);
        this.mAdapter = new LetterListAdapter();
        this.mMessageList.setAdapter(this.mAdapter);
        this.mMessageList.setOnRefreshListener(this);
        this.lectureImages = new ArrayList<>();
        // The empty-URI and failure cases both show the default image, and downloaded images are
        // kept in the disk cache; avatars and remote chat images share these options.
        this.mOptions = (new DisplayImageOptions.Builder()).showImageForEmptyUri(R.drawable.default_image).showImageOnFail(R.drawable.default_image).cacheOnDisk(true).build();
        // An existing list is kept, so loaded messages survive if initData runs again.
        if(this.mMessages == null) {
            this.mMessages = new ArrayList();
        }

        // The emoji panel writes the chosen emoji into the chat input.
        this.mEmojiView.bindEditText(this.mChatSendEdit);
        // The receiver listens only for the service's message-arrived action and stays registered
        // until onDestroy.
        this.mReceiver = new InnerMessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ICometLectureService.ACTION_LECTURE_MESSAGE_ARRIVED);
        this.registerReceiver(this.mReceiver, filter);
        this.imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void initListener() {
        // The left title button closes the screen; onDestroy then leaves the lecture and stops the
        // service.
        this.mTitleBar.setLeftButtonOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LectureActivity.this.finish();
            }
        });
        // The right title button opens LectureDetailActivity and passes the current Lecture under
        // the same extra key this screen reads.
        this.mTitleBar.setRightButtonOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MobclickAgent.onEvent(LectureActivity.this, "lectureToDetail");
                Intent intent = new Intent(LectureActivity.this, LectureDetailActivity.class);
                intent.putExtra("INIT_PARAMETER_LECTURE", LectureActivity.this.mLecture);
                LectureActivity.this.startActivity(intent);
            }
        });
        this.mReloadBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LectureActivity.this.loadMessageData();
            }
        });
        this.mMessageList.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The item comes through the view's own adapter, which is the one this position
                // indexes, rather than through mAdapter.
                String chatUid = ((LectureMessage)adapterView.getAdapter().getItem(position)).uid;
                if(LectureActivity.this.mMenuDialog == null) {
                    LectureActivity.this.initMenuDialog();
                }

                String ownId = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid);
                boolean isAdmin = LectureActivity.this.isLectureModerator(ownId);
                LectureActivity.this.mTempMessage = (LectureMessage)adapterView.getAdapter().getItem(position);
                // Delete shows only for the sender or a lecture moderator. Copy shows only when
                // the content is non-empty; for image or audio messages that content is a path or
                // URL. Report is always hidden.
                if(!chatUid.equals(ownId) && !isAdmin) {
                    LectureActivity.this.mDialogSecDelete.setVisibility(View.GONE);
                } else {
                    LectureActivity.this.mDialogSecDelete.setVisibility(View.VISIBLE);
                }

                if(LectureActivity.this.mTempMessage.content != null && !LectureActivity.this.mTempMessage.content.equals("")) {
                    LectureActivity.this.mDialogSecCopy.setVisibility(View.VISIBLE);
                } else {
                    LectureActivity.this.mDialogSecCopy.setVisibility(View.GONE);
                }

                LectureActivity.this.mDialogSecReport.setVisibility(View.GONE);
                LectureActivity.this.mMenuDialog.show();
                return true;
            }
        });
        this.mModeChangeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Worked trace: from text mode (isAudioMode false), the input and emoji button
                // hide, the record button shows, the input panels close and the icon becomes the
                // text icon. The flag then flips to true, and the next tap reverses each step.
                if(LectureActivity.this.isAudioMode) {
                    LectureActivity.this.mChatSendEdit.setVisibility(View.VISIBLE);
                    LectureActivity.this.mChatEmojiBtn.setVisibility(View.VISIBLE);
                    LectureActivity.this.mAudioSendBtn.setVisibility(View.GONE);
                } else {
                    LectureActivity.this.mChatSendEdit.setVisibility(View.GONE);
                    LectureActivity.this.mChatEmojiBtn.setVisibility(View.GONE);
                    LectureActivity.this.mAudioSendBtn.setVisibility(View.VISIBLE);
                    LectureActivity.this.hideInputView();
                }

                if(LectureActivity.this.isAudioMode) {
                    LectureActivity.this.mModeChangeBtn.setImageResource(R.drawable.mode_change_btn_voice);
                } else {
                    LectureActivity.this.mModeChangeBtn.setImageResource(R.drawable.mode_change_btn_text);
                }

                LectureActivity.this.isAudioMode = !LectureActivity.this.isAudioMode;
            }
        });
        this.mChatEmojiBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Scrolls to the last row so the newest messages stay in view. The keyboard is
                // hidden before the panel is toggled so the two do not overlap.
                LectureActivity.this.mMessageList.getRefreshableView().setSelection(LectureActivity.this.mAdapter.getCount());
                if(LectureActivity.this.imm.isActive()) {
                    try {
                        LectureActivity.this.imm.hideSoftInputFromWindow(LectureActivity.this.mChatSendEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                LectureActivity.this.mEmojiView.showOrHideEmojiView();
            }
        });
        this.mAudioSendBtn.setOnFinishedRecordListener(new RecordButton.OnRecordStateListener() {
            public void onStartedRecord(String filePath) {
                // Any playback stops before recording starts, and the list jumps to its end.
                LectureActivity.this.stopPlaying(LectureActivity.this.mCurrentPlayMessage);
                LectureActivity.this.mMessageList.getRefreshableView().setSelection(LectureActivity.this.mAdapter.getCount());
            }

            public void onFinishedRecord(String filePath, int audioLength) {
                // If no file exists after recording, a recording-failure toast is shown and
                // nothing is sent.
                if(!FileUtil.isFileExist(filePath)) {
                    LectureActivity.this.showToast("录音失败，请在手机设置里开启“西留记”程序的录音权限，或检查手机存储是否已满，修正后重试", Toast.LENGTH_SHORT);
                } else {
                    final LectureMessage message = new LectureMessage();
                    message.uid = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid);
                    message.avatar = UserInfo.getCurrentUserInfo().mAvatar;
                    message.lectureId = LectureActivity.this.mLecture.id;
                    if(UserInfo.getCurrentUserInfo() != null && UserInfo.getCurrentUserInfo().mNickName != null) {
                        message.name = UserInfo.getCurrentUserInfo().mNickName;
                    }

                    message.content = filePath;
                    message.contentType = 3;
                    // audioLength is stored as size; getView uses it for the bubble width and for
                    // the length label.
                    message.size = audioLength;
                    message.status = 2;
                    message.token = UUID.randomUUID().toString();
                    LectureActivity.this.mMessages.add(message);
                    LectureActivity.this.mAdapter.notifyDataSetChanged();
                    LectureProcessor.getInstance().sendLectureMessage(LectureActivity.this, LectureActivity.this.mLecture.id, message, new LectureProcessor.OnSendLectureMessageListener() {
                        public void onSendLectureMessageFinished(int code, String msg, String mid, long time, LectureMessage message) {
                            if(code == 0) {
                                message.status = 1;
                            } else if(code == -2) {
                                message.status = 3;
                                String showMsg = msg == null || msg.equals("")?"消息发送失败，请稍后重试。":msg;
                                LectureActivity.this.showToast(showMsg, Toast.LENGTH_SHORT);
                            } else if(code < 0) {
                                message.status = 2;
                                LectureActivity.this.showToast("消息发送失败，请稍后重试。", Toast.LENGTH_SHORT);
                            }

                            message.id = mid;
                            LectureActivity.this.mAdapter.notifyDataSetChanged();
                        }
                    });
                }

            }
        });
        this.mSendImageBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LectureActivity.this.mMessageList.getRefreshableView().setSelection(LectureActivity.this.mAdapter.getCount());
                // The button is a send button only while the input holds non-blank text; otherwise
                // it opens the photo picker, whose result arrives in onActivityResult.
                if(LectureActivity.this.isSendTextMode) {
                    final LectureMessage message = new LectureMessage();
                    message.uid = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid);
                    message.avatar = UserInfo.getCurrentUserInfo().mAvatar;
                    message.lectureId = LectureActivity.this.mLecture.id;
                    if(UserInfo.getCurrentUserInfo() != null && UserInfo.getCurrentUserInfo().mNickName != null) {
                        message.name = UserInfo.getCurrentUserInfo().mNickName;
                    }

                    // The untrimmed text is sent. The message is added before the input is
                    // cleared, and clearing the text makes the TextWatcher switch the button back
                    // to image mode.
                    message.content = LectureActivity.this.mChatSendEdit.getText().toString();
                    message.contentType = 1;
                    message.status = 2;
                    message.token = UUID.randomUUID().toString();
                    LectureActivity.this.mMessages.add(message);
                    LectureActivity.this.mAdapter.notifyDataSetChanged();
                    LectureActivity.this.hideInputView();
                    LectureActivity.this.mChatSendEdit.setText("");
                    LectureActivity.this.mChatSendEdit.clearFocus();
                    LectureProcessor.getInstance().sendLectureMessage(LectureActivity.this, LectureActivity.this.mLecture.id, message, new LectureProcessor.OnSendLectureMessageListener() {
                        public void onSendLectureMessageFinished(int code, String msg, String mid, long time, LectureMessage message) {
                            if(code == 0) {
                                message.status = 1;
                            } else if(code == -2) {
                                message.status = 3;
                                String showMsg = msg == null || msg.equals("")?"消息发送失败，请稍后重试。":msg;
                                LectureActivity.this.showToast(showMsg, Toast.LENGTH_SHORT);
                            } else if(code < 0) {
                                message.status = 2;
                                LectureActivity.this.showToast("消息发送失败，请稍后重试。", Toast.LENGTH_SHORT);
                            }

                            message.id = mid;
                            LectureActivity.this.mAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    LectureActivity.this.hideInputView();
                    ImageCutter.pickPhoto(LectureActivity.this);
                }

            }
        });
        this.mChatSendEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Example: "  " trims to empty and keeps image mode, while " hi" switches to send
                // mode.
                String sendText = s.toString();
                if(!sendText.trim().equals("")) {
                    LectureActivity.this.mSendImageBtn.setImageResource(R.drawable.send_text_btn_d);
                    LectureActivity.this.isSendTextMode = true;
                } else {
                    LectureActivity.this.mSendImageBtn.setImageResource(R.drawable.input_image_btn);
                    LectureActivity.this.isSendTextMode = false;
                }

            }
        });
        this.mChatSendEdit.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                LectureActivity.this.mMessageList.getRefreshableView().setSelection(LectureActivity.this.mAdapter.getCount());
                // On the touch-up action (MotionEvent.ACTION_UP is 1), the keyboard is requested
                // and the emoji panel hidden. Returning false lets the EditText handle the touch
                // itself.
                if(event.getAction() == 1) {
                    LectureActivity.this.imm.showSoftInput(v, 2);
                    LectureActivity.this.mEmojiView.hideEmojiView();
                }

                return false;
            }
        });
    }

    /**
     * Compares the user id with each moderator's userId by exact equality; a null moderator list
     * returns false.
     */
    private boolean isLectureModerator(String ownId) {
        if(this.mLecture.moderators == null) {
            return false;
        }

        for(ChatUser chatUser : this.mLecture.moderators) {
            if(chatUser.userId.equals(ownId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Contents of all loaded image messages in chat order, without duplicates.
     */
    private ArrayList<String> collectLectureImages() {
        // Example: image A, a text, image B, then image A again give [A, B]; the contains check
        // keeps the first place of a repeated content.
        ArrayList<String> images = new ArrayList<>();
        for(LectureMessage message : this.mMessages) {
            if(message.contentType == 2 && !images.contains(message.content)) {
                images.add(message.content);
            }
        }

        return images;
    }

    private void hideInputView() {
        // Closes the emoji panel if it is open, and the keyboard if the input method is active. If
        // nothing has focus, the null view throws inside the try and the exception is only logged.
        if(this.mEmojiView.isEmojiViewShow()) {
            this.mEmojiView.showOrHideEmojiView();
        }

        if(this.imm.isActive()) {
            try {
                this.imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void joinLecture() {
        // All three loaders are blocked until the join answers, so no message request goes out
        // before joining.
        this.isLoading = true;
        LectureProcessor.getInstance().joinLecture(this, this.mLecture.id, new LectureProcessor.OnLectureControlListener() {
            public void onLectureControlFinished(int code, int errCode, String errMsg) {
                LectureActivity.this.isLoading = false;
                // Only code and errCode both 0 count as joined. The push service gets the lecture
                // id, then an existing list is topped up with newer messages and an empty list is
                // loaded from scratch.
                if(code == 0 && errCode == 0) {
                    Intent intent = new Intent(LectureActivity.this, ICometLectureService.class);
                    intent.putExtra("lectureId", LectureActivity.this.mLecture.id);
                    LectureActivity.this.startService(intent);
                    if(LectureActivity.this.mMessages != null && LectureActivity.this.mMessages.size() > 0) {
                        LectureActivity.this.loadUnReadMessageData();
                    } else {
                        LectureActivity.this.loadMessageData();
                    }
                } else {
                    // Each known errCode shows its own toast; other failures finish without a
                    // toast.
                    if(errCode == -10000) {
                        Toast.makeText(LectureActivity.this, "讲座状态异常，请稍后重试", Toast.LENGTH_SHORT).show();
                    } else if(errCode == -10001) {
                        Toast.makeText(LectureActivity.this, "无权限加入讲座，请稍后重试", Toast.LENGTH_SHORT).show();
                    } else if(errCode == -10009) {
                        Toast.makeText(LectureActivity.this, "讲座状态异常，请稍后重试", Toast.LENGTH_SHORT).show();
                    } else if(errCode == -10002) {
                        Toast.makeText(LectureActivity.this, "讲座不存在，请稍后重试", Toast.LENGTH_SHORT).show();
                    }

                    LectureActivity.this.finish();
                }

            }
        });
    }

    private void loadMessageData() {
        // A pull while a load is running only ends the refresh animation.
        if(this.isLoading) {
            this.mMessageList.onRefreshComplete();
        } else {
            this.mListLoadingContent.setVisibility(View.VISIBLE);
            this.mEmptyView.setVisibility(View.GONE);
            this.mListErrorContent.setVisibility(View.GONE);
            this.isLoading = true;
            LectureProcessor.getInstance().getLectureMessages(this, this.mLecture.id, "0", -20, "", new LectureProcessor.OnLectureMessagesListener() {
                public void onLectureMessagesFinished(int code, String msg, List<LectureMessage> msgList) {
                    LectureActivity.this.mListLoadingContent.setVisibility(View.GONE);
                    LectureActivity.this.mMessageList.onRefreshComplete();
                    LectureActivity.this.isLoading = false;
                    // A non-empty result replaces the whole list and scrolls to the end. An empty
                    // result keeps what is shown; only when the list is still empty does it show
                    // the error view (non-zero code) or the empty view (code 0).
                    if(msgList != null && msgList.size() > 0) {
                        LectureActivity.this.mMessages.clear();
                        LectureActivity.this.mMessages.addAll(msgList);
                        LectureActivity.this.mAdapter.notifyDataSetChanged();
                        LectureActivity.this.mMessageList.getRefreshableView().setSelection(LectureActivity.this.mAdapter.getCount());
                    } else if(LectureActivity.this.mMessages.isEmpty()) {
                        if(code != 0) {
                            LectureActivity.this.mListErrorContent.setVisibility(View.VISIBLE);
                        } else {
                            LectureActivity.this.mEmptyView.setVisibility(View.VISIBLE);
                        }
                    }

                }
            });
        }

    }

    private void loadMoreMessageData() {
        if(this.isLoading) {
            this.mMessageList.onRefreshComplete();
        } else {
            this.mEmptyView.setVisibility(View.GONE);
            this.mListErrorContent.setVisibility(View.GONE);
            this.isLoading = true;
            // Paging starts from the oldest loaded message.
            String lastMessageId = this.mMessages.isEmpty() ? null : this.mMessages.get(0).id;
            boolean isNumber = true;

            try {
                // The id must parse as a positive int: "57" passes, while null, "", "0", "-3" or
                // "abc" fail and the pull ends without a request. A message whose send callback
                // has not returned has no id yet.
                int id = Integer.parseInt(lastMessageId);
                if(id <= 0) {
                    isNumber = false;
                }
            } catch (Exception e) {
                isNumber = false;
            }

            if(lastMessageId != null && !lastMessageId.equals("") && isNumber) {
                LectureProcessor.getInstance().getLectureMessages(this, this.mLecture.id, lastMessageId, -20, "", new LectureProcessor.OnLectureMessagesListener() {
                    public void onLectureMessagesFinished(int code, String msg, List<LectureMessage> msgList) {
                        LectureActivity.this.mMessageList.onRefreshComplete();
                        LectureActivity.this.isLoading = false;
                        if(msgList != null && msgList.size() > 0) {
                            // Older messages go in front. setSelection(msgList.size()) keeps the
                            // row that was first at the top; for example, after 20 inserts, row 20
                            // is the old row 0.
                            LectureActivity.this.mMessages.addAll(0, msgList);
                            LectureActivity.this.mAdapter.notifyDataSetChanged();
                            LectureActivity.this.mMessageList.getRefreshableView().requestFocusFromTouch();
                            LectureActivity.this.mMessageList.getRefreshableView().setSelection(msgList.size());
                        }

                    }
                });
            } else {
                this.mMessageList.onRefreshComplete();
                this.isLoading = false;
            }
        }

    }

    private void loadUnReadMessageData() {
        if(this.isLoading) {
            this.mMessageList.onRefreshComplete();
        } else {
            this.mEmptyView.setVisibility(View.GONE);
            this.mListErrorContent.setVisibility(View.GONE);
            this.isLoading = true;
            // Asks for up to 20 messages after the newest one in the list, using the same
            // positive-integer id check as paging.
            String lastMessageId = this.mMessages.isEmpty() ? null : (this.mMessages.get(this.mMessages.size() - 1)).id;
            boolean isNumber = true;

            try {
                int id = Integer.parseInt(lastMessageId);
                if(id <= 0) {
                    isNumber = false;
                }
            } catch (Exception e) {
                isNumber = false;
            }

            if(lastMessageId != null && !lastMessageId.equals("") && isNumber) {
                LectureProcessor.getInstance().getLectureMessages(this, this.mLecture.id, lastMessageId, 20, "", new LectureProcessor.OnLectureMessagesListener() {
                    public void onLectureMessagesFinished(int code, String msg, List<LectureMessage> msgList) {
                        LectureActivity.this.mMessageList.onRefreshComplete();
                        LectureActivity.this.isLoading = false;
                        if(msgList != null && msgList.size() > 0) {
                            for(LectureMessage message : msgList) {
                                // Messages already in the list are removed before the batch is
                                // appended, so a message fetched twice appears once, in its new
                                // place at the end; the match relies on LectureMessage.equals. The
                                // view is not scrolled here, so the transcript mode decides
                                // whether the list follows the new rows.
                                if(LectureActivity.this.mMessages.contains(message)) {
                                    LectureActivity.this.mMessages.remove(message);
                                }
                            }

                            LectureActivity.this.mMessages.addAll(msgList);
                            LectureActivity.this.mAdapter.notifyDataSetChanged();
                        }

                    }
                });
            } else {
                this.mMessageList.onRefreshComplete();
                this.isLoading = false;
            }
        }

    }

    private void playAudio(LectureMessage message, final boolean isSeek) {
        MobclickAgent.onEvent(this, "lectureAudioPlay");
        // The analytics event is logged even when the message is null or has no content; in those
        // cases nothing plays.
        if(message != null && message.content != null && !message.content.equals("")) {
            try {
                // A clip that is already playing is stopped and its row reset before this one
                // starts.
                if(this.mPlayer != null && this.mPlayer.isPlaying()) {
                    this.stopPlaying(this.mCurrentPlayMessage);
                }

                // The flag is set and the list redrawn before preparation, so the row animates at
                // once while the source loads.
                message.isPlaying = true;
                this.mCurrentPlayMessage = message;
                this.mAdapter.notifyDataSetChanged();
                Loger.d("AudioMessage", "playAudio call!!");
                this.mPlayer = new MediaPlayer();
                this.mPlayer.setDataSource(message.content);
                // prepareAsync() returns at once and playback starts in onPrepared. A failed
                // preparation ends in the completion listener. Only IOException is caught here.
                this.mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        // isSeek skips the first second of clips longer than one second: a 5000 ms
                        // clip starts at 1000 ms, while a 900 ms clip starts at 0. Taps pass true;
                        // the restart from onSensorChanged passes false.
                        if(mp.getDuration() > 1000 && isSeek) {
                            mp.seekTo(1000);
                        }
                    }
                });
                this.mPlayer.prepareAsync();

                this.mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        LectureActivity.this.stopPlaying(LectureActivity.this.mCurrentPlayMessage);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                // If the source cannot be set, the row's playing state is cleared and the player
                // released.
                this.stopPlaying(message);
            }

        }
    }

    private void stopPlaying(LectureMessage message) {
        // Clears the row's playing flag and redraws. A null message skips the adapter, which
        // matters when the adapter was never created.
        if(message != null) {
            message.isPlaying = false;
            this.mAdapter.notifyDataSetChanged();
            Loger.d("AudioMessage", "stopPlaying call!!");
        }

        this.mCurrentPlayMessage = null;
        if(this.mPlayer != null) {
            try {
                // stop() throws IllegalStateException on a player that is not prepared, for
                // example while prepareAsync is still running. The exception is logged, and the
                // player is still released and dropped.
                this.mPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            this.mPlayer.release();
            this.mPlayer = null;
        }

    }

    /**
     * Built on the first long press only; mTempMessage must be set before the dialog is shown.
     */
    private void initMenuDialog() {
        this.mMenuDialog = new Dialog(this);
        this.mMenuDialog.requestWindowFeature(1);
        this.mMenuDialog.setContentView(R.layout.dialog_timeline_menu);
        this.mDialogSecReport = this.mMenuDialog.findViewById(R.id.sec_report);
        this.mDialogSecDelete = this.mMenuDialog.findViewById(R.id.sec_delete);
        this.mDialogSecCopy = this.mMenuDialog.findViewById(R.id.sec_copy);
        this.mDialogSecDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A successful delete reloads the whole list from the server instead of removing
                // the row locally. The dialog closes at once in every case.
                if(LectureActivity.this.mTempMessage != null && !LectureActivity.this.mTempMessage.equals("")) {
                    LectureProcessor.getInstance().removeLectureMessage(LectureActivity.this, LectureActivity.this.mTempMessage.id, new LectureProcessor.OnLectureControlListener() {
                        public void onLectureControlFinished(int code, int errCode, String errMsg) {
                            if(code == 0) {
                                LectureActivity.this.showToast("删除成功", Toast.LENGTH_SHORT);
                                LectureActivity.this.loadMessageData();
                            } else {
                                LectureActivity.this.showToast("删除失败，请稍后重试", Toast.LENGTH_SHORT);
                            }

                        }
                    });
                }

                LectureActivity.this.mMenuDialog.dismiss();
            }
        });
        this.mDialogSecCopy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Puts the pressed message's content on the clipboard as plain text.
                ClipboardManager cmb = (ClipboardManager)LectureActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(LectureActivity.this.mTempMessage.content);
                LectureActivity.this.showToast("内容已复制到剪贴板", Toast.LENGTH_SHORT);
                LectureActivity.this.mMenuDialog.dismiss();
            }
        });
    }

    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Pulling down at the top of the list loads the page before the oldest message.
        this.loadMoreMessageData();
    }

    /**
     * Never called, since the list allows pulling from the start only.
     */
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
    }

    public void onSensorChanged(SensorEvent event) {
        // Proximity sensor: route audio to the earpiece when something is near, otherwise to the speaker
        float distance = event.values[0];
        // A reading equal to or above the sensor's maximum range counts as far and keeps the
        // speaker. Any smaller value turns the speaker off and sets call mode, so audio goes to
        // the earpiece.
        if(distance >= this.mSensor.getMaximumRange()) {
            this.audioManager.setSpeakerphoneOn(true);
            this.audioManager.setMode(AudioManager.MODE_NORMAL);
        } else {
            this.audioManager.setSpeakerphoneOn(false);
            this.audioManager.setMode(AudioManager.MODE_IN_CALL);
        }

        // The current clip is stopped and played again from its start after one second on the new
        // route. Example: 12 s into a clip, covering the sensor stops it, and about 1 s later it
        // restarts at 0 through the earpiece.
        if(this.mCurrentPlayMessage != null) {
            final LectureMessage tempMsg = this.mCurrentPlayMessage;
            this.stopPlaying(tempMsg);
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    LectureActivity.this.playAudio(tempMsg, false);
                }
            }, 1000L);
        }

    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Registered in initData for ICometLectureService.ACTION_LECTURE_MESSAGE_ARRIVED.
     */
    private class InnerMessageReceiver extends BroadcastReceiver {
        private InnerMessageReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            // The action is compared ignoring case, but only a content extra equal to this exact
            // command text, spacing included, loads newer messages; other pushes are ignored.
            if(intent.getAction().equalsIgnoreCase(ICometLectureService.ACTION_LECTURE_MESSAGE_ARRIVED) && intent.getStringExtra("content").equals("{\"cmd\" : \"CMD_UPDATE\"}")) {
                LectureActivity.this.loadUnReadMessageData();
            }

        }
    }

    /**
     * Reads mMessages directly, so each change to the list must be followed by
     * notifyDataSetChanged, as the loaders and send callbacks do.
     */
    private class LetterListAdapter extends BaseAdapter {
        private LetterListAdapter() {
        }

        public int getCount() {
            // Reports zero rows until initData creates the list.
            return LectureActivity.this.mMessages != null?LectureActivity.this.mMessages.size():0;
        }

        public LectureMessage getItem(int position) {
            // Returns null for positions past the end of the list; getView checks for null before
            // binding.
            return LectureActivity.this.mMessages != null && LectureActivity.this.mMessages.size() > 0 && LectureActivity.this.mMessages.size() > position?LectureActivity.this.mMessages.get(position):null;
        }

        public long getItemId(int position) {
            // Rows have no stable id; the position serves as the id.
            return (long)position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LectureActivity.ViewHolder holder;
            // Each row is inflated once and its child views are cached in a ViewHolder tag.
            // Recycled rows reuse them, so each branch below has to set visibility and listeners
            // again.
            if(convertView == null) {
                holder = LectureActivity.this.new ViewHolder();
                convertView = LayoutInflater.from(LectureActivity.this).inflate(R.layout.view_chat_message_item, (ViewGroup)null);
                holder.message_date = (TextView)convertView.findViewById(R.id.message_date);
                holder.message_left = convertView.findViewById(R.id.message_left);
                holder.avatar_left = (ImageView)convertView.findViewById(R.id.avatar_left);
                holder.image_left = (ImageView)convertView.findViewById(R.id.image_left);
                holder.audio_left = (ImageView)convertView.findViewById(R.id.audio_left);
                holder.audio_play_left = (ImageView)convertView.findViewById(R.id.audio_play_left);
                holder.content_left = (TextView)convertView.findViewById(R.id.content_left);
                holder.nickName_left = (TextView)convertView.findViewById(R.id.nick_name_left);
                holder.menu_left = (ImageView)convertView.findViewById(R.id.menu_left);
                holder.desc_left = (TextView)convertView.findViewById(R.id.desc_left);
                holder.unread_left = (ImageView)convertView.findViewById(R.id.unread_left);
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
            } else {
                holder = (LectureActivity.ViewHolder)convertView.getTag();
            }

            final LectureMessage message = this.getItem(position);
            if(message != null) {
                // message.date is in seconds (it is multiplied by 1000 before formatting), so a
                // header appears when the gap to the previous message exceeds two minutes. For
                // example, with dates 1000, 1050 and 1200, headers show at 1000 and 1200 but not
                // at 1050. The previous row is read by position, so headers do not depend on the
                // order getView runs.
                long previousDate = position > 0 ? this.getItem(position - 1).date : 0L;
                if(message.date > 0L && Math.abs(message.date - previousDate) > 120L) {
                    holder.message_date.setVisibility(View.VISIBLE);
                    // The header drops the first five and the last three characters of the
                    // formatted date-time string.
                    String time = DateUtil.getStringDateTime(message.date * 1000L);
                    holder.message_date.setText(time.substring(5, time.length() - 3));
                } else {
                    holder.message_date.setVisibility(View.GONE);
                }

                String userId = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid);
                // Rows from the current user go on the right and all others on the left; the id
                // comparison ignores case.
                if(message.uid.equalsIgnoreCase(userId)) {
                    holder.message_left.setVisibility(View.GONE);
                    holder.message_right.setVisibility(View.VISIBLE);
                    String url = FileUtil.prepareImageUrl(LectureActivity.this, message.avatar, 50, 50);
                    ImageLoader.getInstance().displayImage(url, holder.avatar_right, LectureActivity.this.mOptions);
                    // Status 2 hides the action icon, status 3 shows a resend button that sends
                    // this same message object again, status 4 shows an error icon, and any other
                    // status hides the icon.
                    if(message.status == 2) {
                        holder.menu_right.setVisibility(View.GONE);
                    } else if(message.status == 3) {
                        holder.menu_right.setVisibility(View.VISIBLE);
                        holder.menu_right.setImageResource(R.drawable.resend_msg_btn);
                        holder.menu_right.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // A resend reuses the message and its token. Its callback applies
                                // the same status rules as a first send, except that code -2 shows
                                // the server text with no default fallback.
                                LectureProcessor.getInstance().sendLectureMessage(LectureActivity.this, LectureActivity.this.mLecture.id, message, new LectureProcessor.OnSendLectureMessageListener() {
                                    public void onSendLectureMessageFinished(int code, String msg, String mid, long time, LectureMessage message) {
                                        if(code == 0) {
                                            message.status = 1;
                                        } else if(code == -2) {
                                            message.status = 3;
                                            LectureActivity.this.showToast(msg, Toast.LENGTH_SHORT);
                                        } else if(code < 0) {
                                            message.status = 2;
                                            LectureActivity.this.showToast("消息发送失败，请稍后重试。", Toast.LENGTH_SHORT);
                                        }

                                        message.id = mid;
                                        LectureActivity.this.mAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        });
                    } else if(message.status == 4) {
                        holder.menu_right.setVisibility(View.VISIBLE);
                        holder.menu_right.setImageResource(R.drawable.voice_error);
                    } else {
                        holder.menu_right.setVisibility(View.GONE);
                    }

                    if(message.name != null && !message.name.equals("")) {
                        holder.nickName_right.setVisibility(View.VISIBLE);
                        holder.nickName_right.setText(message.name);
                    } else {
                        holder.nickName_right.setVisibility(View.GONE);
                    }

                    // A playing message loads the animation drawable and starts it. Otherwise any
                    // running animation is stopped and the static icon set, which a recycled row
                    // needs.
                    if(message.isPlaying) {
                        holder.audio_play_right.setImageResource(R.drawable.right_audio_play_anim);
                        AnimationDrawable rightPlay = (AnimationDrawable)holder.audio_play_right.getDrawable();
                        rightPlay.start();
                    } else {
                        Drawable rightPlay = holder.audio_play_right.getDrawable();
                        if(rightPlay != null && rightPlay instanceof AnimationDrawable) {
                            ((AnimationDrawable)rightPlay).stop();
                        }

                        holder.audio_play_right.setImageResource(R.drawable.audio_msg_play_self_3);
                    }

                    if(message.contentType == 1) {
                        holder.image_right.setVisibility(View.GONE);
                        holder.content_right.setVisibility(View.VISIBLE);
                        holder.audio_right.setVisibility(View.GONE);
                        holder.audio_play_right.setVisibility(View.GONE);
                        holder.content_right.setGravity(19);
                        holder.desc_right.setVisibility(View.GONE);
                        SpannableString spannableString = EmojiConversionUtil.getInstance(LectureActivity.this).getExpressionString(LectureActivity.this, message.content, 20);
                        holder.content_right.setText(spannableString);
                        // Removes any click listener left on the text view, so text bubbles do
                        // nothing when tapped.
                        holder.content_right.setOnClickListener((View.OnClickListener)null);
                    } else if(message.contentType == 3) {
                        holder.image_right.setVisibility(View.GONE);
                        holder.content_right.setVisibility(View.GONE);
                        holder.audio_right.setVisibility(View.VISIBLE);
                        holder.audio_play_right.setVisibility(View.VISIBLE);
                        holder.desc_right.setVisibility(View.VISIBLE);
                        // The bubble widens with the clip: on a 1080-px-wide screen, size 10 gives
                        // 360 + 30 = 390 px. Both the icon and its parent are widened, and the
                        // label shows the size followed by a quote mark.
                        holder.audio_right.getLayoutParams().width = LectureActivity.this.mBaseWidth + message.size * 3;
                        holder.audio_right_parent.getLayoutParams().width = LectureActivity.this.mBaseWidth + message.size * 3;
                        holder.audio_right.getParent().requestLayout();
                        holder.desc_right.setText(message.size + "\'");
                        holder.audio_right.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Tapping the clip that is playing stops it; tapping another stops
                                // the current clip and starts this one. Only status 1 messages
                                // play, so an unsent recording does not start.
                                boolean isCurrentPlay = false;
                                if(LectureActivity.this.mCurrentPlayMessage != null) {
                                    if(message.equals(LectureActivity.this.mCurrentPlayMessage)) {
                                        isCurrentPlay = true;
                                    }

                                    LectureActivity.this.stopPlaying(LectureActivity.this.mCurrentPlayMessage);
                                    if(isCurrentPlay) {
                                        return;
                                    }
                                }

                                if(message.status == 1) {
                                    LectureActivity.this.playAudio(message, true);
                                }

                            }
                        });
                    } else if(message.contentType == 2) {
                        holder.image_right.setVisibility(View.VISIBLE);
                        holder.content_right.setVisibility(View.GONE);
                        holder.audio_right.setVisibility(View.GONE);
                        holder.audio_play_right.setVisibility(View.GONE);
                        holder.desc_right.setVisibility(View.GONE);
                        // Content without an http or https prefix is a local file, as set for a
                        // freshly picked image, and is decoded from disk; URLs go through the
                        // image loader.
                        if(!message.content.startsWith("http://") && !message.content.startsWith("https://")) {
                            holder.image_right.setImageBitmap(ImageUtil.getInstance().getImageByPathFromLocal(message.content));
                        } else {
                            ImageLoader.getInstance().displayImage(message.content, holder.image_right, LectureActivity.this.mOptions);
                        }

                        holder.image_right.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(LectureActivity.this, ImagePagerActivity.class);
                                // The list is built from all loaded messages in chat order, so the
                                // index points to this image's place in the chat.
                                LectureActivity.this.lectureImages = LectureActivity.this.collectLectureImages();
                                int index = LectureActivity.this.lectureImages.indexOf(message.content);
                                intent.putExtra("image_urls", LectureActivity.this.lectureImages);
                                intent.putExtra("image_index", index);
                                LectureActivity.this.startActivity(intent);
                            }
                        });
                    }
                } else {
                    holder.message_left.setVisibility(View.VISIBLE);
                    holder.message_right.setVisibility(View.GONE);
                    String url = FileUtil.prepareImageUrl(LectureActivity.this, message.avatar, 50, 50);
                    ImageLoader.getInstance().displayImage(url, holder.avatar_left, LectureActivity.this.mOptions);
                    // Only others' avatars open a user detail page, using the sender id of the
                    // message.
                    holder.avatar_left.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            TUserDetailActivity.toDetail(LectureActivity.this, message.uid);
                        }
                    });
                    // The status icons follow the same rules as on the right side, including
                    // resend on status 3.
                    if(message.status == 2) {
                        holder.menu_left.setVisibility(View.GONE);
                    } else if(message.status == 3) {
                        holder.menu_left.setVisibility(View.VISIBLE);
                        holder.menu_left.setImageResource(R.drawable.resend_msg_btn);
                        holder.menu_left.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                LectureProcessor.getInstance().sendLectureMessage(LectureActivity.this, LectureActivity.this.mLecture.id, message, new LectureProcessor.OnSendLectureMessageListener() {
                                    public void onSendLectureMessageFinished(int code, String msg, String mid, long time, LectureMessage message) {
                                        if(code == 0) {
                                            message.status = 1;
                                        } else if(code == -2) {
                                            message.status = 3;
                                            LectureActivity.this.showToast(msg, Toast.LENGTH_SHORT);
                                        } else if(code < 0) {
                                            message.status = 2;
                                            LectureActivity.this.showToast("消息发送失败，请稍后重试。", Toast.LENGTH_SHORT);
                                        }

                                        message.id = mid;
                                        LectureActivity.this.mAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        });
                    } else if(message.status == 4) {
                        holder.menu_left.setVisibility(View.VISIBLE);
                        holder.menu_left.setImageResource(R.drawable.voice_error);
                    } else {
                        holder.menu_left.setVisibility(View.GONE);
                    }

                    if(message.isPlaying) {
                        holder.audio_play_left.setImageResource(R.drawable.left_audio_play_anim);
                        AnimationDrawable leftPlay = (AnimationDrawable)holder.audio_play_left.getDrawable();
                        leftPlay.start();
                    } else {
                        Drawable leftPlay = holder.audio_play_left.getDrawable();
                        if(leftPlay != null && leftPlay instanceof AnimationDrawable) {
                            ((AnimationDrawable)leftPlay).stop();
                        }

                        holder.audio_play_left.setImageResource(R.drawable.audio_msg_play_3);
                    }

                    if(message.name != null && !message.name.equals("")) {
                        holder.nickName_left.setVisibility(View.VISIBLE);
                        holder.nickName_left.setText(message.name);
                    } else {
                        holder.nickName_left.setVisibility(View.GONE);
                    }

                    if(message.contentType == 3) {
                        // The unread dot shows only on others' audio messages not yet recorded as
                        // read; the tap handler below records them.
                        if(LectureUnReadManager.getInstance(LectureActivity.this).isMessageRead(message)) {
                            holder.unread_left.setVisibility(View.GONE);
                        } else {
                            holder.unread_left.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.unread_left.setVisibility(View.GONE);
                    }

                    if(message.contentType == 1) {
                        holder.image_left.setVisibility(View.GONE);
                        holder.content_left.setVisibility(View.VISIBLE);
                        holder.audio_left.setVisibility(View.GONE);
                        holder.audio_play_left.setVisibility(View.GONE);
                        holder.content_left.setGravity(19);
                        holder.desc_left.setVisibility(View.GONE);
                        holder.content_left.setTextColor(Color.BLACK);
                        SpannableString spannableString = EmojiConversionUtil.getInstance(LectureActivity.this).getExpressionString(LectureActivity.this, message.content, 20);
                        holder.content_left.setText(spannableString);
                    } else if(message.contentType == 3) {
                        holder.image_left.setVisibility(View.GONE);
                        holder.content_left.setVisibility(View.GONE);
                        holder.audio_left.setVisibility(View.VISIBLE);
                        holder.audio_play_left.setVisibility(View.VISIBLE);
                        holder.desc_left.setVisibility(View.VISIBLE);
                        // Follows the same width rule as the right side, but only the icon is
                        // widened, because the holder has no parent view for the left audio
                        // bubble.
                        holder.audio_left.getLayoutParams().width = LectureActivity.this.mBaseWidth + message.size * 3;
                        holder.audio_left.getParent().requestLayout();
                        holder.desc_left.setText(message.size + "\'");
                        holder.audio_left.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                boolean isCurrentPlay = false;
                                if(LectureActivity.this.mCurrentPlayMessage != null) {
                                    if(message.equals(LectureActivity.this.mCurrentPlayMessage)) {
                                        isCurrentPlay = true;
                                    }

                                    LectureActivity.this.stopPlaying(LectureActivity.this.mCurrentPlayMessage);
                                    if(isCurrentPlay) {
                                        return;
                                    }
                                }

                                if(message.status == 1) {
                                    LectureActivity.this.playAudio(message, true);
                                    // The read record is added after playAudio has already redrawn
                                    // the list, so the dot disappears on a later redraw, such as
                                    // when playback stops.
                                    LectureUnReadManager.getInstance(LectureActivity.this).addRecord(message);
                                }

                            }
                        });
                    } else if(message.contentType == 2) {
                        holder.image_left.setVisibility(View.VISIBLE);
                        holder.content_left.setVisibility(View.GONE);
                        holder.audio_left.setVisibility(View.GONE);
                        holder.audio_play_left.setVisibility(View.GONE);
                        holder.desc_left.setVisibility(View.GONE);
                        // Local paths are decoded from disk and URLs loaded through the shared
                        // options, as on the right side.
                        if(!message.content.startsWith("http://") && !message.content.startsWith("https://")) {
                            holder.image_left.setImageBitmap(ImageUtil.getInstance().getImageByPathFromLocal(message.content));
                        } else {
                            ImageLoader.getInstance().displayImage(message.content, holder.image_left, LectureActivity.this.mOptions);
                        }

                        holder.image_left.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(LectureActivity.this, ImagePagerActivity.class);
                                LectureActivity.this.lectureImages = LectureActivity.this.collectLectureImages();
                                int index = LectureActivity.this.lectureImages.indexOf(message.content);
                                intent.putExtra("image_urls", LectureActivity.this.lectureImages);
                                intent.putExtra("image_index", index);
                                LectureActivity.this.startActivity(intent);
                            }
                        });
                    }
                }
            }

            return convertView;
        }
    }

    /**
     * Holds one row's child views. The left side has an unread dot and the right side has an audio
     * parent view; neither has a counterpart on the other side.
     */
    private class ViewHolder {
        public TextView message_date;
        public View message_left;
        public View message_right;
        public ImageView avatar_left;
        public ImageView avatar_right;
        public ImageView image_left;
        public ImageView image_right;
        public ImageView audio_left;
        public ImageView audio_right;
        public ImageView audio_play_left;
        public ImageView audio_play_right;
        public TextView content_left;
        public TextView content_right;
        public ImageView unread_left;
        public TextView nickName_left;
        public TextView nickName_right;
        public ImageView menu_left;
        public ImageView menu_right;
        public TextView desc_left;
        public TextView desc_right;
        public RelativeLayout audio_right_parent;

        private ViewHolder() {
        }
    }
}
