/*
 * Lets the user compose a timeline post from text and image paths, with the picker capped at nine,
 * and hands it to TimeLineProcessor for sending. Callers open it through the static starters with
 * a start mode. initData uses that mode to preload image paths, prefill a question tag, or wrap an
 * incoming string in # signs. The selected paths live in one list field that the adapter, the
 * delete callbacks, the picker result and the send call all read, so any change to that list must
 * be followed by notifyDataSetChanged. A successful send broadcasts ACTION_REFRESH_DATA locally
 * and closes the screen.
 */
package com.zaldalix.xiliuji.ui.activities.timeline;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zaltador.android.core.BaseActivity;
import com.zaltador.android.tools.system.SystemUtil;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaldalix.xiliuji.MegaApplication;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.processor.FileUtil;
import com.zaldalix.xiliuji.processor.timeline.TimeLineProcessor;
import com.zaldalix.xiliuji.widget.EmojiInputView;
import com.zaldalix.xiliuji.widget.HorizontalListView;
import com.zaldalix.xiliuji.widget.SelectImageView;

import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/**
 * The start-mode constants below are the values callers pass to the static starters; any other
 * value falls through to the text branch in initData.
 */
public class SendTimeLineActivity extends BaseActivity {

    /**
     * 发表文本
     */
    public static final int SEND_MODE_TEXT = 0;
    /**
     * 从相册选择发表图片
     */
    public static final int SEND_MODE_GALLERY = 1;
    /**
     * 拍照发表图片
     */
    public static final int SEND_MODE_CAMERA = 2;

    /**
     * 发表话题
     */
    public static final int SEND_MODE_TOPIC = 3;

    /**
     * 发表消息的模式
     */
    private static final String KEY_START_MODE = "KEY_START_MODE";

    /**
     * 传入的字符串，作为话题插入编辑框
     */
    public static final String KEY_START_STRING = "KEY_START_STRING";

    /**
     * 传入已选图片路径的KEY
     */
    private static final String KEY_SELECT_IMAGES = "KEY_SELECT_IMAGES";

    private static final int MAX_UPLOAD_IMAGE_COUNT = 9;

    private SubTitleBar mTitleBar;
    private EditText mSendEdit;
    private HorizontalListView mHorizonListView;
    private ArrayList<String> mSelectedPaths;
    private SelectImageAdapter mAdapter;
    private EmojiInputView mEmojiView;
    private InputMethodManager imm;
    private Dialog recordIndicator;

    // 图片选取的request code
    private static final int REQUEST_CODE_PICK = 0;

    /**
     * Opens the composer without preselected images; in gallery or camera mode the strip is then
     * shown holding only the add cell.
     */
    public static void startSendTimeLineActivity(Context context, int startMode) {
        Intent intent = new Intent(context, SendTimeLineActivity.class);
        intent.putExtra(KEY_START_MODE, startMode);
        context.startActivity(intent);
    }

    /**
     * The paths are read only when startMode is SEND_MODE_GALLERY or SEND_MODE_CAMERA, so in the
     * other modes they are ignored.
     */
    public static void startSendTimeLineActivity(Context context, int startMode, ArrayList<String> selectedImagePaths) {
        Intent intent = new Intent(context, SendTimeLineActivity.class);
        intent.putExtra(KEY_START_MODE, startMode);
        intent.putExtra(KEY_SELECT_IMAGES, selectedImagePaths);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_time_line);

