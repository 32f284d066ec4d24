/*
 * Shows and edits the signed-in user's profile: avatar, nickname, signature, gender, email, phone
 * and the QQ, Weibo and WeChat bindings. onCreate binds the views, fills them from the shared
 * current UserInfo through updateData, and asks UserProcessor to reload the user from the network.
 * It then routes every row to the one onClick. Edits either open child screens whose results
 * return through onActivityResult, or write into the cached UserInfo and send the change through
 * UserProcessor. Request outcomes come back to onSuccess and onFail as action codes, and most
 * successes redraw the screen with updateData.
 */
package com.zaldalix.xiliuji.ui.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltador.android.core.BaseActivity;
import com.zaltador.helper.compotent.imagecut.ImageCutter;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.processor.FileUtil;
import com.zaldalix.xiliuji.processor.ThirdpartyAuthManager;
import com.zaldalix.xiliuji.processor.UserProcessor;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * Serves as the click listener for every profile row and gender option, and as the UserProcessor
 * listener for requests started with this as the callback.
 */
public class UserSettingActivity extends BaseActivity implements UserProcessor.Listener, View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_user_setting);

		// The views must be bound before initData fills them and before initListener attaches
		// handlers, so these three calls keep this order.
		initView();	
		initData();
		initListener();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session tracking, paired with the onPause call below.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	private SubTitleBar mTitleBar;
	/**
	 * Built on the first gender tap by initGenderDialog and reused after that.
	 */
	private Dialog mGenderDialog;
	private void initView() {
		mTitleBar = (SubTitleBar) findViewById(R.id.user_setting_title);
		mTitleBar.setTitleText("个人设置", "#484848", 18);

		mAvatar = (ImageView) findViewById(R.id.user_avatar);
		mNickname = (TextView) findViewById(R.id.user_name);
		mMail = (TextView) findViewById(R.id.user_email);
		mMobile = (TextView) findViewById(R.id.user_phone);
		mQQBind = (TextView) findViewById(R.id.qq_bind_btn);
		mWeiboBind = (TextView) findViewById(R.id.weibo_bind_btn);
		mWeixinBind = (TextView) findViewById(R.id.weixin_bind_btn);
		mGender = (TextView) findViewById(R.id.user_gender);
		mSignature = (TextView) findViewById(R.id.user_signature);
		mLogout = (TextView) findViewById(R.id.user_logout);
		mSecGender = findViewById(R.id.sec_gender);
		mSecMail = findViewById(R.id.sec_mail);
		mSecMobile = findViewById(R.id.sec_mobile);
		mSecNickname = findViewById(R.id.sec_nickname);
		mSecQQBind = findViewById(R.id.sec_qq_bind);
		mSecWeixinBind = findViewById(R.id.sec_weixin_bind);
		mSecWeiboBind = findViewById(R.id.sec_weibo_bind);
		mSecSignature = findViewById(R.id.sec_signature);
		mSecAvatar = findViewById(R.id.section_avatar);
		// The cancel button is made visible here; initListener makes it close the screen.
		mTitleBar.setLeftButtonImage(R.drawable.cancel_btn);
		mTitleBar.getLeft_button().setVisibility(View.VISIBLE);
	}
	
	/**
	 * Copies the shared current UserInfo into the views. It runs at startup and again after
	 * updates and bind results.
	 */
	private void updateData() {
		UserInfo user = UserInfo.getCurrentUserInfo();
		if (!user.isLogin()) {
			finish();
		}
		
		
		// Both the empty-URI case and the failure case fall back to the default avatar. Caching in
		// memory and on disk lets repeated redraws reuse the loaded image.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.showImageForEmptyUri(R.drawable.default_avatar)
		.showImageOnFail(R.drawable.default_avatar)
		.build();
		if (user.mAvatar.length() > 0) {
			// A freshly cropped avatar is cached as a local file path, which needs the file scheme
			// and takes no size suffix.
			String avatarUri = user.mAvatar.startsWith("/") ? "file://" + user.mAvatar : user.mAvatar + "?h=160";
			ImageLoader.getInstance().displayImage(avatarUri, mAvatar, options);
		}
		

		mNickname.setText(user.mNickName);
		// These placeholder strings stay in place when the stored email or phone is empty.
		String mail = getString(R.string.default_no_email), 
				phone = getString(R.string.default_no_phone);
		if (user.mEmail.length() > 0) {
			mail = user.mEmail;
		}
		if (user.mMobile.length() > 0) {
			phone = user.mMobile;
		}
		mMail.setText(mail);
		mMobile.setText(phone);
		// The open ID replaces the label only when one is stored, so an unbound account keeps the
		// layout's own text.
		if (user.mOpenIDQQ.length() > 0) {
			mQQBind.setText(user.mOpenIDQQ);
		}
		if (user.mOpenIDWeibo.length() > 0) {
			mWeiboBind.setText(user.mOpenIDWeibo);
		}
		
		if(user.mOpenIDWeixin.length() > 0) {
			mWeixinBind.setText(user.mOpenIDWeixin);
		}
		
		
		// Gender 2 shows female and 1 shows male; any other value, including 0, shows unknown.
		if (user.mMeta.gender == 2) {
			mGender.setText(R.string.gender_female);
		} else if (user.mMeta.gender == 1) {
			mGender.setText(R.string.gender_male);
		} else {
			mGender.setText(R.string.gender_unknown);
		}
		mSignature.setText(user.mMeta.signature);

	}
	
	private void initData() {
		
		updateData();
		
		// 从网络加载数据
		UserProcessor.getInstance().doGetUserInfo(this);
	}


	private View mDialogSecMale;
	private View mDialogSecFemale;
	@Override
	public void onClick(View v) {
		// Read again on every click because this class writes into the shared object, for example
		// in updateGender.
		UserInfo userInfo = UserInfo.getCurrentUserInfo();
	
		if (v == mSecAvatar) {
			ImageCutter.pickPhoto(this);
		} else if (v == mSecSignature) {
			Intent intent = new Intent(this, UserChangeSignatureActivity.class);			
			startActivityForResult(intent, REQUEST_CODE_CHANGE_SIGNATURE);
		} else if (v == mSecNickname) {
			Intent intent = new Intent(this, UserChangeNameActivity.class);
			startActivityForResult(intent, REQUEST_CODE_CHANGE_USERNAME);
		}  else if (v == mSecQQBind) {
			MobclickAgent.onEvent(this, "userSettingBindQQ");
			// Third-party login starts only when no open ID is stored; tapping an account that is
			// already bound only logs the analytics event.
			if(userInfo.mOpenIDQQ.length() == 0){
				ThirdpartyAuthManager.startQQLogin(this, this);
			}
		} else if (v == mSecWeiboBind) {
			MobclickAgent.onEvent(this, "userSettingBindWeibo");
			if(userInfo.mOpenIDWeibo.length()== 0){
				ThirdpartyAuthManager.startWeiboLogin(this, this);
			}
		} else if(v == mSecWeixinBind){
			MobclickAgent.onEvent(this, "userSettingBindWechat");
			if(userInfo.mOpenIDWeixin.length()== 0){
				// The app is registered with WeChat before the login request is made.
				ThirdpartyAuthManager.regToWxapp(this);
				ThirdpartyAuthManager.startWeixinLogin(this, this);
			}
		} else if (v == mSecMobile) {
			Intent intent = new Intent(this, UserBindAccountActivity.class);
			// The "type" extra tells UserBindAccountActivity which account to bind: 2 for the
			// phone row, 1 for the mail row.
			intent.putExtra("type", 2);
			startActivityForResult(intent, REQUEST_CODE_BIND_EMAIL);
		} else if (v == mSecMail) {
			Intent intent = new Intent(this, UserBindAccountActivity.class);
			intent.putExtra("type", 1);
			startActivityForResult(intent, REQUEST_CODE_BIND_PHONE);
		} else if (v == mLogout) {
			UserProcessor.getInstance().doUserLogout(this);
		} else if (v == mSecGender) {
			if (mGenderDialog == null) {
				initGenderDialog();
			}
			mGenderDialog.show();
			// The dialog is reused, so both check marks are hidden first. Then only the mark for
			// the current gender is shown, and none when the gender is unknown.
			mGenderDialog.findViewById(R.id.selected_male).setVisibility(View.GONE);
			mGenderDialog.findViewById(R.id.selected_female).setVisibility(View.GONE);
			if (userInfo.mMeta.gender == 1) {
				mGenderDialog.findViewById(R.id.selected_male).setVisibility(View.VISIBLE);
			} else if (userInfo.mMeta.gender == 2) {
				mGenderDialog.findViewById(R.id.selected_female).setVisibility(View.VISIBLE);
			}
		} else if (v == mDialogSecFemale) {
			// The dialog options reach this method because initGenderDialog registers this
			// activity as their listener.
			updateGender(2);
		} else if (v == mDialogSecMale) {
			updateGender(1);
		}
	}
	
	/**
	 * Writes the cached gender before the request, so the next redraw already shows it. For
	 * example, if the stored gender is 1 and the user picks 2, the request sends {"gender":"2"}.
	 * Picking the current gender sends nothing and only closes the dialog.
	 */
	private void updateGender(int newGender) {
		UserInfo userInfo = UserInfo.getCurrentUserInfo();
		
		if (userInfo.mMeta.gender != newGender) {
			HashMap<String, String> metaData = new HashMap<String, String>();
			userInfo.mMeta.gender = newGender;
			metaData.put("gender", newGender + "");
			UserProcessor.getInstance().updateMeta(this, metaData);
		}
		mGenderDialog.dismiss();
	}
	
	private void initGenderDialog() {
		mGenderDialog = new Dialog(this);
		mGenderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mGenderDialog.setContentView(R.layout.dialog_gender);
		mDialogSecMale = mGenderDialog.findViewById(R.id.sec_male);
		mDialogSecFemale = mGenderDialog.findViewById(R.id.sec_female);
		mDialogSecFemale.setOnClickListener(this);
		mDialogSecMale.setOnClickListener(this);
	}

	private void initListener() {
		mSecNickname.setOnClickListener(this);
		mSecSignature.setOnClickListener(this);
		mSecQQBind.setOnClickListener(this);
		mSecWeiboBind.setOnClickListener(this);
		mSecWeixinBind.setOnClickListener(this);
		mSecMobile.setOnClickListener(this);
		mSecMail.setOnClickListener(this);
		mLogout.setOnClickListener(this);
		mSecGender.setOnClickListener(this);
		mSecAvatar.setOnClickListener(this);
		mTitleBar.setLeftButtonOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	}
	
	/**
	 * These codes tell the results apart in onActivityResult, so each one must stay distinct.
	 */
	private static final int REQUESTCODE_PICK 		= 0;		// 选择图库
	private static final int REQUESTCODE_CUTTING 	= 2;		// 缩放
	private static final int REQUEST_CODE_CHANGE_USERNAME 		= 3;
	private static final int REQUEST_CODE_CHANGE_SIGNATURE 		= 4;
	private static final int REQUEST_CODE_BIND_PHONE 		= 5;
	private static final int REQUEST_CODE_BIND_EMAIL 		= 6;
	private ImageView mAvatar;
	private TextView mNickname;
	private TextView mMail;
	private TextView mMobile;
	private TextView mQQBind;
	private TextView mWeiboBind;
	private TextView mWeixinBind;
	private TextView mGender;
	private TextView mSignature;
	private TextView mLogout;
	private View mSecGender;
	private View mSecMail;
	private View mSecMobile;
	private View mSecNickname;
	private View mSecQQBind;
	private View mSecWeixinBind;
	private View mSecWeiboBind;
	private View mSecSignature;
	private View mSecAvatar;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// resultCode 1 is the success signal checked for the name, signature and bind results. The
		// crop result ignores resultCode and only checks that data is present.
		switch (requestCode) {
		case REQUESTCODE_PICK:					
			try {  
				startPhotoZoom(data.getData());  
			} catch (NullPointerException e) {  
				e.printStackTrace();
			}  
			break;

		case REQUESTCODE_CUTTING:
			if (data != null) {  
				setPicToView(data);  
			}  
			break;
		case REQUEST_CODE_CHANGE_USERNAME:
			if (resultCode == 1) {
				// An update is sent only when the returned name differs from the cached one.
				String newName = data.getExtras().getString("value");
				UserInfo user = UserInfo.getCurrentUserInfo();
				
				if (!user.mNickName.equals(newName)) {
					updateUserName(newName);
				}
			}
			break;
		case REQUEST_CODE_CHANGE_SIGNATURE:
		{
			if (resultCode == 1) {
				String newSig = data.getStringExtra("value");
				UserInfo user = UserInfo.getCurrentUserInfo();
				
				if (!user.mMeta.signature.equals(newSig)) {
					updateUserSignature(newSig);
				}
			}
		}
			break;
		case REQUEST_CODE_BIND_EMAIL:
		case REQUEST_CODE_BIND_PHONE:
			{
				if (resultCode == 1) {
					Toast.makeText(this, R.string.success_bind_done, Toast.LENGTH_SHORT).show();
				} 
				// The screen is redrawn whether or not the bind succeeded, so it matches the
				// cached user afterwards.
				updateData();
			}
			break;
		
		default:
			break;
		}  
		
	}
	private void updateUserSignature(
			String newSig) {
		UserInfo userInfo = UserInfo.getCurrentUserInfo();
		// The signature is stored on the cached user first and then sent as the single "signature"
		// meta entry.
		if (!userInfo.mMeta.signature.equals(newSig)) {
			userInfo.mMeta.signature = newSig;
			HashMap<String, String> metaData = new HashMap<String, String>();
			metaData.put("signature", newSig);
			UserProcessor.getInstance().updateMeta(this, metaData);
		}
	}

	/**
	 * 修改用户名
	 * @param newName
	 */
	private void updateUserName(String newName) {
		UserInfo user = UserInfo.getCurrentUserInfo();
		// updateUserName takes no name argument, so the new value has to be stored on the cached
		// user before the call.
		user.mNickName = newName;
		UserProcessor.getInstance().updateUserName(this);
	}
	
	private void startPhotoZoom(Uri uri) {
		// Asks a crop activity for a 1:1 crop scaled to 300 by 300. With return-data set, the
		// bitmap comes back in the result extras under "data", where setPicToView reads it.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
//设置裁剪
		intent.putExtra("crop", "true");
//aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
//outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);

		startActivityForResult(intent, REQUESTCODE_CUTTING);
	}
	//将进行剪裁后的图片显示 
	private void setPicToView(Intent picdata) {  
		Bundle extras = picdata.getExtras();  
		if (extras != null) {  
			Bitmap photo = extras.getParcelable("data");  
			if (photo != null) {
				// The saved file's path becomes the cached avatar before the upload starts, so
				// updateData will load it from the local file.
				String path = FileUtil.saveFile("temphead.jpg", photo);
				
				UserProcessor.getInstance().saveLocalImagePath(path);
				UserInfo user = UserInfo.getCurrentUserInfo();
				user.mAvatar = path;

				// A separate listener keeps avatar results out of this activity's onSuccess. On
				// success it shows the cropped bitmap directly instead of reloading it.
				UserProcessor.getInstance().updateUserAvatar(new UserProcessor.Listener() {
					
					@Override
					public void onSuccess(int action) {
						mAvatar.setImageBitmap(photo);  							
					}
					
					@Override
					public void onFail(int err, int action) {
						showToast("上传头像失败，请稍后重试", Toast.LENGTH_SHORT);
					}
				});
				
			}  
		}  
	}

	// action is the tag of the UserProcessor request that finished
	@Override
	public void onSuccess(int action) {
		// Action 1 closes the screen and action 12 only redraws. Actions 3 and 6 show the common
		// success message before redrawing, and actions 101 to 103 share the bind-done message.
		if (action == 1) {
			finish();
		} else if (action == 12) {
			updateData();
		} else if (action == 3) {
			Toast.makeText(this, R.string.msg_success_common, Toast.LENGTH_SHORT).show();
			updateData();
		} else if (action == 6) {
			Toast.makeText(this, R.string.msg_success_common, Toast.LENGTH_SHORT).show();
			updateData();
		} else if (action == 103 || action == 102 || action == 101) {
			Toast.makeText(this, R.string.success_bind_done, Toast.LENGTH_SHORT).show();			
			updateData();	
		}
	}

	@Override
	public void onFail(int errCode, int action) {
		// Failures show a message for each action group; any unlisted action is ignored.
		if (action == 1) {
			Toast.makeText(this, R.string.error_request_err, Toast.LENGTH_SHORT).show();
		} else if (action == 12) {
			// no message when reloading the user info fails
		} else if (action == 3) {
			Toast.makeText(this, R.string.error_update_fail, Toast.LENGTH_SHORT).show();
		} else if (action == 6) {
			Toast.makeText(this, R.string.error_update_fail, Toast.LENGTH_SHORT).show();
		} else if (action == 103 ||
				action == 102 || action == 101) {
			Toast.makeText(this, R.string.error_bind_failed, Toast.LENGTH_SHORT).show();
		} else if (action == 3) {
			Toast.makeText(this, R.string.error_update_fail, Toast.LENGTH_SHORT).show();
		}
	}

}
