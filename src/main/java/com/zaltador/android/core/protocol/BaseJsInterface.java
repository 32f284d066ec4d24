/*
 * Holds the web view that the JS bridge subclasses set and call into.
 */
package com.zaltador.android.core.protocol;

import com.zaltador.android.core.context.CokeWebView;

public class BaseJsInterface {
	protected CokeWebView mWebView;
}
