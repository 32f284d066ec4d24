package com.zaltador.helper.uiwidget.viewpagerindicator;

import android.graphics.Bitmap;

/**
 * Special adapter for pagers that show icons in addition to the typical pager type view.
 */
public interface IconPagerAdapter {

    /**
     * Get icon representing the page at {@code index} in the adapter.
     */
    int getIconResId(int index);

    /**
     * Like getIconResId, but returns the icon for page index as a Bitmap.
     */
    Bitmap getIconBitmap(int index);

    // From PagerAdapter
    int getCount();
}
