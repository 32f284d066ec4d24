/*
 * Lets the user edit a name prefilled from the current user's nickname, then returns the edited
 * text to the caller through setResult; the value is not written into UserInfo here. Save returns
 * result code 1 with the text under RET_KEY_VALUE, and cancel returns RESULT_CANCELED with no
 * data.
 */
package com.zaldalix.xiliuji.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;

import com.zaltador.android.core.BaseActivity;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;

public class UserChangeNameActivity extends BaseActivity{
    /**
     * Extra key under which the edited text is returned in the result Intent.
     */
    public static final String RET_KEY_VALUE = "value";

    private EditText mInput;

    private void setResultAndQuit() {
        Intent intentv = new Intent();
        intentv.putExtra(RET_KEY_VALUE, mInput.getText().toString());
        // Result code 1 marks a save. The text is not checked here, so an empty name is returned
        // as it is.
        setResult(1, intentv);
        finish();
    }

    private void setupSubtitlebar() {
        //=== set title bar
        final SubTitleBar titleBar = (SubTitleBar) findViewById(R.id.sub_title_bar);
        String leftBtnText = getString(R.string.title_activity_change_name);

        final String saveString = this.getString(R.string.save);
        String cancelText = this.getString(R.string.cancel);

        titleBar.setTitleText(leftBtnText, "#484848", 18);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // 8 dp in pixels for the cancel button's left padding; at density 3.0 this is 24 px.
        int margin = (int)(8*dm.density);

        titleBar.mTitleLeftTextButton.setPadding(margin, 0, 0, 0);

        titleBar.mTitleRightTextButton.setText(saveString);
        titleBar.mTitleRightTextButton.setTextColor(Color.parseColor("#484848"));
        titleBar.mTitleRightTextButton.setVisibility(View.VISIBLE);
        titleBar.mTitleRightTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResultAndQuit();
            }
        });

        titleBar.mTitleLeftTextButton.setText(cancelText);
        titleBar.mTitleLeftTextButton.setTextColor(Color.parseColor("#484848"));
        titleBar.mTitleLeftTextButton.setVisibility(View.VISIBLE);
        titleBar.mTitleLeftTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_name);
        setupSubtitlebar();

        mInput = (EditText) this.findViewById(R.id.input);

        UserInfo current = UserInfo.getCurrentUserInfo();
        mInput.setText(current.mNickName);
        // Puts the cursor after the prefilled text so that typing adds to the end of it.
        mInput.setSelection(mInput.getText().length());
    }

}
