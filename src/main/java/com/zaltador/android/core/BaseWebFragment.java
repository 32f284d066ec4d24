/*
 * Mirrors BaseWebActivity for fragments. Lifecycle callbacks from onStart to onStop are forwarded
 * to the registered CokeWebView with mHtmlTag, and there is no onRestart forwarding. The popup
 * menu is not kept in the fragment; it is stored on the hosting BaseFragmentActivity, where that
 * activity's key handling can use it.
 */
package com.zaltador.android.core;

import android.app.Activity;

import com.zaltador.android.core.context.CokeWebView;
import com.zaltador.android.core.protocol.IPopMenuBinder;
import com.zaltador.android.core.protocol.IWebContainerCallback;
import com.zaltador.helper.customview.CokePopupWindow;

/**
 * [H5容器Fragment的万能基类]
 */
public abstract class BaseWebFragment extends BaseFragment implements IWebContainerCallback, IPopMenuBinder {

	protected CokeWebView mWebView = null;

	protected String mHtmlTag = "";

	protected boolean isWebviewLoadEnd;

	protected String initData;
	
	protected BaseFragmentActivity mContext;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// With any other host, mContext stays null and bindPopMenu silently does nothing.
		if (activity instanceof BaseFragmentActivity) {
			mContext = (BaseFragmentActivity) activity;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mWebView != null) {
			mWebView.onContainerStart(mHtmlTag);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mWebView != null) {
			mWebView.onContainerResume(mHtmlTag);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mWebView != null) {
			mWebView.onContainerPause(mHtmlTag);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mWebView != null) {
			mWebView.onContainerStop(mHtmlTag);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unlike the activity, the reference is cleared only after super.onDestroy returns.
		mWebView = null;
	}

	@Override
	public void getInitData(String callback) {
		// Null becomes "" so the callback never receives null.
		if (initData == null) {
			initData = "";
		}
		if (mWebView != null) {
			mWebView.callJavaScript(callback, initData);
		}
	}

	@Override
	public void onWebLoadFinished() {
		isWebviewLoadEnd = true;
	}

	/**
	 * [设置WebView对象的引用，用于调用Native和JS的通信方法]
	 * 
	 * @param workWebView
	 * @throws Exception
	 */
	protected void setWorkWebView(CokeWebView workWebView) throws Exception {
		if (workWebView == null) {
			throw new Exception("WebView object must be not NULL!");
		}
		mWebView = workWebView;
		workWebView.setContainer(this);
	}

	@Override
	public void bindPopMenu(CokePopupWindow popMenu) {
		if (mContext != null) {
			mContext.mPopMenu = popMenu;
		}
	}

}
