/* Stand-in for the chat SDK's DateUtils (the SDK and its service can't be had): the time texts
 * that the chat screen shows above its messages. */
package com.easemob.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	/** Two messages closer than this share one time label. */
	private static final long CLOSE_ENOUGH = 60 * 1000L;

	/**
	 * "HH:mm" for today, "昨天 HH:mm" for yesterday, "MM月dd日 HH:mm" otherwise.
	 */
	public static String getTimestampString(Date date) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		String hm = new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
		if (sameDay(now, then)) {
			return hm;
		}
		now.add(Calendar.DAY_OF_YEAR, -1);
		if (sameDay(now, then)) {
			return "昨天 " + hm;
		}
		return new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA).format(date);
	}

	public static boolean isCloseEnough(long time1, long time2) {
		return Math.abs(time1 - time2) < CLOSE_ENOUGH;
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
