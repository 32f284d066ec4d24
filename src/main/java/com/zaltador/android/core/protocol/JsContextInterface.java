package com.zaltador.android.core.protocol;

import android.webkit.JavascriptInterface;

import com.zaltador.android.core.context.CokeWebView;

/**
 * JS上下文功能接口，与Html页面交互基础功能接口 命名空间 coke.context <br>
 * eg.：
 * 
 * <pre>
 * function startSingleActivity(name, params){ 
 * 	 coke.context.startSingleActivity(name, params); 
 * } 
 * function startViewPagerActivity(name, params){ 
 *   coke.context.startViewPagerActivity(name, params); 
 * } 
 * function finishActivity(){ 
 *   coke.context.finishActivity();
 * } 
 * function initFinished(success){ 
 *   coke.context.initFinished(success); 
 * }
 * </pre>
 */
public class JsContextInterface extends BaseJsInterface {

	/** 本接口命名空间 */
	public static final String NAME_SPACE = "coke.context";

	/**
	 * Bridge methods run on the WebView's JavaBridge thread, not the UI thread, and forward their
	 * arguments unchanged to mWebView.
	 */
	public JsContextInterface(CokeWebView webView) {
		mWebView = webView;
	}

	/**
	 * 启动单页面模式的MainActivity
	 * 
	 * @param intent_tag
	 * @param params
	 */
	@JavascriptInterface
	public void startSingleActivity(String intent_tag, String params) {
		// intent_tag and params are passed through as strings; nothing here checks them.
		mWebView.startSingleActivity(intent_tag, params);
	}

	/**
	 * 启动多页面模式的MainActivity
	 * 
	 * @param intent_tag
	 * @param params
	 */
	@JavascriptInterface
	public void startViewPagerActivity(String intent_tag, String params) {
		mWebView.startViewPagerActivity(intent_tag, params);
	}

	/**
	 * 结束当前Activity
	 */
	@JavascriptInterface
	public void finishActivity() {
		mWebView.finishActivity();
	}

	/**
	 * 初始化完毕
	 * 
	 * @param success
	 */
	@JavascriptInterface
	public void initFinished(boolean success) {
		// Passes the inner view from getRefreshableView() together with the page's success flag.
		mWebView.initFinished(mWebView.getRefreshableView(), success);
	}

}
