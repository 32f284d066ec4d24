package com.zaltador.helper.uiwidget.slidemenu;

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

	private static ScrollDetectorFactory sFactory;

	public static void setScrollDetectorFactory(ScrollDetectorFactory factory) {
		sFactory = factory;
	}

	private static final ScrollDetector DEFAULT = new ScrollDetector() {
		@Override
		public boolean canScrollHorizontal(View v, int direction) {
			return v.canScrollHorizontally(direction);
		}
	};

	public static ScrollDetector getScrollDetector(View v) {
		if (sFactory != null) {
			ScrollDetector detector = sFactory.newScrollDetector(v);
			if (detector != null) {
				return detector;
			}
		}
		return DEFAULT;
	}

}
