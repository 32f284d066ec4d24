/*
 * Edits the current user's signature, prefilled from the UserInfo meta, and shows a live count of
 * the characters left out of 60. The count is worked out once at start and again after every text
 * change. Save returns the text under RET_KEY_VALUE with result code 1, and cancel returns
 * RESULT_CANCELED. The value is not written back into UserInfo here.
 */
package com.zaldalix.xiliuji.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltador.android.core.BaseActivity;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;

public class UserChangeSignatureActivity extends BaseActivity {

    /**
     * Limit used to work out the remaining-characters counter.
     */
    private static final int MAX_SIGNATURE = 60;

    public static final String RET_KEY_VALUE = "value";

    private TextView mCount;
    private EditText mInput;

    private void setResultAndQuit() {
        Intent intentv = new Intent();
        intentv.putExtra(RET_KEY_VALUE, mInput.getText().toString());
        // Result code 1 marks a save; the caller reads the text from the RET_KEY_VALUE extra.
        setResult(1, intentv);
        finish();
    }

    private void setupSubtitlebar() {
        //=== set title bar
        SubTitleBar titleBar = (SubTitleBar) findViewById(R.id.sub_title_bar);
        String leftBtnText = getString(R.string.title_activity_change_signature);

        final String saveString = this.getString(R.string.save);
        String cancelText = this.getString(R.string.cancel);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        titleBar.setTitleText(leftBtnText, "#484848", 18);
        // 8 dp in pixels for the cancel button's left padding; at density 2.0 this is 16 px.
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
        titleBar.mTitleLeftTextButton.setVisibility(View.VISIBLE);
        titleBar.mTitleLeftTextButton.setTextColor(Color.parseColor("#484848"));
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
        setContentView(R.layout.activity_change_signature);
        setupSubtitlebar();
        UserInfo current = UserInfo.getCurrentUserInfo();

        mCount = (TextView) this.findViewById(R.id.count);

        mInput = (EditText) findViewById(R.id.input);
        mInput.setText(current.mMeta.signature);
        mInput.setSelection(mInput.getText().length());
        // The remaining count stops at zero: a 45-character signature shows 15, and a 70-character
        // one shows 0 rather than -10.
        int available = Math.max(MAX_SIGNATURE - current.mMeta.signature.length(), 0);
        mCount.setText("" + available);

        mInput.addTextChangedListener(new TextWatcher() {


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the field's current length instead of the watcher's arguments, so the
                // counter matches the whole text after each edit.
                int len = Math.max(MAX_SIGNATURE - mInput.getText().length(), 0);
                mCount.setText("" + len);
            }
        });
    }

}
