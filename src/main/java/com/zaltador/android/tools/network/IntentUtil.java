package com.zaltador.android.tools.network;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * [页面传来的参数串解析] Pages pass headers and form fields as one string "k1=v1&k2=v2" (values may be
 * URL-encoded, a leading '?' is skipped), the same form that a GET appends to its URL.
 */
public class IntentUtil {

	public static Map<String, String> decodeHeaderStrings(String headers) {
		return decode(headers);
	}

	public static Map<String, String> decodeRequestParamStrings(String params) {
		return decode(params);
	}

	private static Map<String, String> decode(String text) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (text == null) {
			return map;
		}
		if (text.startsWith("?")) {
			text = text.substring(1);
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			map.put(urlDecode(pair.substring(0, eq)).trim(), urlDecode(pair.substring(eq + 1)));
		}
		return map;
	}

	private static String urlDecode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

}
