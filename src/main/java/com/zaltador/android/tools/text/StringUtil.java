package com.zaltador.android.tools.text;

import com.zaltador.android.tools.CommonUtil;

/**
 * [字符串工具]
 */
public class StringUtil {

	/**
	 * MD5 of the text as hex, used for cache file names. Same digest as CommonUtil.md5String.
	 */
	public static String toMd5(String text) {
		return CommonUtil.md5String(text);
	}

}
