/*
 * Shows the program-detail layout and does nothing more: it reads no intent extras and attaches no
 * listeners.
 */
package com.zaldalix.xiliuji.ui.activities;

import android.os.Bundle;

import com.zaltador.android.core.BaseActivity;
import com.zaldalix.xiliuji.R;

public class ProgramDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_detail);
    }
}
