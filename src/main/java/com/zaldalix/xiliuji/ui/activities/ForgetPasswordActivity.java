/*
 * Lets a user reset a forgotten password with a code sent to an email address or mobile number.
 * The send-code click validates the account text and asks UserProcessor.fetchAuthCode for a code.
 * On success it starts a once-a-second countdown in setSendCodeState that keeps the button locked.
 * The reset click runs checkInput, passes account, new password and code to
 * UserProcessor.recoverUserPassword, and closes the screen two seconds after success. Both flows
 * share mHandler, whose pending callbacks are dropped in onDestroy.
 */
package com.zaldalix.xiliuji.ui.activities;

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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 找回密码界面
 */

public class ForgetPasswordActivity extends BaseActivity {

    /**
     * Countdown length in seconds; setSendCodeState re-enables sending only once more than this
     * many seconds have passed since mSendTime.
     */
    private int mMinIntervalSendCode = 60;              // 重发邮件/短信的间隔时间

    private EditText mMailPhoneInput;                   // 邮箱或者手机号码的输入框
    private EditText mPasswdInput;                      // 密码的输入框
    private EditText mCodeInput;                        // 验证码的输入框
    private TextView mSendCodeBtn;                      // 发送验证码按钮
    private TextView mRecoverBtn;                       // 重设密码按钮
    private SubTitleBar mTitleBar;                      // 标题栏

    private Handler mHandler;                           // 内部的handler消息处理器

    /**
     * Checked at the start of the send-code click, so taps during a countdown are ignored
     * silently.
     */
    private boolean mIsSendingCode;                     // 是否处于验证码发送后的倒计时中