        // Order matters: initData uses the views found by initView, and the listeners use mAdapter
        // and imm, which initData creates.
        initView();
        initData();
        initListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 重写返回键操作
     */
    @Override
    public void onBackPressed() {
        //表情面板打开时先关闭表情面板
        if (mEmojiView.isEmojiViewShow()) {
            mEmojiView.showOrHideEmojiView();
        }
        //当输入法为打开状态时，优先隐藏输入法界面
        else {
            try {
                // hideSoftInputFromWindow returns true only when it actually hid the keyboard, so
                // a back press that closes the keyboard is consumed. If no view has focus,
                // getCurrentFocus returns null and the call throws; the catch swallows it and the
                // activity finishes.
                if (imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        }
    }

    /**
     * 初始化界面
     */
    private void initView() {
        mTitleBar = (SubTitleBar) findViewById(R.id.send_time_line_title);
        mSendEdit = (EditText) findViewById(R.id.time_line_edit);
        mHorizonListView = (HorizontalListView) findViewById(R.id.select_images_list);
        mEmojiView = (EmojiInputView) findViewById(R.id.send_time_line_emoji);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        mTitleBar.setTitleText("发表博文", "#484848", 18);
        mTitleBar.showLeftButton();
        mTitleBar.setLeftButtonImage(R.drawable.cancel_btn);
        mTitleBar.mTitleRightTextButton.setText("发送");
        mTitleBar.mTitleRightTextButton.setTextColor(Color.parseColor("#484848"));
        mTitleBar.mTitleRightTextButton.setVisibility(View.VISIBLE);
        // Created before the adapter because getCount reads this field on every layout.
        mSelectedPaths = new ArrayList<String>();

        mAdapter = new SelectImageAdapter();
        mHorizonListView.setAdapter(mAdapter);

        mEmojiView.bindEditText(mSendEdit);
        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        // A missing extra yields 0, which is SEND_MODE_TEXT.
        int startMode = getIntent().getIntExtra(KEY_START_MODE, 0);

        // Camera mode takes the same path as gallery, expecting the photo paths in
        // KEY_SELECT_IMAGES. The strip is shown even when no paths arrived, leaving just the add
        // cell.
        if (startMode == SEND_MODE_GALLERY || startMode == SEND_MODE_CAMERA) {
            ArrayList<String> paths = getIntent().getStringArrayListExtra(KEY_SELECT_IMAGES);
            mHorizonListView.setVisibility(View.VISIBLE);
            if (paths != null && paths.size() > 0) {
                mSelectedPaths.addAll(paths);
                mAdapter.notifyDataSetChanged();
            }
        } else if (startMode == SEND_MODE_TOPIC) {
            String defaultText = "#提问# ";
            mSendEdit.setText(defaultText);
            // The cursor lands after the trailing space so typing continues after the tag.
            mSendEdit.setSelection(defaultText.length());
        } else {
            // Reached for SEND_MODE_TEXT and any unrecognised mode; an incoming "abc" becomes
            // "#abc#". Neither static starter sets this extra.
            String string = getIntent().getStringExtra(KEY_START_STRING);
            if (string != null && !string.equals("")) {
                mSendEdit.setText("#" + string + "#");
            }
        }
    }

    /**
     * 初始化监听事件
     */
    private void initListener() {
        //点击左上角按钮后，退出
        mTitleBar.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //发送按钮的监听
        mTitleBar.mTitleRightTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String content = mSendEdit.getText().toString();
                // The post is rejected only when both the text and the image list are empty;
                // whitespace-only text still passes.
                if (content.equals("") && (mSelectedPaths == null || mSelectedPaths.size() <= 0)) {
                    showToast("请输入内容!", Toast.LENGTH_SHORT);
                    return;
                } else {
                    // Disabling the button keeps a second tap from starting a duplicate send. It
                    // is re-enabled only in the generic failure branch, because the other two
                    // outcomes finish the activity.
                    mTitleBar.getRight_button().setEnabled(false);
                    mTitleBar.getRight_button().setClickable(false);
                    recordIndicator = new Dialog(SendTimeLineActivity.this, R.style.like_toast_dialog_style);
                    View indicatorView = LayoutInflater.from(SendTimeLineActivity.this).inflate(R.layout.view_sending_dialog, null);
                    indicatorView.setBackgroundResource(R.drawable.shape_button_holo);
                    recordIndicator.setContentView(indicatorView, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    // Keeps a stray tap outside the indicator from dismissing it while the request
                    // runs; this call does not block the back key.
                    recordIndicator.setCanceledOnTouchOutside(false);
                    LayoutParams lp = recordIndicator.getWindow().getAttributes();
                    lp.gravity = Gravity.CENTER;
                    recordIndicator.show();
                    TimeLineProcessor.getInstance().sendTimeline(SendTimeLineActivity.this, content, mSelectedPaths, new TimeLineProcessor.OnSendTimeLineListener() {
                        @Override
                        public void onSendTimeLineFinish(int resultCode, String msg, int type) {
                            // Dismissed first, so the indicator is gone in every outcome branch.
                            if (recordIndicator != null && recordIndicator.isShowing()) {
                                recordIndicator.dismiss();
                            }
                            // Success requires both resultCode 0 and type 1. Any other
                            // combination, including code 0 with another type, lands in the
                            // failure branch.
                            if (resultCode == 0 && type == 1) {
                                Toast.makeText(SendTimeLineActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
                                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(MegaApplication.getApplication());
                                // Sent through the application-wide LocalBroadcastManager, so only
                                // in-process receivers registered for ACTION_REFRESH_DATA get it.
                                manager.sendBroadcast(new Intent("ACTION_REFRESH_DATA"));
                                finish();

                            }else if(resultCode ==-100 && type==1){
                                Toast.makeText(SendTimeLineActivity.this,"没有发送权限",Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            else {
                                Toast.makeText(SendTimeLineActivity.this, "发送失败，请稍后重试", Toast.LENGTH_SHORT).show();
                                mTitleBar.getRight_button().setEnabled(true);
                                mTitleBar.getRight_button().setClickable(true);
                            }
                        }
                    });
                }
            }
        });

        //点击图片按钮后，进入相册选择界面
        findViewById(R.id.image_message_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button acts only while the strip is hidden; once it is visible, further
                // picks go through the add cell. With nine paths already selected, the strip is
                // just shown and the picker is not opened.
                if (mHorizonListView.getVisibility() == View.GONE) {
                    mHorizonListView.setVisibility(View.VISIBLE);
                    mHorizonListView.getParent().requestLayout();
                    if (mSelectedPaths.size() < 9) {
                        Intent intent = new Intent(SendTimeLineActivity.this, MultiImageSelectorActivity.class);
                        // 是否显示拍摄图片
                        intent.putExtra("show_camera", true);
                        // 最大可选择图片数量
                        intent.putExtra("max_select_count", 9);
                        // 选择模式
                        intent.putExtra("select_count_mode", 1);
                        // Unlike the add-cell path, no default_list is passed, so the picker
                        // starts with nothing preselected and its result replaces the whole list
                        // in onActivityResult.
                        startActivityForResult(intent, REQUEST_CODE_PICK);
                    }
                }
            }
        });

        //点击话题按钮后，按规则插入“##”
        findViewById(R.id.topic_message_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String content = mSendEdit.getText().toString();
                content = content + "##";
                mSendEdit.setText(content);
                // Placing the cursor at length - 1 puts it between the two signs: "hi" becomes
                // "hi##" (length 4) with the cursor at 3, ready for the topic name.
                mSendEdit.setSelection(content.length() - 1);
            }
        });

