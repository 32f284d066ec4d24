/*
 * Runs a two-tab sign-up screen where the user registers with either a phone number or an email
 * plus a verification code. Form values and send-code timestamps are stored on the shared
 * UserInfo.getCurrentUserInfo() object, and UserProcessor reads them when fetchAuthCode or
 * doUserRegister is called. Results come back through onSuccess and onFail, where tag 8 is the
 * send-code result and tag 7 the registration result. setSendCodeState drives the send button,
 * re-posting itself every second on mHandler while the resend interval for the active tab is still
 * running.
 */
package com.zaldalix.xiliuji.ui.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltador.android.core.BaseActivity;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.processor.UserProcessor;
import com.umeng.analytics.MobclickAgent;

/**
 * 注册
 */
public class RegitsterActivity extends BaseActivity implements View.OnClickListener,
        UserProcessor.Listener {

    /**
     * Selects which UserInfo timestamp (phone or email) the countdown reads, and which type is
     * sent with a code request.
     */
    private UserInfo.UserRegisterType mRegisterType;
    /**
     * True while the resend countdown runs or a code request is pending; while it or
     * mIsFetchingCode is true, taps on the send button are ignored.
     */
    private boolean mIsSendingCode;
    /**
     * True only from a code request until its tag-8 onSuccess or onFail, so a slow reply cannot be
     * doubled by the countdown ending.
     */
    private boolean mIsFetchingCode;

    private EditText mUsername;
    private EditText mPassword;
    private EditText mNickname;
    private EditText mCode;

    private SubTitleBar mTitleBar;

    private View mBtnRegister;
    private View mTabRegisterWithEmail;
    private View mTabRegisterWithPhone;
    private TextView mBtnSendCode;
    /**
     * Carries the one-second countdown ticks; created in initView and emptied in onDestroy.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regitster);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Drops any pending countdown tick so setSendCodeState does not run after the activity is
        // gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initView() {
        String title = "用户注册";
        mTitleBar = (SubTitleBar) findViewById(R.id.mega_register_title);
        mTitleBar.setTitleText(title, "#484848", 18);

        String text = getString(R.string.cancel);
        //写左侧按钮
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        // Converts 8 dp to pixels; at density 2.0 the left padding is 16 px.
        int padding = (int) (density * 8);
        mTitleBar.mTitleLeftTextButton.setPadding(padding, 0, 0, 0);
        mTitleBar.mTitleLeftTextButton.setText(text);
        mTitleBar.mTitleLeftTextButton.setTextColor(
                Color.parseColor("#484848"));
        mTitleBar.mTitleLeftTextButton.setVisibility(View.VISIBLE);
        //左侧按钮监听返回上级
        mTitleBar.mTitleLeftTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller sees RESULT_CANCELED here, while a successful registration returns
                // result code 1.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // default
        mRegisterType = UserInfo.UserRegisterType.TYPE_MOBILE;

        mBtnRegister = findViewById(R.id.user_register_btn);
        mTabRegisterWithEmail = findViewById(R.id.register_email);
        mTabRegisterWithPhone = findViewById(R.id.register_phone);
        mBtnSendCode = (TextView) findViewById(R.id.code_send_btn);
        mPassword = (EditText) findViewById(R.id.password_input_edit);
        mUsername = (EditText) findViewById(R.id.mail_phone_input_edit);
        mNickname = (EditText) findViewById(R.id.name_input_edit);
        mCode = (EditText) findViewById(R.id.code_input_edit);

        mTabRegisterWithPhone.setOnClickListener(this);
        mTabRegisterWithEmail.setOnClickListener(this);
        mBtnRegister.setOnClickListener(this);
        mBtnSendCode.setOnClickListener(this);

        mHandler = new Handler();
        // Timestamps live on the shared UserInfo, so reopening the screen resumes a countdown
        // started earlier.
        setSendCodeState();
    }

    /**
     * Reads the last send time (seconds) for the active tab, and 0 means none. With last 1000,
     * current 1030 and interval 60, the button shows 30 and a tick is queued. At current 1061 the
     * elapsed 61 exceeds 60, so the stored time is reset to 0 and the button re-enables.
     */
    private void setSendCodeState() {
        long last = 0;
        UserInfo user = UserInfo.getCurrentUserInfo();
        if (mRegisterType == UserInfo.UserRegisterType.TYPE_MOBILE) {
            last = user.mSendcodeTimePhone;

        } else if (mRegisterType == UserInfo.UserRegisterType.TYPE_EMAIL) {
            last = user.mSendcodeTimeEmail;
        }

        // Whole seconds, the same unit onSuccess stores in the timestamps.
        long current = System.currentTimeMillis() / 1000;
        if (last != 0) {
            // The test is strictly greater, so at exactly the interval the button still shows 0
            // for one more tick.
            if (current - last > user.mMinIntervalSendCode) {
                if (mRegisterType == UserInfo.UserRegisterType.TYPE_MOBILE) {
                    user.mSendcodeTimePhone = 0;

                } else if (mRegisterType == UserInfo.UserRegisterType.TYPE_EMAIL) {
                    user.mSendcodeTimeEmail = 0;
                }

                mBtnSendCode.setText(R.string.code_send_btn);
                mIsSendingCode = false;
            } else {
                // 上次发送时间距离现在小于最小间隔，每秒刷新倒计时
                mHandler.removeCallbacksAndMessages(null);
                mBtnSendCode.setText(
                        user.mMinIntervalSendCode - (current - last) + getString(R.string.code_is_send));
                mIsSendingCode = true;
                // The queue was cleared just above, so only one tick is ever pending, even when a
                // tab switch or onSuccess restarts the countdown.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setSendCodeState();
                    }
                }, 1000);
            }

        } else {
            mBtnSendCode.setText(R.string.code_send_btn);
            mIsSendingCode = false;
        }
    }

    private void register() {
        // All four fields are trimmed and each must be non-empty, otherwise a toast is shown and
        // nothing is sent.
        String username = mUsername.getText().toString().trim();
        String password = mPassword.getText().toString().trim();
        String nickname = mNickname.getText().toString().trim();
        String code = mCode.getText().toString().trim();
        if (username.length() == 0 || password.length() == 0
                || nickname.length() == 0 || code.length() == 0) {
            Toast.makeText(this, R.string.error_empty_info, Toast.LENGTH_SHORT).show();
            return;
        }

        // Values reach the processor only through the shared UserInfo; the result comes back as
        // tag 7 in onSuccess or onFail.
        UserInfo user = UserInfo.getCurrentUserInfo();
        user.mAuthCode = code;
        user.mUsername = username;
        user.mNickName = nickname;
        user.mPassword = password;
        UserProcessor.getInstance().doUserRegister(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mTabRegisterWithEmail) {
            // Tapping the tab that is already active does nothing, so the typed username is kept.
            if (mRegisterType != UserInfo.UserRegisterType.TYPE_EMAIL) {

                mRegisterType = UserInfo.UserRegisterType.TYPE_EMAIL;
                // The phone and email inputs differ, so the field is cleared; setSendCodeState
                // then shows the countdown for the new type.
                mUsername.setText("");
                mUsername.setHint(R.string.user_mail_hint);
                setSendCodeState();
                ( (TextView) mTabRegisterWithEmail ).setTextColor(Color.parseColor("#FFFFFF"));
                mTabRegisterWithEmail.setBackgroundResource(R.drawable.right_button_highlight);
                ((TextView) mTabRegisterWithPhone).setTextColor(
                        getResources().getColor(R.color.button_background));
                mTabRegisterWithPhone.setBackgroundDrawable(null);
            }
        } else if (v == mTabRegisterWithPhone) {
            if (mRegisterType != UserInfo.UserRegisterType.TYPE_MOBILE) {

                mRegisterType = UserInfo.UserRegisterType.TYPE_MOBILE;
                mUsername.setText("");
                mUsername.setHint(R.string.user_phone_hint);
                setSendCodeState();
                ((TextView) mTabRegisterWithPhone).setTextColor(Color.parseColor("#FFFFFF"));
                mTabRegisterWithPhone.setBackgroundResource(R.drawable.left_button_highlight);
                ((TextView) mTabRegisterWithEmail).setTextColor(
                        getResources().getColor(R.color.button_background));
                mTabRegisterWithEmail.setBackgroundDrawable(null);
            }
        } else if (v == mBtnRegister) {
            register();

        } else if (v == mBtnSendCode) {
            // Ignored during a countdown or an outstanding request.
            if (!mIsSendingCode && !mIsFetchingCode) {
                String username = mUsername.getText().toString();
                if (username.trim().length() == 0) {
                    Toast.makeText(this, R.string.error_login_invalid_param, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // Both flags are set before the request, so repeated taps are dropped until a
                    // tag-8 callback arrives.
                    mIsSendingCode = true;
                    mIsFetchingCode = true;
                    mBtnSendCode.setText(R.string.msg_send_code_working);
                    UserInfo user = UserInfo.getCurrentUserInfo();
                    user.mUsername = username;
                    // The type is recorded with the request so onSuccess stamps the right timer
                    // even if the tab changes meanwhile.
                    user.mRegisterType = mRegisterType;
                    UserProcessor.getInstance().fetchAuthCode(this);
                }
            }
        }
    }

    @Override
    public void onSuccess(int tag) {
        if (tag == 7) {
            // 注册成功
            setResult(1);
            finish();
        } else if (tag == 8) {
            // 验证码已发送
            mIsFetchingCode = false;
            // Stamping the current time starts a full countdown, since setSendCodeState then sees
            // elapsed 0.
            long current = System.currentTimeMillis() / 1000;
            UserInfo user = UserInfo.getCurrentUserInfo();
            if (user.mRegisterType == UserInfo.UserRegisterType.TYPE_EMAIL) {
                user.mSendcodeTimeEmail = current;

            } else if (user.mRegisterType == UserInfo.UserRegisterType.TYPE_MOBILE) {
                user.mSendcodeTimePhone = current;
            }
            setSendCodeState();

            Toast.makeText(this, R.string.msg_send_code_success, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFail(int errCode, int tag) {
        // The value -1 means no toast, for example when the tag is neither 7 nor 8.
        int resId = -1;
        if (tag == 8) {
            mIsFetchingCode = false;
            switch (errCode) {
                case -3: {
                    resId = R.string.error_send_code_unsupported;
                    break;
                }
                default: {
                    resId = R.string.error_send_code_fail;
                    break;
                }
            }
            // On failure no timestamp is stored, so the button returns to its send label unless an
            // earlier countdown is still running.
            setSendCodeState();
        } else if (tag == 7) {
            switch (errCode) {
                case -2: {
                    resId = R.string.error_rename_duplicate;
                    break;
                }
                case -6: {
                    resId = R.string.error_reg_code_error;
                    break;
                }
                case -400: {
                    resId = R.string.error_bind_invalid;
                    break;
                }
                default: {
                    resId = R.string.error_reg_fail;
                    break;
                }
            }
        }
        if (resId != -1) {
            Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
        }
    }
}
