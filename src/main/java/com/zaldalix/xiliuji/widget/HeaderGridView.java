package com.zaldalix.xiliuji.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Member grid of the lecture detail screen, inflated from activity_lecture_detail. The lecture's
 * title, time, description and moderators sit above it in the layout.
 */
public class HeaderGridView extends GridView {

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
