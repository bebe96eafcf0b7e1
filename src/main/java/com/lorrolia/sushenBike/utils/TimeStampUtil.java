/*
 * Parses a "yyyy-MM-dd HH:mm:ss" string as local time in the device's default time zone and
 * returns epoch milliseconds.
 */
package com.lorrolia.sushenBike.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeStampUtil {
	/** "yyyy-MM-dd HH:mm:ss" 转毫秒时间戳，无法解析时为0 */
	public static long getMyStringToDate(String time) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}
}
