/*
 * Hosts the login screen: account login from the name and password fields, three social sign-ins,
 * a password-recovery link and a register button. Account login writes the typed credentials into
 * the shared current UserInfo and calls UserProcessor.doUserLogin. The social logins go through
 * ThirdpartyAuthManager. Outcomes come back through the UserProcessor.Listener methods onSuccess
 * and onFail, keyed by an int tag. Success returns RESULT_CODE_OK to the caller and finishes,
 * while failure maps the tag and error code to a toast. Registration runs as a sub-activity whose
 * success is passed straight through; every other activity result goes to the shared SSO handler.
 */
package com.zaldalix.xiliuji.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltador.android.core.BaseActivity;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.processor.ThirdpartyAuthManager;
import com.zaldalix.xiliuji.processor.UserProcessor;
import com.umeng.analytics.MobclickAgent;

public class UserCenterActivity extends BaseActivity implements UserProcessor.Listener {

    /**
     * Request code for the registration screen; onActivityResult uses it to tell registration
     * results apart from the ones handed to the social sign-in handler.
     */
    private static final int REQUEST_CODE_REGISTER = 99;
    /**
     * Result code returned to the caller after a successful login or registration; its value 1
     * differs from RESULT_CANCELED (0) and RESULT_OK (-1).
     */
    public static final int RESULT_CODE_OK = 1;

    private SubTitleBar mTitleBar;
    private TextView mLoginBtn;
    /**
     * Overlay over the form; onSuccess hides it when a login succeeds.
     */
    private View mLoadingContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //embedded login
        setContentView(R.layout.activity_user_center);

        initView();
        initData();
        initListener();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the analytics session for this screen; it is paired with the onPause call so that
        // each resume has a matching pause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    //========================================================================
    // private
    //========================================================================

