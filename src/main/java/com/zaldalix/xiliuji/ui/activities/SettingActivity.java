/*
 * Runs the settings screen and its four entries: user settings, feedback, update check and about.
 * User settings opens UserSettingActivity directly when the current user is logged in. Otherwise
 * it starts UserCenterActivity for a result, and onActivityResult opens UserSettingActivity when
 * that screen returns result code 1. Feedback opens the Umeng feedback screen. The update check
 * runs asynchronously and either opens UpdateInfoActivity with the returned details or shows a "no
 * update" toast.
 */
package com.zaldalix.xiliuji.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.zaltador.android.core.BaseActivity;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.processor.CheckUpdateProcessor;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

public class SettingActivity extends BaseActivity {
    private SubTitleBar mSubTitleBar;
    private View mUserSetting, mFeedback, mCheckUpdate, mAboutUs;
    /**
     * Request code that ties the UserCenterActivity result to the check in onActivityResult.
     */
    private static final int REQUEST_CODE_LOGIN = 0x01;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);
        initView();
        initListener();

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause so that analytics records this screen's visible
        // periods.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    private void initView(){
        mSubTitleBar =(SubTitleBar)findViewById(R.id.mega_setting_title);
        mSubTitleBar.setTitleText("设置", "#484848", 18);
        mUserSetting = findViewById(R.id.user_setting_content);
        mFeedback = findViewById(R.id.feedback_content);
        mCheckUpdate = findViewById(R.id.check_update_content);
        mAboutUs = findViewById(R.id.about_us_content);

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 from the login request continues to UserSettingActivity. Any other
        // code leaves the user on this screen.
        if(requestCode == REQUEST_CODE_LOGIN && resultCode == 1){
            Intent i = new Intent(SettingActivity.this, UserSettingActivity.class);
            startActivity(i);
        }
    }
    private void initListener(){
        mUserSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The login state is read at click time, so logging in or out elsewhere takes
               // effect on the next tap.
               if(UserInfo.getCurrentUserInfo().isLogin()){
                   Intent i = new Intent(SettingActivity.this, UserSettingActivity.class);
                   startActivity(i);
               }else{
                   Intent i = new Intent(SettingActivity.this, UserCenterActivity.class);
                   startActivityForResult(i,REQUEST_CODE_LOGIN);
               }

            }
        });
        mFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackAgent agent = new FeedbackAgent(SettingActivity.this);
                agent.startFeedbackActivity();
            }
        });
        mCheckUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry stays unclickable until the check's callback runs, which blocks
                // overlapping checks. It is re-enabled in both branches below.
                mCheckUpdate.setClickable(false);
                CheckUpdateProcessor.getInstance().checkUpdate(new CheckUpdateProcessor.CheckUpdateListener() {
                    @Override
                    public void onChecked(int resultCode, CheckUpdateProcessor.UpdateInfo updateInfo) {
                        // An update is shown only when resultCode is 1 and the info is non-null.
                        // Every other outcome, failures included, shows the "no update" toast.
                        if (resultCode == 1 && updateInfo != null) {
                            Intent i = new Intent(SettingActivity.this, UpdateInfoActivity.class);
                            // Each field of the update info is passed as its own extra, and
                            // UpdateInfoActivity reads them back under these key names.
                            i.putExtra("KEY_UPDATE_INFO_VERSION", updateInfo.version);
                            i.putExtra("KEY_UPDATE_INFO_DESC", updateInfo.desc);
                            i.putExtra("KEY_UPDATE_INFO_SIZE", updateInfo.size);
                            i.putExtra("KEY_UPDATE_INFO_FORCE", updateInfo.force);
                            i.putExtra("KEY_UPDATE_INFO_URL", updateInfo.url);
                            startActivity(i);
                        } else {
                            String tip = getString(R.string.no_update);
                            showToast(tip, Toast.LENGTH_SHORT);
                        }
                        mCheckUpdate.setClickable(true);
                    }
                });
            }
        });
        mAboutUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingActivity.this, AboutUsActivity.class);
                startActivity(i);
            }
        });
    }
}
