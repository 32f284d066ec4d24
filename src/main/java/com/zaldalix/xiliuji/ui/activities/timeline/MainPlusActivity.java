/*
 * Menu screen for starting a new timeline post. The text and topic buttons open
 * SendTimeLineActivity directly with modes 0 and 3. The album and camera buttons first start an
 * image picker or the system camera for a result, then onActivityResult passes the chosen paths on
 * with mode 1. mTmpFile connects the camera tap to its result. Each button logs an analytics event
 * before acting.
 */
package com.zaldalix.xiliuji.ui.activities.timeline;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.zaltador.android.core.BaseActivity;
import com.zaldalix.xiliuji.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import me.nereo.multi_image_selector.utils.FileUtils;

public class MainPlusActivity extends BaseActivity {

	private static final int REQUEST_CODE_PICK = 0;
	private static final int REQUEST_CODE_TAKE = 1;

	/**
	 * File the camera writes into. Only the camera button sets it, and it is not kept in saved
	 * state, so onActivityResult checks it for null.
	 */
	private File mTmpFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_plus);
		initListener();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Stays null on cancel, failure or any other request code. The send screen is still opened
		// in every case, just with no images.
		ArrayList<String> mSelectPath = null;
		if (requestCode == REQUEST_CODE_PICK) {
			if (resultCode == RESULT_OK) {
				// The selector returns chosen paths under "select_result".
				mSelectPath = data.getStringArrayListExtra("select_result");
			}
		} else if (requestCode == REQUEST_CODE_TAKE) {
			if (mTmpFile != null) {
				if (resultCode == RESULT_OK) {
					mSelectPath = new ArrayList<String>();
					// A camera result carries no paths. The photo is the temp file passed as
					// EXTRA_OUTPUT.
					mSelectPath.add(mTmpFile.getAbsolutePath());
				}
			} else {
				showToast("图片缓存生成失败，请稍后重试", Toast.LENGTH_SHORT);
			}
		}
		SendTimeLineActivity.startSendTimeLineActivity(this, 1, mSelectPath);
		finish();
	}

	private void initListener() {
		findViewById(R.id.plus_close_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		this.findViewById(R.id.plus_send_btn_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(MainPlusActivity.this, "postSendText");
				SendTimeLineActivity.startSendTimeLineActivity(MainPlusActivity.this, 0);
				finish();
			}
		});
		this.findViewById(R.id.plus_send_btn_gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(MainPlusActivity.this, "postSendByAlbum");
				Intent intent = new Intent(MainPlusActivity.this, MultiImageSelectorActivity.class);
				intent.putExtra("show_camera", true);
				// Allows at most 9 images per post.
				intent.putExtra("max_select_count", 9);
				intent.putExtra("select_count_mode", 1);
				startActivityForResult(intent, REQUEST_CODE_PICK);
			}
		});
		this.findViewById(R.id.plus_send_btn_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(MainPlusActivity.this, "postSendByCamera");
				Intent getImageByCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Checks that some app can take the picture before creating the temp file.
				// Otherwise a toast is shown.
				if (getImageByCamera.resolveActivity(getPackageManager()) != null) {
					mTmpFile = FileUtils.createTmpFile(MainPlusActivity.this);
					getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTmpFile));
					startActivityForResult(getImageByCamera, REQUEST_CODE_TAKE);
				} else {
					showToast("系统相机不存在", Toast.LENGTH_SHORT);
				}
			}
		});
		this.findViewById(R.id.plus_send_btn_topic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(MainPlusActivity.this, "postSendTopic");
				SendTimeLineActivity.startSendTimeLineActivity(MainPlusActivity.this, 3);
				finish();
			}
		});
	}
}
