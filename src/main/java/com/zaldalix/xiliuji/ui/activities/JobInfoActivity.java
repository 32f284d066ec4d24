/*
 * Reuses SingleWebActivity's behavior and only sets the activity_job_info layout after the
 * parent's onCreate has run.
 */
package com.zaldalix.xiliuji.ui.activities;

import android.os.Bundle;

import com.zaltador.android.core.context.SingleWebActivity;
import com.zaldalix.xiliuji.R;

/**
 * 就业信息界面
 */
public class JobInfoActivity extends SingleWebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_info);
    }
}
