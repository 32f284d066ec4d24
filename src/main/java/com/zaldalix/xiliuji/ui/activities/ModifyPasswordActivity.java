/*
 * Runs a password-change screen. It sets up the title bar with a close button, checks the three
 * password fields on the device, then sends the old and new password to UserProcessor and handles
 * its success or failure callback. The submit button is disabled while a request is pending and
 * enabled again on either outcome. Analytics session hooks run in onResume and onPause.
 */
package com.zaldalix.xiliuji.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltador.android.core.BaseActivity;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.processor.UserProcessor;
import com.umeng.analytics.MobclickAgent;

public class ModifyPasswordActivity extends BaseActivity {

	private SubTitleBar mTitleBar;
	private EditText mPasswdInput;
	private EditText mNewPasswdInput;
	private EditText mConfirmPasswdInput;
	private TextView mRePwdBtn;
	/**
	 * Created the first time a change succeeds, and used only to delay closing the screen.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		initView();
		// initView must run first, because the listener uses mRePwdBtn, which initView assigns.
		initListener();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// umeng data
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// umeng data
		MobclickAgent.onPause(this);
	}
	private void initView(){
		mTitleBar = (SubTitleBar)findViewById(R.id.user_repasswd_title);
		mTitleBar.setTitleText("修改密码", "#484848", 18);
		mPasswdInput = (EditText)findViewById(R.id.password_input_edit);
		mNewPasswdInput = (EditText)findViewById(R.id.new_password_input_edit);
		mConfirmPasswdInput = (EditText)findViewById(R.id.renew_password_input_edit);
		mRePwdBtn = (TextView) findViewById(R.id.user_repasswd_btn);

		mTitleBar.setLeftButtonImage(R.drawable.cancel_btn);
		mTitleBar.setLeftButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mTitleBar.getLeft_button().setVisibility(View.VISIBLE);
	}
	
	private void initListener(){
		mRePwdBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(checkInput()){
					// Blocks repeat taps from sending duplicate requests until a callback arrives.
					mRePwdBtn.setClickable(false);
					// Both values are trimmed, just as checkInput trims them. The confirm field is
					// never sent; it is only compared in checkInput.
					String pwd = mPasswdInput.getText().toString().trim();
					String newPwd = mNewPasswdInput.getText().toString().trim();
					UserProcessor.getInstance().updateUserPwd(pwd, newPwd, new UserProcessor.Listener() {
						@Override
						public void onSuccess(int tag) {
							showToast("密码重置成功，下次请使用新密码登录", Toast.LENGTH_SHORT);
							if (mHandler == null) {
								mHandler = new Handler();
							}
							// Waits 2000 ms so the success toast is seen before the activity
							// closes.
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									finish();
								}
							}, 2000);
							mRePwdBtn.setClickable(true);
						}
						@Override
						public void onFail(int errCode, int tag) {
							// An errCode of -3 shows the wrong-old-password message; any other
							// code shows a generic try-again message.
							if (errCode == -3) {
								showToast("旧密码错误", Toast.LENGTH_SHORT);
							} else {
								showToast("密码修改失败，请稍后重试", Toast.LENGTH_SHORT);
							}
							mRePwdBtn.setClickable(true);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Checks the fields in order and stops at the first failure, showing that field's toast and
	 * returning false. Every field is trimmed and needs at least 6 characters. For example, new
	 * "abc123" with confirm "abc124" passes every length check but fails the match check.
	 */
	private boolean checkInput(){
		if(mPasswdInput.getText() == null){
			showToast("请输入旧密码", Toast.LENGTH_SHORT);
		}else if(mPasswdInput.getText().toString().trim().equals("")){
			showToast("旧密码不能为空", Toast.LENGTH_SHORT);
		}else if(mPasswdInput.getText().toString().trim().length()<6){
			showToast("密码至少6位", Toast.LENGTH_SHORT);
		}else if(mNewPasswdInput.getText()==null){
			showToast("请输入新密码", Toast.LENGTH_SHORT);
		}else if(mNewPasswdInput.getText().toString().trim().equals("")){
			showToast("新密码不能为空", Toast.LENGTH_SHORT);
		}else if(mNewPasswdInput.getText().toString().trim().length()<6){
			showToast("新密码至少6位", Toast.LENGTH_SHORT);
		}else if(mConfirmPasswdInput.getText()==null){
			showToast("请输入确认密码", Toast.LENGTH_SHORT);
		}else if(mConfirmPasswdInput.getText().toString().trim().equals("")){
			showToast("确认密码不能为空", Toast.LENGTH_SHORT);
		}else if(mConfirmPasswdInput.getText().toString().trim().length()<6){
			showToast("确认密码为6位数字", Toast.LENGTH_SHORT);
		}else if(!mNewPasswdInput.getText().toString().trim().equals(mConfirmPasswdInput.getText().toString().trim())){
			showToast("两次输入的新密码不同", Toast.LENGTH_SHORT);
		}else{
			return true;
		}
		return false;
	}
}
