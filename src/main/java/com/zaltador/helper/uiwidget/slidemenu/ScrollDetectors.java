package com.zaltador.helper.uiwidget.slidemenu;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Tells SlideMenu whether a touched view scrolls horizontally by itself, so that a drag on it
 * (e.g. a ViewPager between its pages) is left to the view rather than moving the menu.
 */
public class ScrollDetectors {

	public interface ScrollDetector {
		/**
		 * @param direction negative to check scrolling left, positive to check scrolling right
		 */
		boolean canScrollHorizontal(View v, int direction);
	}

	private static final ScrollDetector DEFAULT = new ScrollDetector() {
		@Override
		public boolean canScrollHorizontal(View v, int direction) {
			if (v instanceof ViewPager) {
				// this ViewPager does not tell it through canScrollHorizontally
				ViewPager pager = (ViewPager) v;
				int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
				return direction < 0 ? pager.getCurrentItem() > 0 : pager.getCurrentItem() < count - 1;
			}
			return v.canScrollHorizontally(direction);
		}
	};

	public static ScrollDetector getScrollDetector(View v) {
		return DEFAULT;
	}

}
