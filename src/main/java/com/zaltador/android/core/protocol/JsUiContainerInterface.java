package com.zaltador.android.core.protocol;

import android.webkit.JavascriptInterface;

import com.zaltador.android.core.context.CokeWebView;

/**
 * JS界面容器功能接口， 负责与Html页面交互的Activity容器接口 命名空间: coke.ui_container
 * eg.：
 * 
 * function setRefreshMode(mode){ 
 * 	  coke.ui_container.setRefreshMode(mode); 
 * } 
 * function isWebViewRefreshing(){ 
 *    return coke.ui_container.isWebViewRefreshing(); 
 * } 
 * function refreshComplete(){ 
 *    coke.ui_container.refreshComplete(); 
 * } 
 * function setTitle(title, textColor, textSize){ 
 *    coke.ui_container.setTitle(title, textColor, textSize);
 * } 
 * function setTitleEnable(enable){ 
 *    coke.ui_container.setTitleEnable(enable);
 * }
 */
public class JsUiContainerInterface extends BaseJsInterface {

	/** 本接口命名空间 */
	public static final String NAME_SPACE = "coke.ui_container";

	/**
	 * These method names are the ones page scripts call under coke.ui_container, so renaming one
	 * breaks existing pages.
	 */
	public JsUiContainerInterface(CokeWebView webView) {
		mWebView = webView;
	}

	/**
	 * 设置下拉刷新样式
	 * 
	 * @param mode
	 */
	@JavascriptInterface
	public void setRefreshMode(String mode) {
		// mode is forwarded unchecked.
		mWebView.setRefreshMode(mode);
	}

	/**
	 * 页面是否处于刷新状态
	 * 
	 * @return
	 */
	@JavascriptInterface
	public boolean isWebViewRefreshing() {
		// Returns synchronously to the calling script.
		return mWebView.isWebViewRefreshing();
	}

	/**
	 * 刷新完毕
	 */
	@JavascriptInterface
	public void refreshComplete() {
		mWebView.refreshComplete();
	}

	/**
	 * 页面是否处于加载状态
	 * 
	 * @return
	 */
	@JavascriptInterface
	public boolean isWebViewLoadMore() {
		return mWebView.isWebViewLoadMore();
	}

	/**
	 * 加载完毕
	 */
	@JavascriptInterface
	public void loadMoreComplete() {
		// Ends the refresh state too (on the UI thread), not only the load-more state.
		mWebView.loadMoreComplete();
	}

	/**
	 * 设置是否启用标题栏
	 * 
	 * @param enable
	 */
	@JavascriptInterface
	public void setTitleEnable(boolean enable) {
		mWebView.setTitleEnable(enable);
	}

	/**
	 * 设置标题文本
	 * 
	 * @param title
	 * @param textColor
	 * @param textSize
	 */
	@JavascriptInterface
	public void setTitle(String title, String textColor, int textSize) {
		// textSize arrives as an int; the colour is a string passed on as given.
		mWebView.setTitle(title, textColor, textSize);
	}

	/**
	 * 设置是否启用子标题
	 * 
	 * @param enable
	 */
	@JavascriptInterface
	public void setSubTitleEnable(boolean enable) {
		mWebView.setSubTitleEnable(enable);
	}

	/**
	 * 设置子标题
	 * 
	 * @param title
	 * @param textColor
	 * @param textSize
	 */
	@JavascriptInterface
	public void setSubTitle(String title, String textColor, int textSize) {
		mWebView.setSubTitle(title, textColor, textSize);
	}

	/**
	 * 设置是否启用左侧按钮
	 * 
	 * @param enable
	 */
	@JavascriptInterface
	public void setLeftButtonEnable(boolean enable) {
		// This only toggles the button; its image and action are set by the separate Resource and
		// Action calls.
		mWebView.setLeftButtonEnable(enable);
	}

	/**
	 * 设置左侧按钮图片
	 * 
	 * @param value
	 */
	@JavascriptInterface
	public void setLeftButtonResource(String value) {
		mWebView.setLeftButtonResource(value);
	}

	/**
	 * 设置左侧按钮动作
	 * 
	 * @param parentID
	 * @param funcName
	 */
	@JavascriptInterface
	public void setLeftButtonAction(String parentID, String funcName) {
		// The JS name says Action while the forwarded method says Callback; parentID and funcName
		// map to parentId and actionName.
		mWebView.setLeftButtonCallback(parentID, funcName);
	}

	/**
	 * 设置是否启用左侧按钮2
	 * 
	 * @param enable
	 */
	@JavascriptInterface
	public void setLeftButton2Enable(boolean enable) {
		mWebView.setLeftButton2Enable(enable);
	}

	/**
	 * 设置左侧按钮2图片
	 * 
	 * @param value
	 */
	@JavascriptInterface
	public void setLeftButton2Resource(String value) {
		mWebView.setLeftButton2Resource(value);
	}

	/**
	 * 设置左侧按钮2动作
	 * 
	 * @param parentID
	 * @param funcName
	 */
	@JavascriptInterface
	public void setLeftButton2Action(String parentID, String funcName) {
		mWebView.setLeftButton2Callback(parentID, funcName);
	}

	/**
	 * 设置是否启用右侧按钮
	 * 
	 * @param enable
	 */
	@JavascriptInterface
	public void setRightButtonEnable(boolean enable) {
		mWebView.setRightButtonEnable(enable);
	}

	/**
	 * 设置右侧按钮图片
	 * 
	 * @param value
	 */
	@JavascriptInterface
	public void setRightButtonResource(String value) {
		mWebView.setRightButtonResource(value);
	}

	/**
	 * 设置右侧按钮动作
	 * 
	 * @param parentID
	 * @param funcName
	 */
	@JavascriptInterface
	public void setRightButtonAction(String parentID, String funcName) {
		mWebView.setRightButtonCallback(parentID, funcName);
	}

	/**
	 * 设置是否启用右侧按钮2
	 * 
	 * @param enable
	 */
	@JavascriptInterface
	public void setRightButton2Enable(boolean enable) {
		mWebView.setRightButton2Enable(enable);
	}

	/**
	 * 设置右侧按钮2图片
	 * 
	 * @param value
	 */
	@JavascriptInterface
	public void setRightButton2Resource(String value) {
		mWebView.setRightButton2Resource(value);
	}

	/**
	 * 设置右侧按钮2动作
	 * 
	 * @param parentID
	 * @param funcName
	 */
	@JavascriptInterface
	public void setRightButton2Action(String parentID, String funcName) {
		mWebView.setRightButton2Callback(parentID, funcName);
	}

}
