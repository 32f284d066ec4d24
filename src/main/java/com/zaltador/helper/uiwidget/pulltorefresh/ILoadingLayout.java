package com.zaltador.helper.uiwidget.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Define the methods required for Layouts which indicate when the user can
 * perform a action.
 * 
 */
public interface ILoadingLayout {

	/**
	 * Sets the typeface used for the labels this layout shows.
	 */
	public void setTextTypeface(Typeface tf);

	/**
	 * Set a Drawable to be displayed when in Loading mode.
	 * 
	 * @param drawable
	 *            - Drawable to display
	 */
	public void setLoadingDrawable(Drawable drawable);

	/**
	 * Set the text that is displayed when in <var>PULL_FROM_START</var> state.
	 * 
	 * @param pullLabel
	 *            - Label to display
	 */
	public void setPullLabel(CharSequence pullLabel);

	/**
	 * Set the text that is displayed when in <var>REFRESHING</var> state.
	 * 
	 * @param refreshingLabel
	 *            - Label to display
	 */
	public void setRefreshingLabel(CharSequence refreshingLabel);

	/**
	 * Set the text that is displayed when in <var>RELEASE_TO_REFRESH</var>
	 * state.
	 * 
	 * @param releaseLabel
	 *            - Label to display
	 */
	public void setReleaseLabel(CharSequence releaseLabel);

	/**
	 * Set the text that is displayed as the subheader.
	 * 
	 * @param label
	 *            - Label to display
	 */
	public void setLastUpdatedLabel(CharSequence label);
}
