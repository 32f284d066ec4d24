/*
 * Serializable layout description for a page: slide-menu flags and labels, the app name, one main
 * ViewPagerInfo and further ViewPagerInfo entries in a string-keyed map.
 */
package com.zaltador.android.data.model;

import java.io.Serializable;
import java.util.Map;

public class HtmlParseInfo implements Serializable{
	/**
	 * A fixed serialVersionUID lets saved instances deserialize across builds as long as the
	 * fields stay compatible.
	 */
	private static final long			serialVersionUID	= -7059731304273742306L;
	/**
	 * 是否有左侧滑菜单栏
	 */
	public boolean						has_left_slide_menu;
	/**
	 * 左则滑出菜单栏按钮显示的字符串
	 */
	public String						left_slide_menu_name;
	/**
	 * 是否有右侧滑菜单栏
	 */
	public boolean						has_right_slide_menu;
	/**
	 * 右则滑出菜单栏按钮显示的字符串
	 */
	public String						right_slide_menu_name;
	/**
	 * 应用名称
	 */
	public String						app_name;
	/**
	 * 是否存在多个ViewPager
	 */
	public boolean						has_other_view_pagers;
	/**
	 * 主界面上是viewpager
	 */
	public boolean						main_view_pager_top;
	/**
	 * 主界面viewpager设置
	 */
	public ViewPagerInfo				main_view_pager_info;
	/**
	 * 多个ViewPager的详细信息
	 */
	public Map<String, ViewPagerInfo>	other_view_pagers_info;
}
