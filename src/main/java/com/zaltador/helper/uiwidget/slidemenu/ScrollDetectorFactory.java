/*
 * Creates a ScrollDetectors.ScrollDetector for a given content view.
 */
package com.zaltador.helper.uiwidget.slidemenu;

import android.view.View;

public interface ScrollDetectorFactory {

	public ScrollDetectors.ScrollDetector newScrollDetector(View content);

}
