package com.zaltador.android.tools.text;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * [日期工具] Times are epoch milliseconds.
 */
public class DateUtil {

	private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	public static String getStringDateTime(long millis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
	}

	public static String getStringDateTime(long millis) {
		return getStringDateTime(millis, DEFAULT_PATTERN);
	}

	/**
	 * Turns a time written with the given pattern into how long ago it was: 刚刚, N分钟前, N小时前,
	 * or the date itself when it is a day or more ago. Text that does not parse comes back unchanged.
	 */
	public static String getStringFromPubTime(String dateText, String pattern) {
		Date date;
		try {
			date = new SimpleDateFormat(pattern, Locale.CHINA).parse(dateText);
		} catch (ParseException e) {
			return dateText;
		}
		long ago = System.currentTimeMillis() - date.getTime();
		if (ago < MINUTE) {
			return "刚刚";
		} else if (ago < HOUR) {
			return (ago / MINUTE) + "分钟前";
		} else if (ago < DAY) {
			return (ago / HOUR) + "小时前";
		}
		return getStringDateTime(date.getTime(), "yyyy-MM-dd");
	}

}
