/*
 * Formats millisecond timestamps and "yyyy-MM-dd HH:mm:ss" strings as dates or as Chinese
 * relative-time phrases such as "3 小时前". The static format and albumFormat instances are shared by
 * every call to toDate, toAlbumDate, toString and toTime, while the other methods build a new
 * formatter on each call. DatatoMills and MillstoDate use a colon-separated "yyyy:MM:dd HH:mm:ss"
 * pattern and convert between that form and milliseconds.
 */
package com.selbenia.bb.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	
	private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat albumFormat = new SimpleDateFormat("yyyy.MM.dd");

	public static String toDate(long date) {
		return format.format(new Date(date));
	}
	
	public static String toAlbumDate(long date) {
		return albumFormat.format(new Date(date));
	}

	/**
	 * 把毫秒时间戳转化成距今的时间描述，超过三天则显示日期
	 * 
	 * @param number
	 *            (毫秒数)
	 * @return
	 */
	public static String toString(long number) {
		String s = new String();
		// Whole seconds elapsed, e.g. 90000 passes the day branch as 90000 / 86400 = 1, giving "1
		// 天前"; beyond 259200 seconds (three days) the plain date is shown.
		long second = (System.currentTimeMillis() - number) / 1000;
		// Bounds are strict, so exactly 3600 seconds falls to the minute branch and gives "60
		// 分钟前".
		if (second > 3 * 24 * 3600) {
			s = format.format(new Date(number));
		} else if (second > 24 * 3600) {
			s = second / (24 * 3600) + " 天前";
		} else if (second > 3600) {
			s = second / 3600 + " 小时前";
		} else if (second > 60) {
			s = second / 60 + " 分钟前";
		} else if (second > 0) {
			s = second + " 秒前";
		} else {
			// Covers zero and negative values, i.e. timestamps at or after the current time.
			s = "1 分钟前";
		}
		return s;
	}

	public static String toTime(long number) {
		return format.format(new Date(number));
	}

	/**
	 * 获取当前日期
	 */
	public static String getStringDate() {
		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateString = formatter.format(currentTime);
		return dateString;
	}

	public static String longDateToStr(long dateDate) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateString = formatter.format(dateDate);
		return dateString;
	}

	/**
	 * Returns sj1 minus sj2, e.g. a gap of 2 h 30 min gives day 0 and hour 2, so "2小时前";
	 * unparsable input gives "".
	 */
	public static String getTwoDay(String sj1, String sj2) {
		SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long day = 0;
		long hour = 0;
		long min = 0;
		try {
			Date date = myFormatter.parse(sj1);
			Date mydate = myFormatter.parse(sj2);
			day = (date.getTime() - mydate.getTime()) / (24 * 60 * 60 * 1000);
			hour = (date.getTime() - mydate.getTime()) / (60 * 60 * 1000);
			min = (date.getTime() - mydate.getTime()) / (60 * 1000);
		} catch (Exception e) {
			return "";
		}
		if (day > 0) {
			return day + "天前";
		} else if (hour > 0) {
			return hour + "小时前";
		} else if(min==0){
			return (min+1) + "分钟前";
		}else{
			return min + "分钟前";

		}
		
	}
	
	/**
	 * Same rules as getTwoDay, with the current time as the first operand.
	 */
	public static String getTimeGap(String sj2) {
		SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long day = 0;
		long hour = 0;
		long min = 0;
		try {
			Date date = new Date();
			Date mydate = myFormatter.parse(sj2);
			day = (date.getTime() - mydate.getTime()) / (24 * 60 * 60 * 1000);
			hour = (date.getTime() - mydate.getTime()) / (60 * 60 * 1000);
			min = (date.getTime() - mydate.getTime()) / (60 * 1000);
		} catch (Exception e) {
			return "";
		}
		if (day > 0) {
			return day + "天前";
		} else if (hour > 0) {
			return hour + "小时前";
		} else if(min==0){
			return (min+1) + "分钟前";
		}else{
			return min + "分钟前";

		}

	}

	/*
	 * 将时间转换为时间戳
	 */
	public static long DatatoMills(String tdate) {
		long mills = 0;
		try {
			Calendar c = Calendar.getInstance();
			// Uses colons between year, month and day, so it parses only strings in the
			// MillstoDate format; a parse failure is printed and 0 is returned.
			c.setTime(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(tdate));
			mills = c.getTimeInMillis();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return mills;
	}

	/*
	 * 将时间戳转换为时间
	 */
	public static String MillstoDate(long time) {
		String tdate = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
			// format(Object) receives the long boxed as a Long and formats it as milliseconds.
			tdate = sdf.format(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tdate;
	}

	/*
	 * 将时间戳转换为年月日格式的日期
	 */
	public static String MillstoDateType2(long time) {
		String tdate = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
			tdate = sdf.format(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tdate;
	}

}
