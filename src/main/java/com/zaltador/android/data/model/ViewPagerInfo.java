/*
 * Serializable settings for one ViewPager: a name, whether it is pinned at the top, its list of
 * PagerIndicatorInfo tabs and a tag string.
 */
package com.zaltador.android.data.model;

import java.io.Serializable;
import java.util.List;

public class ViewPagerInfo implements Serializable{
	private static final long serialVersionUID = 128056077684360741L;
	/**
	 * viewpager的名称
	 */
	public String name;
	/**
	 * 是否将viewpager固定在顶部
	 */
	public boolean view_pager_top;
	/**
	 * 所有小标签的详细信息
	 */
	public List<PagerIndicatorInfo> pagers;
	/**
	 * Native--->JS 接口名,用于切换到其他小标签时JS回调
	 */
	public String intent_tag;
}
