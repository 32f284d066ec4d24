/*
 * Shows the message-center layout and nothing more; no data is loaded and no listener is set here.
 */
package com.zaldalix.xiliuji.ui.activities.timeline;

import android.os.Bundle;

import com.zaltador.android.core.BaseActivity;
import com.zaldalix.xiliuji.R;

/**
 * 显示消息中心的Activity
 */
public class TMessageCenterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tmessage_center);
    }
}
