/*
 * An ImageView that tints itself dark while pressed and removes the tint when released. It reacts
 * each time its drawable state changes.
 */
package com.zaldalix.xiliuji.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that darkens while it is pressed.
 */
public class GrayImageView extends ImageView {

    public GrayImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (isPressed()) {
            // Alpha 90 of 255 darkens by about 35 percent. SRC_ATOP draws the black only over the
            // image's own non-transparent pixels.
            setColorFilter(Color.argb(90, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
        } else {
            clearColorFilter();
        }
    }
}
