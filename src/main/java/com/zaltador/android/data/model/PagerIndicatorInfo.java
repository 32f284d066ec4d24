/*
 * Serializable description of one pager tab: its label, selected and unselected icon paths, the
 * HTML page it shows and a callback name.
 */
package com.zaltador.android.data.model;

import java.io.Serializable;

public class PagerIndicatorInfo implements Serializable {
	private static final long serialVersionUID = 8052595168355175050L;
	/**
	 * 标签名称
	 */
	public String name;
	/**
	 * 选中时图标的路径
	 */
	public String selected_icon;
	/**
	 * 标签未被选中时的图标路径
	 */
	public String icon;
	/**
	 * 标签对应的html文件的路径
	 */
	public String path;
	/**
	 * 每个小标签选中时js回调接口名
	 */
	public String callback;
}
