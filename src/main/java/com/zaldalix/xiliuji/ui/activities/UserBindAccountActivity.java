/*
 * Lets the user bind or change the email address or mobile number on the current account, using a
 * verification code. The bind type from the intent picks email or mobile in initView. The
 * send-code button stores the target on the shared UserInfo and asks UserProcessor for a code. The
 * bind button copies the account and code onto UserInfo, then asks UserProcessor to update the
 * account. Results come back through onSuccess and onFail, keyed by a tag: one tag drives a
 * per-second countdown on the send button, and the others either end the screen with the bind type
 * as the result code or undo the pending change.
 */
package com.zaldalix.xiliuji.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltador.android.core.BaseActivity;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaltador.android.Configuration;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.data.model.UserInfo.UserRegisterType;
import com.zaldalix.xiliuji.processor.UserProcessor;

public class UserBindAccountActivity extends BaseActivity
        implements View.OnClickListener, UserProcessor.Listener {

    /**
     * Extra key used both for the incoming bind type and for the bind type returned with the
     * result.
     */
    public static final String EXTRAS_BIND_TYPE = "type";
    /**
     * Also used as the result code on success; the values 1 and 2 stay clear of RESULT_CANCELED
     * (0) and RESULT_OK (-1).
     */
    public static final int BIND_TYPE_MOBILE =  2;
    public static final int BIND_TYPE_MAIL =  1;
    
    private SubTitleBar mSubtitlebar;
    private int mType;
    private TextView mBtnDoBind;
    private EditText mInputAccount;
    private EditText mInputCode;
    private TextView mBtnSendCode;
    private Handler mHandler;
    /**
     * True while a code request or countdown is active; it blocks further send taps until
     * setSendCodeState clears it.
     */
    private boolean mIsSendingCode;
    private UserInfo.UserRegisterType mRegisterType;
    /**
     * The account typed at bind time, kept so that onSuccess can store it.
     */
    private String mAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsSendingCode = false;
        setContentView(R.layout.activity_bind_account);
        initView();
        initHandlers();
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnDoBind) {
           // Both fields must be non-empty before the bind request is sent.
           if (mInputAccount.getText().length() == 0) {
                String msg = getString(R.string.error_empty_bind_info);
                showToast(msg, Toast.LENGTH_LONG);
           } else if (mInputCode.getText().length() == 0) {
                String msg = getString(R.string.error_bind_code_err);
                showToast(msg, Toast.LENGTH_SHORT);
           } else {
                doBind();
           }

        } else if (v == mBtnSendCode) {
            String target = mInputAccount.getText().toString();

            if (target.trim().length() == 0) {
                Toast.makeText(this, R.string.error_login_invalid_param, Toast.LENGTH_SHORT).show();
            } else if (!mIsSendingCode) {
                // Set before the request, so a second tap while the request is in flight does not
                // send again.
                mIsSendingCode = true;
                mBtnSendCode.setText(R.string.msg_send_code_working);
                UserInfo userInfo = UserInfo.getCurrentUserInfo();
                // The code request reads its target and type from the shared UserInfo, so both are
                // set here before fetchAuthCode is called.
                userInfo.mUsername = target;

                if (mType == BIND_TYPE_MAIL) {
                    userInfo.mRegisterType = UserInfo.UserRegisterType.TYPE_EMAIL;
                } else if (mType == BIND_TYPE_MOBILE){
                    userInfo.mRegisterType = UserInfo.UserRegisterType.TYPE_MOBILE;
                }
                UserProcessor.getInstance().fetchAuthCode(this);
            }
        }
    }

    /**
     * Returns the bind type as both the result code and the extra, then closes the screen.
     */
    private void setResultAndQuit(int result) {
        Intent i = new Intent();
        i.putExtra(EXTRAS_BIND_TYPE, mType);
        setResult(result, i);
        finish();
    }

    private void doBind() {

        UserInfo userInfo = UserInfo.getCurrentUserInfo();
        mAccount = mInputAccount.getText().toString().trim();

        // If the typed account equals the one already stored, the screen closes with success at
        // once and no request is sent.
        if (mRegisterType == UserInfo.UserRegisterType.TYPE_MOBILE) {
            if (userInfo.mMobile.equals(mAccount)) {
                setResultAndQuit(BIND_TYPE_MOBILE);
                return ;
            }

            // The new account is written to UserInfo before the request is made; onFail reloads
            // the saved copy when the bind fails.
            userInfo.mMobile = mAccount;
        } else if (mRegisterType == UserInfo.UserRegisterType.TYPE_EMAIL) {
            if (userInfo.mEmail.equals(mAccount)) {
                setResultAndQuit(BIND_TYPE_MAIL);
                return ;
            }

            userInfo.mEmail = mAccount;
        }

        userInfo.mAuthCode = mInputCode.getText().toString().trim();
        UserProcessor.getInstance().updateUserEmailOrMobile(
                    mRegisterType,
                    this);
    }

    private void initView() {
        Intent intent  = getIntent();

        mSubtitlebar = (SubTitleBar) findViewById(R.id.sub_title_bar);

        // A missing extra defaults to mobile; a value other than 1 or 2 leaves the title unset and
        // mRegisterType null.
        mType = intent.getIntExtra(EXTRAS_BIND_TYPE, BIND_TYPE_MOBILE);
        mBtnDoBind = (TextView) findViewById(R.id.btn_bind);
        mBtnSendCode = (TextView) findViewById(R.id.btn_send_code);
        mInputAccount = (EditText) findViewById(R.id.target_account);
        mInputCode= (EditText) findViewById(R.id.code);

        String title = null;
        UserInfo userInfo = UserInfo.getCurrentUserInfo();

        if (mType == BIND_TYPE_MAIL) {
            title = getString(R.string.title_activity_bind_email);
            mRegisterType = UserInfo.UserRegisterType.TYPE_EMAIL;
            // Prefills the field with the currently bound value, which doBind compares against to
            // skip an unchanged account.
            mInputAccount.setText(userInfo.mEmail);
            mInputAccount.setHint("请输入邮箱地址");
        } else if (mType == BIND_TYPE_MOBILE ){
            title = getString(R.string.title_activity_bind_mobile);
            mRegisterType = UserInfo.UserRegisterType.TYPE_MOBILE;
            mInputAccount.setText(userInfo.mMobile);
            mInputAccount.setHint("请输入手机号");
        }
        if (title != null) {
            mSubtitlebar.setTitleText(title, "#484848", 18);
        }
        mSubtitlebar.setLeftButtonImage(R.drawable.cancel_btn);
        mSubtitlebar.getLeft_button().setVisibility(View.VISIBLE);
    }

    private void initHandlers() {
        mSubtitlebar.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // The cancel button reports RESULT_CANCELED, unlike a successful bind, which
                    // reports the bind type.
                    setResult(RESULT_CANCELED);
                    finish();
            }
        });

        mBtnDoBind.setOnClickListener(this);
        mBtnSendCode.setOnClickListener(this);
    }

    /**
     * Redraws the send button from the stored send time, in seconds, for the active type, and
     * re-posts itself every second while the wait lasts. For example, with mMinIntervalSendCode at
     * 60 and a code sent at 1000, the button shows 45 followed by the code_is_send text at 1015.
     * Once now minus the send time exceeds 60, that is at 1061, the stored time is cleared and the
     * button resets.
     */
    private void setSendCodeState() {
        long sendCodeTime = 0;
        UserInfo userInfo = UserInfo.getCurrentUserInfo();

        if (mRegisterType == UserRegisterType.TYPE_MOBILE) {
            sendCodeTime = userInfo.mSendcodeTimePhone;
        } else if (mRegisterType == UserRegisterType.TYPE_EMAIL) {
            sendCodeTime = userInfo.mSendcodeTimeEmail;
        }
        long nowTime = System.currentTimeMillis() / 1000;

        // A stored time of 0 means no code is pending, so the button is ready again.
        if (sendCodeTime != 0) {
            if (nowTime - sendCodeTime > userInfo.mMinIntervalSendCode) {
                if (mRegisterType == UserRegisterType.TYPE_MOBILE) {
                    userInfo.mSendcodeTimePhone = 0;
                } else if (mRegisterType == UserRegisterType.TYPE_EMAIL) {
                    userInfo.mSendcodeTimeEmail = 0;
                }
                mBtnSendCode.setText(R.string.code_send_btn);
                mIsSendingCode = false;
            } else {
                mHandler = new Handler();
                String tip = userInfo.mMinIntervalSendCode - (nowTime - sendCodeTime)
                        + getString(R.string.code_is_send);
                mBtnSendCode.setText(tip);
                mIsSendingCode = true;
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

    @Override
    public void onSuccess(int tag) {
        UserInfo userInfo = UserInfo.getCurrentUserInfo();

        // Tag 8 records the send time as now and starts the countdown from it.
        if (tag == 8) {
            long now = System.currentTimeMillis() / 1000;

            if (mRegisterType == UserRegisterType.TYPE_EMAIL) {
                userInfo.mSendcodeTimeEmail = now;
            } else if (mRegisterType == UserRegisterType.TYPE_MOBILE) {
                userInfo.mSendcodeTimePhone = now;
            }
            setSendCodeState();
            Toast.makeText(this, R.string.msg_send_code_success, Toast.LENGTH_SHORT).show();
        } else if (tag == 5
                || tag == 4) {

            // Tags 5 and 4 store the account again, then finish with the bind type as the result
            // code.
            if (mRegisterType == UserRegisterType.TYPE_EMAIL) {
                userInfo.mEmail = mAccount;
            } else if (mRegisterType == UserRegisterType.TYPE_MOBILE) {
                userInfo.mMobile = mAccount;
            }
            setResultAndQuit(mRegisterType == UserRegisterType.TYPE_MOBILE ? BIND_TYPE_MOBILE : BIND_TYPE_MAIL);
        }
    }

    @Override
    public void onFail(int errCode, int tag) {
        // -1 marks "no message", so any tag outside those handled here shows no toast.
        int msg = -1;

        if (tag == 8) {
            switch (errCode) {
            // errCode -3 gets its own message; every other code gets the generic send-failure
            // message.
            case -3:
                msg = R.string.error_send_code_unsupported;
                break;
            default:
                msg = R.string.error_send_code_fail;
                break;
            }
            // Runs the countdown check, so a failed request with no earlier send time frees the
            // button again.
            setSendCodeState();
        } else if (tag == 5
                || tag == 4) {
            msg = R.string.error_bind_invalid;
            // doBind set the account before the request: take the saved one back, so that a retry
            // is sent rather than taken for the account already bound.
            UserInfo.getCurrentUserInfo().loadFromJson(
                    Configuration.sharedPreferences.getString(UserInfo.PKEY_USER_INFO, ""));
        }

        if (msg != -1) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
