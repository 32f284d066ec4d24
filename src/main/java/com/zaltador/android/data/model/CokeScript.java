/*
 * Serializable record for one script or image resource: an id checked for updates, a type string
 * and a file path.
 */
package com.zaltador.android.data.model;

import java.io.Serializable;

public class CokeScript implements Serializable{
	private static final long	serialVersionUID	= -5259722304273742306L;
	/**
	 * 文件路径ID,用于检测更新依据
	 */
	public String id;
	/**
	 * 文件类型,{@link EnumScriptType}<br />
	 * js,css,can,plugin_pic,application_pic
	 */
	public String type;
	/**
	 * bea对应的文件路径
	 */
	public String value;
}
