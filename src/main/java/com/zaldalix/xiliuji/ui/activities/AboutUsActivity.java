/*
 * Sets the about screen's layout and writes the app version, after the label 版本, into its version
 * text view when the activity is created.
 */
package com.zaldalix.xiliuji.ui.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.zaltador.android.core.BaseActivity;
import com.zaltador.android.tools.system.SystemUtil;
import com.zaldalix.xiliuji.R;

/**
 * About the app: its icon, name and version. Opened from SettingActivity.
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        ((TextView) findViewById(R.id.about_version)).setText("版本 " + SystemUtil.getVersion());
    }
}
