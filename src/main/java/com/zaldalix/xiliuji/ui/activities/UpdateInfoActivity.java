/*
 * Shows an app-update prompt whose version, size, description, download URL and force flag all
 * come from intent extras. initData fills in the views and keeps the URL. One button hands the
 * time of a postponed check to CheckUpdateProcessor and closes; the other opens the URL in another
 * app. A forced update hides the later button, so only the download choice is offered on screen.
 */
package com.zaldalix.xiliuji.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zaltador.android.core.BaseActivity;
import com.zaltador.android.tools.Loger;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.processor.CheckUpdateProcessor;
import com.umeng.analytics.MobclickAgent;

public class UpdateInfoActivity extends BaseActivity {

    public static final String KEY_UPDATE_INFO_VERSION = "KEY_UPDATE_INFO_VERSION";
    public static final String KEY_UPDATE_INFO_DESC = "KEY_UPDATE_INFO_DESC";
    public static final String KEY_UPDATE_INFO_URL = "KEY_UPDATE_INFO_URL";
    public static final String KEY_UPDATE_INFO_SIZE = "KEY_UPDATE_INFO_SIZE";
    public static final String KEY_UPDATE_INFO_FORCE = "KEY_UPDATE_INFO_FORCE";

    private TextView versionName;
    private TextView apkSize;
    private TextView update_description_text;
    private TextView force_text;
    private TextView lateBtn;
    private TextView nowBtn;

    private String apkUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_update_info);
        initView();
        initData();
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

    private void initView() {
        versionName = (TextView) findViewById(R.id.versionName);
        apkSize = (TextView) findViewById(R.id.apkSize);
        update_description_text = (TextView) findViewById(R.id.update_description_text);
        force_text = (TextView) findViewById(R.id.force_text);
        lateBtn = (TextView) findViewById(R.id.lateBtn);
        nowBtn = (TextView) findViewById(R.id.nowBtn);
    }

    /**
     * Each text view is set only when its extra is present, so a missing extra leaves the layout's
     * default text.
     */
    private void initData() {
        String version = getIntent().getStringExtra(KEY_UPDATE_INFO_VERSION);
        if (version != null) {
            versionName.setText(version);
        }

        String size = getIntent().getStringExtra(KEY_UPDATE_INFO_SIZE);
        if (size != null) {
            apkSize.setText(size);
        }

        String desc = getIntent().getStringExtra(KEY_UPDATE_INFO_DESC);
        if (desc != null) {
            update_description_text.setText(desc);
        }

        boolean force = getIntent().getBooleanExtra(KEY_UPDATE_INFO_FORCE, false);
        // For a forced update the notice is shown and the later button hidden; without the flag
        // both buttons stay visible.
        if (force) {
            force_text.setVisibility(View.VISIBLE);
            lateBtn.setVisibility(View.GONE);
        }

        apkUrl = getIntent().getStringExtra(KEY_UPDATE_INFO_URL);
    }

    private void initListener() {
        lateBtn.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Hands the current time in milliseconds to the processor as the
                        // postponement time, then closes the prompt.
                        CheckUpdateProcessor.getInstance().setLaterCheckTime(System.currentTimeMillis());
                        finish();
                    }
                }
        );

        nowBtn.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opens the download URL with ACTION_VIEW, leaving the choice of app to
                        // the system; the prompt itself stays open.
                        try {
                            Uri uri = Uri.parse(apkUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } catch (Exception e) {
                            Loger.e("update open url Exception", e);
                        }

                    }
                }
        );
    }

}
