/*
 * Estimates server time from the local clock: getDif measures the gap once, and checkDate applies
 * it later.
 */
package com.dalrorex.book.common;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.wsclient.util.DateUtil;

public class DateUtils {
	// 获得服务器时间差
	public static long getDif(String severDate) {
		// Stays 0 when the server string cannot be parsed, so checkDate then returns plain local
		// time.
		long sub = 0;
		try {
			Date server = DateUtil.get().formatDateTime().parse(severDate);
			Date now = new Date();
			sub = server.getTime() - now.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return sub;
	}

	/**
	 * Adds the stored gap to the current local time. If the server was 5000 ms ahead,
	 * checkDate(5000) returns local time plus 5 seconds.
	 */
	public static Date checkDate(long dif) {
		long now = new Date().getTime() + dif;
		return new Date(now);
	}
}
