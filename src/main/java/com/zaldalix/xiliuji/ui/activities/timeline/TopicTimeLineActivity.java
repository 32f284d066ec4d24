/*
 * Shows one topic: a title bar, a summary header with title, description, logo and post and
 * follower counts, a follow toggle and a button to post into the topic, above a TimeLineFragment
 * filtered to that topic. onCreate runs initView, initData and initListener in that order.
 * initView reads the topic and adds the fragment, initData starts two independent requests, one
 * for the summary and one for whether the current user follows the topic, and initListener wires
 * the buttons. hasFollow holds the follow state: the status request sets it and each successful
 * toggle flips it.
 */
package com.zaldalix.xiliuji.ui.activities.timeline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltador.android.core.BaseFragmentActivity;
import com.zaltador.android.tools.Loger;
import com.zaltador.helper.customview.SubTitleBar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.timeline.TopicEntity;
import com.zaldalix.xiliuji.processor.FileUtil;
import com.zaldalix.xiliuji.processor.URLManager;
import com.zaldalix.xiliuji.processor.timeline.TimeLineProcessor;
import com.zaldalix.xiliuji.ui.fragments.timeline.TimeLineFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicTimeLineActivity extends BaseFragmentActivity {

    /**
     * Intent extra holding the topic string; when it is missing or empty, initView substitutes a
     * fixed placeholder title.
     */
    public static final String PARAM_KEY_TOPIC_STRING = "PARAM_KEY_TOPIC_STRING";

    private SubTitleBar mSubTitleBar;

    /**
     * Looked up only when the follow-status request succeeds with code 0, which is also when the
     * menu area becomes visible.
     */
    private TextView followText;
    private ImageView followImage;

    private String mTopic;

    private ImageView mTopicAvatar;
    private TextView mTopicDesc;
    private TextView mTopicFollowCnt;
    private TextView mTopicPostCnt;
    private TextView mTopicTitle;

    private View mMenuAre;

    /**
     * Set by the status request, passed with each toggle request, and flipped only when that
     * request succeeds.
     */
    private boolean hasFollow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_topic_time_line);
        initView();
        initData();
        initListener();
    }

    private void initView() {
        mSubTitleBar = (SubTitleBar) findViewById(R.id.topic_timeline_title);
        mTopic = getIntent().getStringExtra(PARAM_KEY_TOPIC_STRING);
        if (mTopic == null || mTopic.equals("")) {
            mTopic = "话题";
        }
        mSubTitleBar.setTitleText(mTopic, "#484848", 18);
        mSubTitleBar.showLeftButton();
        mSubTitleBar.setLeftButtonImage(R.drawable.cancel_btn);

        mMenuAre = findViewById(R.id.menu_area);

        mTopicAvatar = (ImageView) findViewById(R.id.topic_avatar);
        mTopicDesc = (TextView) findViewById(R.id.topic_description);
        mTopicFollowCnt = (TextView) findViewById(R.id.topic_cntFollowed);
        mTopicPostCnt = (TextView) findViewById(R.id.topic_cntPost);
        mTopicTitle = (TextView) findViewById(R.id.topic_title);

        FragmentManager mFragmentManager = getSupportFragmentManager();
        // The fragment is added only when the container is empty, so a fragment restored after
        // recreation is not added a second time.
        if (mFragmentManager.findFragmentById(R.id.topic_component) == null) {
            FragmentTransaction fmTransaction = mFragmentManager.beginTransaction();
            TimeLineFragment fragment = TimeLineFragment.newTopicInstance(mTopic);
            fmTransaction.add(R.id.topic_component, fragment).commit();
        }

    }

    private void initData() {
        // Only errcode 0 fills the header; any other result leaves the layout's own contents in
        // place.
        TimeLineProcessor.getInstance().getTopicSummary(this, mTopic, 0,
                new TimeLineProcessor.OnLoadTopicSummaryListener() {
                    @Override
                    public void onLoadTopicSummaryFinish(int errcode, TopicEntity topic) {

                        if (errcode == 0) {
                            mTopicTitle.setText("#" + topic.title + "#");
                            // A blank or whitespace-only description is replaced with fixed
                            // placeholder text.
                            String des = topic.description.trim();
                            if (des.length() == 0) {
                                des = "暂无话题说明";
                            }
                            mTopicDesc.setText(des);

                            String logo = topic.logo;
                            // Asks FileUtil for a logo URL sized for 80x80.
                            logo = FileUtil.prepareImageUrl(TopicTimeLineActivity.this, logo, 80, 80);
                            ImageLoader.getInstance().displayImage(logo, mTopicAvatar);
                            mTopicPostCnt.setText(topic.cntPosts + "");
                            mTopicFollowCnt.setText(topic.cntFollowed + "");
                        }
                    }
                });

        // The status request carries the user's cookie. A failure, an empty body, a non-zero code
        // or malformed JSON all leave the menu area hidden.
        String url = URLManager.isfollowTopicUrl(mTopic);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(this, url, URLManager.addUserCookie(), null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {

            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                if (s == null || s.equals(""))
                    return;
                try {
                    JSONObject response = new JSONObject(s);
                    int code = response.optInt("code", -1);
                    if (code == 0) {
                        mMenuAre.setVisibility(View.VISIBLE);
                        // optBoolean yields false when "isFollow" is absent, so a reply without
                        // the field reads as not followed.
                        hasFollow = response.optBoolean("isFollow");

                        followText = (TextView) findViewById(R.id.tt_text_follow);
                        followImage = (ImageView) findViewById(R.id.tt_image_follow);
                        if (hasFollow) {
                            followText.setText("取消关注");
                            followImage.setImageResource(R.drawable.lu_followed);
                        } else {
                            followText.setText("关注话题");
                            followImage.setImageResource(R.drawable.lu_follow);
                        }
                    }
                } catch (JSONException e) {
                    Loger.e("");
                }
            }
        });

    }

    private void initListener() {
        mSubTitleBar.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final View followBtn = findViewById(R.id.tt_follow);
        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled while the request is in flight, so repeated taps cannot
                // send a second toggle with a stale hasFollow.
                followBtn.setEnabled(false);
                followBtn.setClickable(false);
                TimeLineProcessor.getInstance().followOrNotTopic(TopicTimeLineActivity.this, mTopic, hasFollow, new TimeLineProcessor.OnSendTimeLineListener() {
                    @Override
                    public void onSendTimeLineFinish(int code, String errmsg, int type) {
                        // 10: result of a follow/unfollow topic request
                        if (type == 10) {
                            if (code == 0) {

                                // The state flips only on success, and the label and icon are
                                // redrawn from the new value.
                                hasFollow = !hasFollow;
                                if (hasFollow) {
                                    followText.setText("取消关注");
                                    followImage.setImageResource(R.drawable.lu_followed);
                                } else {
                                    followText.setText("关注话题");
                                    followImage.setImageResource(R.drawable.lu_follow);
                                }
                            } else if (code == -100) {
                                showToast("您没有此操作权限，请检查帐号", Toast.LENGTH_SHORT);

                            } else {
                                showToast("关注失败，请稍后重试", Toast.LENGTH_SHORT);
                            }

                            // Re-enabled once a type 10 result arrives, whether it succeeded or
                            // failed.
                            followBtn.setEnabled(true);
                            followBtn.setClickable(true);

                        }
                    }
                });
            }

        });

        View msgBtn = findViewById(R.id.tt_send_msg);
        msgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the post composer with the topic prefilled under KEY_START_STRING.
                Intent intent = new Intent(TopicTimeLineActivity.this, SendTimeLineActivity.class);
                intent.putExtra("KEY_START_STRING", mTopic);
                startActivity(intent);
            }
        });
    }
}
