/*
 * Singleton that formats dates with fixed patterns and lets the user pick a date in a dialog. Each
 * call builds a new SimpleDateFormat, so no formatter is shared between threads. showDateDialog
 * seeds the dialog from the current yyyy-MM-dd text and writes the chosen date back in that same
 * pattern.
 */
package org.apache.commons.wsclient.util;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * @类名：DateUtil
 * @描述：日期格式化与日期选择
 */
@SuppressLint("SimpleDateFormat")
public final class DateUtil {

	private static DateUtil bean = new DateUtil();

	private DateUtil() {
	}

	public static DateUtil get() {
		return bean;
	}

	/** yyyy-MM-dd HH:mm:ss，保存的日期都是这个格式 */
	public SimpleDateFormat formatDateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	public String formatDateTimeStr(Date date) {
		return formatDateTime().format(date);
	}

	public String formatDateStr(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/** 列表中用的短日期时间 */
	public String formatDateTimeJieStr(Date date) {
		return new SimpleDateFormat("MM-dd HH:mm").format(date);
	}

	/** 日期选择框，选中的yyyy-MM-dd写入view */
	public void showDateDialog(final TextView view, String current, Context context) {
		Calendar calendar = Calendar.getInstance();
		try {
			// When current is null or cannot be parsed, the exception is swallowed and the dialog
			// opens on today's date.
			calendar.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(current));
		} catch (Exception e) {
		}
		new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker picker, int year, int month, int day) {
				Calendar picked = Calendar.getInstance();
				// The picker's month is zero-based like Calendar's, so it passes through
				// unchanged; the time of day is left as now, and formatDateStr drops it.
				picked.set(year, month, day);
				view.setText(formatDateStr(picked.getTime()));
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}
}
