/*
 * Page-change listener that can be bound to a ViewPager, optionally at a starting position. Once
 * bound, it can set the current item, forward page events to another listener, and refresh after
 * the data changes.
 */
package com.zaltador.helper.uiwidget.viewpagerindicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
	
	void setViewPager(ViewPager view);

	void setViewPager(ViewPager view, int initialPosition);

	void setCurrentItem(int item);

	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
	
	void notifyDataSetChanged();
	
}
