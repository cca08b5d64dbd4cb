/*
 * Formats the current time; each call gets its own formatter, so callers on different threads
 * share no formatter.
 */
package com.ixrotor.eds.params;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/** 当前时间，pattern为null时为yyyy-MM-dd HH:mm:ss */
	public static String getSystemTimeNow(String pattern) {
		return new SimpleDateFormat(pattern == null ? "yyyy-MM-dd HH:mm:ss" : pattern).format(new Date());
	}
}
