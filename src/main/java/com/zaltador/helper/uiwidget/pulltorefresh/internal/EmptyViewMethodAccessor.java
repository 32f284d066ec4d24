/*
 * Declares two setters, each taking the view to use as an empty view.
 */
package com.zaltador.helper.uiwidget.pulltorefresh.internal;

import android.view.View;

public interface EmptyViewMethodAccessor {
	
	public void setEmptyViewInternal(View emptyView);
	public void setEmptyView(View emptyView);

}
