package com.zaltador.android.core.protocol;

import android.webkit.WebView;

/**
 * Container-side operations that mirror the coke.ui_container bridge methods, plus page lifecycle
 * events. Each of the four title bar buttons (left, left2, right, right2) has its own image,
 * enable and callback setters, and callbacks take a parent id and an action name. getInitData
 * names the action the init data is passed back to, and initFinished reports whether the page was
 * reloaded.
 */
public interface IWebContainerCallback {

	/**
	 * 设置标题文本
	 * 
	 * @param title
	 * @param textColor
	 * @param textSize
	 */
	public void setTitle(String title, String textColor, int textSize);

	/**
	 * 设置是否启用标题栏
	 * 
	 * @param enable
	 */
	public void setTitleEnable(boolean enable);

	/**
	 * 设置子标题
	 * 
	 * @param title
	 * @param textColor
	 * @param textSize
	 */
	public void setSubTitle(String title, String textColor, int textSize);

	/**
	 * 设置是否启用子标题
	 * 
	 * @param enable
	 */
	public void setSubTitleEnable(boolean enable);

	/**
	 * 设置左侧按钮图片
	 * @param path
	 */
	public void setLeftButtonResource(String path);

	/**
	 * 设置是否启用左侧按钮
	 * 
	 * @param enable
	 */
	public void setLeftButtonEnable(boolean enable);

	/**
	 * 设置左侧按钮动作
	 * 
	 * @param parentId
	 * @param actionName
	 */
	public void setLeftButtonCallback(String parentId, String actionName);

	/**
	 * 设置左侧按钮2图片
	 * @param res
	 */
	public void setLeftButton2Resource(String res);

	/**
	 * 设置是否启用左侧按钮2
	 * 
	 * @param enable
	 */
	public void setLeftButton2Enable(boolean enable);

	/**
	 * 设置左侧按钮2的动作
	 * 
	 * @param parentId
	 * @param actionName
	 */
	public void setLeftButton2Callback(String parentId, String actionName);

	/**
	 * 设置右侧按钮图片
	 * @param path
	 */
	public void setRightButtonResource(String path);

	/**
	 * 设置是否启用右侧按钮
	 * 
	 * @param enable
	 */
	public void setRightButtonEnable(boolean enable);

	/**
	 * 设置右侧按钮动作
	 * 
	 * @param parentId
	 * @param actionName
	 */
	public void setRightButtonCallback(String parentId, String actionName);

	/**
	 * 设置右侧按钮2图片
	 * @param path
	 */
	public void setRightButton2Resource(String path);

	/**
	 * 设置是否启用右侧按钮2
	 * 
	 * @param enable
	 */
	public void setRightButton2Enable(boolean enable);

	/**
	 * 设置右侧按钮2动作
	 * 
	 * @param parentId
	 * @param actionName
	 */
	public void setRightButton2Callback(String parentId, String actionName);

	/**
	 * 获取init参数后回传
	 * 
	 * @param actionName
	 */
	public void getInitData(String actionName);

	/**
	 * 页面初始化完成
	 * 
	 * @param view
	 * @param isReloading
	 */
	public void initFinished(WebView view, boolean isReloading);

	/**
	 * 页面加载完成
	 */
	public void onWebLoadFinished();

	/**
	 * 发送手势动画通知
	 * 
	 * @param gesture
	 */
	public void onActivityGesture(int gesture);
}