    /**
     * Zero means no countdown is running; setSendCodeState sets it back to zero when the countdown
     * ends.
     */
    private long mSendTime;                             // 获取验证码的发送时间; 单位为s

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        initView();
        initListener();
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
        // Dropping queued runnables stops both the countdown tick and the delayed finish from
        // running after the activity is destroyed.
        if(null != mHandler) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    private void initView() {
        mTitleBar = (SubTitleBar) findViewById(R.id.forget_pwd_title);
        mTitleBar.setTitleText("找回密码", "#484848",18);

        String cancelTxt = getString(R.string.cancel);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Converts 8 dp to pixels, for example 8 * 3.0 = 24 px on a density-3.0 screen.
        int leftMargin = (int)(8.0f * dm.density);
        mTitleBar.mTitleLeftTextButton.setPadding(leftMargin, 0, 0, 0);
        mTitleBar.mTitleLeftTextButton.setText(cancelTxt);
        mTitleBar.mTitleLeftTextButton.setTextColor(Color.parseColor("#484848"));
        mTitleBar.mTitleLeftTextButton.setVisibility(View.VISIBLE);
        mTitleBar.mTitleLeftTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Result code 0 is delivered to the launching activity before closing.
               setResult(0);
                finish();
            }
        });

        mMailPhoneInput = (EditText) findViewById(R.id.mail_phone_input_edit);
        mPasswdInput = (EditText) findViewById(R.id.password_input_edit);
        mCodeInput = (EditText) findViewById(R.id.code_input_edit);
        mSendCodeBtn = (TextView) findViewById(R.id.code_send_btn);
        mRecoverBtn = (TextView) findViewById(R.id.user_recover_btn);
    }

    private void initListener() {
        // 点击 获取验证码 按钮
        mSendCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mIsSendingCode) {
                    if(null != mMailPhoneInput.getText() && !mMailPhoneInput.getText().toString().trim().equals("")) {
                        String mailPhoneTxt = mMailPhoneInput.getText().toString().trim();
                        UserInfo.UserRegisterType type;
                        // Email is tried first; otherwise only an all-digit string of exactly 11
                        // characters counts as a mobile number, so "13800000000" passes and a
                        // 10-digit string shows the format toast.
                        if(checkMail(mailPhoneTxt)) {
                            type = UserInfo.UserRegisterType.TYPE_EMAIL;
                        } else if(isNumeric(mailPhoneTxt) && mailPhoneTxt.length() == 11) {
                            type = UserInfo.UserRegisterType.TYPE_MOBILE;
                        } else {
                            showToast("输入的邮箱/手机号格式有误", Toast.LENGTH_SHORT);
                            return;
                        }
                        // Disabled during the request so a second tap cannot start another fetch;
                        // onFail re-enables it, and on success the countdown leaves it disabled
                        // until it ends.
                        mSendCodeBtn.setEnabled(false);
                        UserProcessor.getInstance().fetchAuthCode(type, mailPhoneTxt, new UserProcessor.Listener() {
                            @Override
                            public void onSuccess(int apiId) {
                                // 获取给服务器的发送验证码成功，记录发送时间，按钮上显示 已发送
                                mSendTime = System.currentTimeMillis() / 1000;
                                // The first label shows 60 remaining, because elapsed time is 0
                                // right after mSendTime is recorded.
                                setSendCodeState();
                                showToast(getString(R.string.msg_send_code_success), Toast.LENGTH_SHORT);
                            }

                            @Override
                            public void onFail(int errorCode, int apiId) {
                                mSendCodeBtn.setEnabled(true);
                            }
                        });
                    } else {
                        showToast("请先输入注册邮箱/手机号", Toast.LENGTH_SHORT);
                    }
                }
            }
        });

        // 点击判断输入 找回密码
        mRecoverBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the first failing field checkInput shows one toast and returns false, so the
                // button stays clickable.
                if(checkInput()) {
                    // 防止重复点击
                    mRecoverBtn.setClickable(false);
                    String userName = mMailPhoneInput.getText().toString().trim();
                    String userPwd = mPasswdInput.getText().toString().trim();
                    String authCode = mCodeInput.getText().toString().trim();
                    UserProcessor.getInstance().recoverUserPassword(userName, userPwd, authCode, new UserProcessor.Listener() {
                        @Override
                        public void onSuccess(int apiId) {
                            showToast("密码重置成功，请使用新密码登录", Toast.LENGTH_SHORT);
                            if(null == mHandler) {
                                mHandler = new Handler();
                            }
                            // The activity closes 2000 ms after success, leaving the toast on
                            // screen; posting through mHandler lets onDestroy cancel it.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 2000);
                            mRecoverBtn.setClickable(true);
                        }

                        @Override
                        public void onFail(int errorCode, int apiId) {
                            // -2 is reported as a wrong or expired code and -3 as an unknown
                            // account; every other code gets the generic retry message.
                            if(errorCode == (-2)) {
                                showToast("激活码错误或已失效", Toast.LENGTH_SHORT);
                            } else if(errorCode == (-3)) {
                                showToast("该用户名不存在，请检查后重新输入", Toast.LENGTH_SHORT);
                            }else {
                                showToast("密码重置失败，请稍后重试", Toast.LENGTH_SHORT);
                            }
                            mRecoverBtn.setClickable(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Checks the account, then the new password, then the code, stopping at the first problem with
     * one toast; it returns true only when all pass.
     */
    private boolean checkInput() {
        boolean ok = false;
        if(null == mMailPhoneInput.getText()) {
            showToast("请输入注册邮箱/手机号", Toast.LENGTH_SHORT);
        } else if(mMailPhoneInput.getText().toString().trim().equals("")) {
            showToast("注册邮箱/手机号不能为空", Toast.LENGTH_SHORT);
        } else if(!checkMail(mMailPhoneInput.getText().toString().trim()) && !isNumeric(mMailPhoneInput.getText().toString().trim()))  {
            showToast("注册邮箱/手机号格式错误", Toast.LENGTH_SHORT);
        } else if(null == mPasswdInput.getText()) {
            showToast("请输入新密码", Toast.LENGTH_SHORT);
        } else if(mPasswdInput.getText().toString().trim().equals("")) {
            showToast("新密码不能为空", Toast.LENGTH_SHORT);
        } else if(mPasswdInput.getText().toString().trim().length() < 6) {
            showToast("新密码至少6位", Toast.LENGTH_SHORT);
        } else if(null == mCodeInput.getText()) {
            showToast("请输入验证码", Toast.LENGTH_SHORT);
        } else if(mCodeInput.getText().toString().trim().equals("")) {
            showToast("验证码不能为空", Toast.LENGTH_SHORT);
        } else if(mCodeInput.getText().toString().trim().length() != 6) {
            showToast("验证码为6位数字", Toast.LENGTH_SHORT);
        } else {
            ok = true;
        }
        return ok;
    }


    /**
     * 不停的设置 获取验证码 按钮状态,
     * 1. 如果没有发送验证码,发送按钮可点击
     * 2. 如果已经发送验证码,按钮一直显示为 剩余秒数 + 已发送 后不可点击,1s后再调用本函数做状态检测
     */
    private void setSendCodeState() {
        long currTime = System.currentTimeMillis()/1000;
        if(mSendTime == 0) {
            mSendCodeBtn.setText(R.string.code_send_btn);
            mIsSendingCode = false;
            mSendCodeBtn.setEnabled(true);
        } else {
            // With 60 seconds, an elapsed time of 60 still shows "0" plus the sent text; at 61 the
            // button resets and the tick chain stops, because nothing more is posted.
            if(currTime - mSendTime > mMinIntervalSendCode) {
                mSendTime = 0;
                mSendCodeBtn.setText(R.string.code_send_btn);
                mIsSendingCode = false;
                mSendCodeBtn.setEnabled(true);
                return;
            }
            // The handler is created lazily, by the first countdown or a reset success, and then
            // reused by both flows.
            if(null == mHandler) {
                mHandler = new Handler();
            }
            // The label is the remaining seconds followed by the code_is_send string; for example,
            // 15 seconds elapsed gives 45.
            mSendCodeBtn.setText(mMinIntervalSendCode - (currTime - mSendTime) + getString(R.string.code_is_send));
            mIsSendingCode = true;
            // Each tick re-schedules itself one second later, until the reset branch above returns
            // without posting.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setSendCodeState();
                }
            }, 1000);
        }
    }

    /**
     * 判断是否是数字, Pattern.matcher
     * @param str 待判断的字符串
     * @return true： 是数字
     */
    public static boolean isNumeric(String str) {
        // The * quantifier also accepts the empty string, and matches() requires every character
        // to be a digit 0-9.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches() ? true : false;
    }

    /**
     * 判断Email是否正确，@前必须是6-12位，必须包含"@"和"."  str.matches
     * @param mail 输入的邮箱地址
     * @return true： 邮箱地址有效
     */
    public static boolean checkMail(String mail) {
        String regex = "[a-zA-Z0-9_]{6,12}+@[a-zA-Z]+(\\.[a-zA-Z]+){1,3}";
        return mail.matches(regex) ? true : false;
    }
}