    private void initView() {
        mTitleBar = (SubTitleBar) findViewById(R.id.user_center_title);

        String title = "用户登录";
        mTitleBar.setTitleText(title, "#484848", 18);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Converts 8 dp to pixels for the cancel button's left padding. At density 2.0 this gives
        // 16 px, and the cast drops fractions, so density 1.33 gives 10 rather than 10.64.
        int margin = (int)(8*dm.density);

        mTitleBar.mTitleLeftTextButton.setPadding(margin, 0, 0, 0);
        mTitleBar.mTitleLeftTextButton.setText(getString(R.string.cancel));
        mTitleBar.mTitleLeftTextButton.setTextColor(Color.parseColor("#484848"));
        mTitleBar.mTitleLeftTextButton.setVisibility(View.VISIBLE);
        mTitleBar.mTitleLeftTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel returns RESULT_CANCELED, so the caller sees that no login happened.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        mTitleBar.mTitleRightTextButton.setText(getString(R.string.register_btn));
        mTitleBar.mTitleRightTextButton.setVisibility(View.VISIBLE);
        mTitleBar.mTitleRightTextButton.setTextColor(Color.parseColor("#484848"));
        mTitleBar.mTitleRightTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UserCenterActivity.this, RegitsterActivity.class);
                // The registration result comes back to onActivityResult under
                // REQUEST_CODE_REGISTER.
                startActivityForResult(intent, REQUEST_CODE_REGISTER);
            }
        });

        mLoginBtn = (TextView) findViewById(R.id.user_login_btn);
        mLoadingContent = findViewById(R.id.loading_content);

        // swallow touches so the content below the loading overlay can't be used
        mLoadingContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    private void initData() {
        // Runs before initListener in onCreate, so this registration is done before any sign-in
        // button has a click handler.
        ThirdpartyAuthManager.regToWxapp(this);
    }

    private void initListener() {
        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLogin();
            }
        });

        findViewById(R.id.social_login_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoginQQ();
            }
        });
        findViewById(R.id.social_login_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoginWx();
            }
        });
        findViewById(R.id.social_login_weibo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoginWeibo();
            }
        });
        findViewById(R.id.forget_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserCenterActivity.this, ForgetPasswordActivity.class));
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_CODE_REGISTER) {
            if(resultCode == RESULT_CODE_OK) {
                // Passes registration success straight through, so the caller gets RESULT_CODE_OK
                // without a separate login on this screen.
                setResult(RESULT_CODE_OK);
                finish();
            } else {
                //do nothing. let user login in in the embed manner.
            }
        } else {
            // Any other request code is treated as a social sign-in result and forwarded to the
            // shared SSO handler, but only when one has been set.
            if (ThirdpartyAuthManager.ssoHandler != null) {
                ThirdpartyAuthManager.ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
        }
    }


    private void startLogin() {
        UserProcessor us = UserProcessor.getInstance();

        EditText uNameEdit = (EditText) findViewById(R.id.user_name_edit);
        String uName = uNameEdit.getText().toString();

        EditText uPwdEdit = (EditText) findViewById(R.id.user_pwd_edit);
        String uPwd = uPwdEdit.getText().toString();

        // The blank check uses trimmed text, so input made only of spaces is rejected. The values
        // stored below keep their spaces, so " bob " is sent as typed.
        if (uName.trim().length() == 0 || uPwd.trim().length() == 0) {
            Toast.makeText(this, R.string.error_empty_user_password, Toast.LENGTH_SHORT).show();
            hideLoading();
        } else {
            // doUserLogin receives only this listener, so the credentials must be in the shared
            // current UserInfo before the call; the outcome arrives through onSuccess or onFail.
            UserInfo currentUserInfo = UserInfo.getCurrentUserInfo();
            currentUserInfo.mPassword = uPwd;
            currentUserInfo.mUsername = uName;
            us.doUserLogin(this);
        }
    }

    private void startLoginQQ() {
        // This activity fills both arguments; it implements UserProcessor.Listener, whose
        // onSuccess and onFail handle tags 101 to 103.
        ThirdpartyAuthManager.startQQLogin(this, this);
    }

    private void startLoginWx() {
        ThirdpartyAuthManager.startWeixinLogin(this, this);
    }

    private void startLoginWeibo() {
        ThirdpartyAuthManager.startWeiboLogin(this, this);
    }

    //========================================================================
    // implements Listener
    //========================================================================
    public void showLoading(){
    }
    public void hideLoading(){
    }

    @Override
    public void onSuccess(int tag) {
        // Tags other than 0 and 101–103 are ignored, and the screen stays open.
        switch(tag){
            case 0:    // account login
            case 101:  // weibo
            case 102:  // weixin
            case 103: {// qq
                mLoadingContent.setVisibility(View.GONE);
                // Uses the application context because finish() follows straight after.
                Toast.makeText(getApplicationContext(), R.string.msg_login_success, Toast.LENGTH_SHORT).show();
                setResult(RESULT_CODE_OK);
                finish();
                break;
            }

            default:
                break;
        }

    }

    @Override
    public void onFail(int errCode, int tag) {
        hideLoading();
        // -1 is the no-message value, and a tag other than 0, 101, 102 or 103 keeps it, so no
        // toast is shown. For example, tag 0 with errCode -3 shows error_login_invalid_password,
        // while tag 0 with -7 falls through to the general error_login_error.
        int errId = -1;
        switch (tag) {
            case 0: {
                switch (errCode) {
                    case -1: {
                        errId = R.string.error_login_invalid_param;
                        break;
                    }
                    case -2: {
                        errId = R.string.error_login_invalid_user;
                        break;
                    }
                    case -3: {
                        errId = R.string.error_login_invalid_password;
                        break;
                    }
                    case -4: {
                        errId = R.string.error_login_banned_user;
                        break;
                    }
                    default: {
                        errId = R.string.error_login_error;
                        break;
                    }
                }
                break;
            }
            case 103: {
                errId = R.string.error_qq_fail;
                break;
            }
            case 101: {
                errId = R.string.error_weibo_fail;
                break;
            }
            case 102: {
                switch(errCode) {
                    // For tag 102, -9993 is the only error code with its own message; every other
                    // code there gets error_weixin_fail.
                    case -9993: {
                        errId = R.string.error_no_weixin;
                        break;
                    }
                    default: {
                        errId = R.string.error_weixin_fail;
                    }
                }
                break;
            }
        }
        if (errId != -1) {
            Toast.makeText(this, errId, Toast.LENGTH_SHORT).show();
        }
    }
}