        //Emoji 按钮：切换表情面板并收起键盘
        findViewById(R.id.emoji_message_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mEmojiView.showOrHideEmojiView();
                // The keyboard is hidden on every press, including when the panel is being closed.
                hideInputView();
            }
        });

        //@相关的点击事件
        findViewById(R.id.at_message_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String content = mSendEdit.getText().toString();
                content = content + "@";
                mSendEdit.setText(content);
                // The @ is appended at the end of the text, not at the cursor, and the cursor
                // moves after it.
                mSendEdit.setSelection(content.length());
            }
        });

        //选择图片的集合响应点击事件
        mHorizonListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the last cell reacts, and only while fewer than nine paths are selected,
                // which is when that cell is the add cell. With nine paths the last cell is the
                // ninth image and the tap is ignored.
                if (position == (mAdapter.getCount() - 1) && mSelectedPaths.size() < 9) {
                    Intent intent = new Intent(SendTimeLineActivity.this, MultiImageSelectorActivity.class);
                    // 是否显示拍摄图片
                    intent.putExtra("show_camera", true);
                    // 最大可选择图片数量
                    intent.putExtra("max_select_count", 9);
                    // 选择模式
                    intent.putExtra("select_count_mode", 1);
                    // 默认选择
                    intent.putStringArrayListExtra("default_list", mSelectedPaths);
                    // default_list lets the picker show the current selection; its returned list
                    // then replaces mSelectedPaths wholesale.
                    startActivityForResult(intent, REQUEST_CODE_PICK);
                }
            }
        });

        //点击编辑框后，收起EmoJI窗口
        mSendEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Showing the keyboard and hiding the emoji panel together leaves only one
                    // input surface open.
                    imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                    mEmojiView.hideEmojiView();
                }
                // Returning false lets the EditText handle the touch as well, so the cursor still
                // moves to the tapped spot.
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PICK && resultCode == Activity.RESULT_OK) {
            // The field is replaced, not merged. The adapter and the delete callbacks read the
            // field directly, so notifyDataSetChanged is enough to show and act on the new list.
            mSelectedPaths = data.getStringArrayListExtra("select_result");
            mAdapter.notifyDataSetChanged();
            // Passes one past the last position, the end of the strip.
            mHorizonListView.setSelection(mHorizonListView.getAdapter().getCount());
        }
    }

    /**
     * Cells are the selected images followed by one add cell, which is dropped once nine images
     * are chosen.
     */
    private class SelectImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // 0 paths give 1 cell (add only); 3 paths give 4, with the add cell at position 3; 9
            // paths give 9 and no add cell; more than 9 collapse to a single cell.
            if (mSelectedPaths == null || mSelectedPaths.size() <= 0) {
                return 1;
            } else if (mSelectedPaths.size() < 9) {
                return mSelectedPaths.size() + 1;
            } else if (mSelectedPaths.size() == 9) {
                return mSelectedPaths.size();
            } else {
                return 1;
            }
        }

        @Override
        public String getItem(int position) {
            // getView calls this only for positions below the add cell, which keeps the index
            // within the list.
            if (mSelectedPaths == null || mSelectedPaths.size() <= 0 || position > (getCount() - 1)) {
                return null;
            }
            return mSelectedPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = new SelectImageView(SendTimeLineActivity.this);
                viewHolder.imageView = (SelectImageView) convertView;
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Positions 0 to 7 that are not last are images. Position 8 can be either the add cell
            // or the ninth image, so it gets the separate branch below.
            if (position < 8 && position < getCount() - 1) {
                String path = getItem(position);
                if (path != null && !path.equals("")) {
                    // Thumbnails are decoded at 50 dp converted to pixels; at density 2.0 that is
                    // 100 px.
                    int size = (int) (50 * SystemUtil.getDeviceDisplayMetrics(SendTimeLineActivity.this).density);
                    Bitmap img = FileUtil.getSmallBitmap(path, size);
                    viewHolder.imageView.setContentImage(path, img);
                    viewHolder.imageView.forbiddenContentClick();
                }
                // The listener is set again on each bind because recycled cells change position.
                // Deletion removes by path string, so with duplicate paths the first match is
                // removed.
                viewHolder.imageView.setOnDeleteImageClickListener(new SelectImageView.OnDeleteImageClickListener() {
                    @Override
                    public void onDeleteClick(ImageView view, Drawable btnBackground, Bitmap iconBackground, String content, int processorTag) {
                        // Removal happens only when the callback hands back a non-null bitmap.
                        if (iconBackground != null) {
                            mSelectedPaths.remove(content);
                            mAdapter.notifyDataSetChanged();
                            if (mSelectedPaths.size() == 0) {
                                // Hiding the strip at zero paths re-arms the image button, which
                                // acts only while the strip is GONE.
                                mHorizonListView.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            } else if (position < 8 && position == getCount() - 1) {
                // A recycled view may still show an old image, so the add cell is cleared
                // explicitly.
                viewHolder.imageView.clearContent();
            }

            // Position 8 is the add cell when eight paths are selected (9 cells) and the ninth
            // image when nine are selected.
            if (position == 8) {
                if (mSelectedPaths.size() < 9) {
                    viewHolder.imageView.clearContent();
                } else {
                    String path = getItem(position);
                    if (path != null && !path.equals("")) {
                        int size = (int) (50 * SystemUtil.getDeviceDisplayMetrics(SendTimeLineActivity.this).density);
                        Bitmap img = FileUtil.getSmallBitmap(path, size);
                        viewHolder.imageView.setContentImage(path, img);
                        viewHolder.imageView.forbiddenContentClick();
                    }
                    // This branch does not hide the strip, since removing one of nine leaves
                    // eight.
                    viewHolder.imageView.setOnDeleteImageClickListener(new SelectImageView.OnDeleteImageClickListener() {
                        @Override
                        public void onDeleteClick(ImageView view, Drawable btnBackground, Bitmap iconBackground, String content, int processorTag) {
                            if (iconBackground != null) {
                                mSelectedPaths.remove(content);
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
            return convertView;
        }
    }

    private class ViewHolder {
        public SelectImageView imageView;
    }

    /**
     * 隐藏键盘
     */
    private void hideInputView() {
        try {
            // Failures are caught and only printed, so the emoji toggle never crashes on them.
            imm.hideSoftInputFromWindow(mSendEdit.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
