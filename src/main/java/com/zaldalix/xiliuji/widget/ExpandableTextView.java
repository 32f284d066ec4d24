/*
 * A vertical LinearLayout that caps its text child at six lines when the text is longer, and shows
 * a toggle child that switches between capped and full. Both children come from inflated XML and
 * are found in onFinishInflate, so the view only works when inflated with them. setText resets to
 * an unchecked state. The next onMeasure then measures the full text once to decide whether the
 * cap and the toggle are needed.
 */
package com.zaldalix.xiliuji.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldalix.xiliuji.R;

/**
 * Long text shown collapsed to a few lines, with a 全文/收起 toggle below it. The layout holds
 * the text child (id expandable_text) and the toggle (id expand_collapse).
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

    private static final int MAX_COLLAPSED_LINES = 6;

    private TextView mText;
    private TextView mToggle;
    /**
     * True when the text should be capped. Together with an unlimited maxLines it marks text whose
     * length has not been checked yet.
     */
    private boolean mCollapsed = true;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setOrientation(VERTICAL);
        // The inflated layout must contain children with these ids, or setText and onMeasure fail
        // on null.
        mText = (TextView) findViewById(R.id.expandable_text);
        mToggle = (TextView) findViewById(R.id.expand_collapse);
        mToggle.setOnClickListener(this);
    }

    /**
     * Resetting maxLines to unlimited while collapsed makes the next onMeasure count the full
     * text's lines again.
     */
    public void setText(CharSequence text) {
        mCollapsed = true;
        mText.setMaxLines(Integer.MAX_VALUE);
        mText.setText(text);
        mToggle.setVisibility(GONE);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // After a check, maxLines is 6 or the text was short. After an expand, mCollapsed is
        // false. So this block runs once for each setText, until the next setText.
        if (mText.getMaxLines() == Integer.MAX_VALUE && mCollapsed) {
            // Measure the full text first to learn whether the toggle is needed.
            mToggle.setVisibility(GONE);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // For example, text of 4 lines keeps the toggle hidden and returns, since the
            // full-text measurement already stands.
            if (mText.getLineCount() <= MAX_COLLAPSED_LINES) {
                return;
            }
            // Text of 10 lines gets capped to 6 and the toggle appears. That changes the
            // children's sizes, so the layout is measured again below.
            mText.setMaxLines(MAX_COLLAPSED_LINES);
            mToggle.setVisibility(VISIBLE);
            mToggle.setText("全文");
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onClick(View v) {
        // Expanding sets maxLines unlimited with mCollapsed false, which onMeasure does not treat
        // as unchecked. The toggle therefore stays visible while expanded.
        mCollapsed = !mCollapsed;
        mText.setMaxLines(mCollapsed ? MAX_COLLAPSED_LINES : Integer.MAX_VALUE);
        mToggle.setText(mCollapsed ? "全文" : "收起");
        requestLayout();
    }
}
