package com.zaltador.android.core.protocol;

import android.webkit.JavascriptInterface;

import com.zaltador.android.core.context.CokeWebView;

/**
 * JS数据与网络功能接口， 负责与Html页面交互的网络请求与缓存偏好设置接口 命名空间 : coke.data_and_network<br>
 * eg.：
 * 
 * function loadDataByGet(url, onSuccess, onFailure, params, headers, cookie){ 
 *    coke.data_and_network.loadDataByGet(url, onSuccess, onFailure, params, headers, cookie);
 * } 
 * function loadDataByPost(url, onSuccess, onFailure, params, headers, cookie){ 
 *    coke.data_and_network.loadDataByPost(url, onSuccess, onFailure, params, headers, cookie); 
 * } 
 * function getPreference(key, type){
 *    return coke.data_and_network.getPreference(key, type); 
 * } 
 * function setPreference(key, value){ 
 * 	  coke.data_and_network.setPreference(key, value);
 * } 
 * function getDeviceInfo(){ 
 *    return coke.data_and_network.getDeviceInfo();
 * }
 */
public class JsDataAndNetworkInterface extends BaseJsInterface {

	/** 本接口命名空间 */
	public static final String NAME_SPACE = "coke.data_and_network";

	public JsDataAndNetworkInterface(CokeWebView webView) {
		mWebView = webView;
	}

	/**
	 * 通过GET方法请求数据
	 * 
	 * @param path
	 * @param onSuccess
	 * @param onFailure
	 * @param strParams
	 * @param isHeaderParam
	 * @param isCookie
	 */
	@JavascriptInterface
	public void loadDataByGet(String path, String onSuccess, String onFailure, String strParams, String isHeaderParam,
			String isCookie) {
		// onSuccess and onFailure are callback names given as strings. isHeaderParam and isCookie
		// also arrive as strings, not booleans, and are forwarded unparsed.
		mWebView.loadDataByGet(path, onSuccess, onFailure, strParams, isHeaderParam, isCookie);
	}

	/**
	 * 通过Post方法请求数据
	 * 
	 * @param path
	 * @param onSuccess
	 * @param onFailure
	 * @param strParams
	 * @param isHeaderParam
	 * @param isCookie
	 */
	@JavascriptInterface
	public void loadDataByPost(String path, String onSuccess, String onFailure, String strParams, String isHeaderParam,
			String isCookie) {
		mWebView.loadDataByPost(path, onSuccess, onFailure, strParams, isHeaderParam, isCookie);
	}

	/**
	 * 加载图片
	 * 
	 * @param imagePath
	 * @param callback
	 * @param tag
	 */
	@JavascriptInterface
	public void loadImage(String imagePath, String callback, String tag) {
		mWebView.loadImage(imagePath, callback, tag);
	}

	/**
	 * 获取缓存偏好
	 * 
	 * @param key
	 * @param type
	 * @return
	 */
	@JavascriptInterface
	public String getPreference(String key, String type) {
		// Return values go back to the script synchronously, so the calling script waits until
		// mWebView answers.
		return mWebView.getPreference(key, type);
	}

	/**
	 * 设置偏好
	 * 
	 * @param key
	 * @param value
	 */
	@JavascriptInterface
	public void setPreference(String key, String value) {
		// The value is forwarded as the string the script passed.
		mWebView.setPreference(key, value);
	}

	/**
	 * 获取init参数后回传
	 * 
	 * @param actionName
	 */
	@JavascriptInterface
	public void getInitData(String actionName) {
		mWebView.getInitData(actionName);
	}

	/**
	 * 获取手机系统信息
	 * 
	 * @return
	 */
	@JavascriptInterface
	public String getDeviceInfo() {
		return mWebView.getDeviceInfo();
	}

	/**
	 * 获取网络信息
	 * 
	 * @return
	 */
	@JavascriptInterface
	public String getNetWorkStateInfo() {
		return mWebView.getNetWorkStateInfo();
	}

	/**
	 * 显示Info调试信息
	 * 
	 * @param tag 标签名称
	 * @param msg 输出信息
	 */
	@JavascriptInterface
	public void alertI(String tag, String msg) {
		// The four alert methods differ only in the level they forward to: Info, Debug, Warn or
		// Error.
		mWebView.alertI(tag, msg);
	}

	/**
	 * 显示Debug调试信息
	 * 
	 * @param tag
	 * @param msg
	 */
	@JavascriptInterface
	public void alertD(String tag, String msg) {
		mWebView.alertD(tag, msg);
	}

	/**
	 * 显示Warn调试信息
	 * 
	 * @param tag
	 * @param msg
	 */
	@JavascriptInterface
	public void alertW(String tag, String msg) {
		mWebView.alertW(tag, msg);
	}

	/**
	 * 显示Error调试信息
	 * 
	 * @param tag
	 * @param msg
	 */
	@JavascriptInterface
	public void alertE(String tag, String msg) {
		mWebView.alertE(tag, msg);
	}

}
