/*
 * Feeds touch events to a detector that reports gestures to its registered listener.
 */
package com.zaltador.helper.uiwidget.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

	public boolean onTouchEvent(MotionEvent ev);

	public boolean isScaling();

	public void setOnGestureListener(OnGestureListener listener);

}
