package cn.mivevex.doctor.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Formats epoch milliseconds in the device's time zone. A null time gives "".
 */
public class TimeUtil {

	private static String format(String pattern, long time) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	/**
	 * "yyyy年MM月dd日", e.g. "2016年03月08日" (NewDoctorCaseAdapter.setDate cuts it by position).
	 */
	public static String time(Long time) {
		if (time == null) {
			return "";
		}
		return format("yyyy年MM月dd日", time);
	}

	/**
	 * "yyyy-MM-dd".
	 */
	public static String timeSimple(Long time) {
		if (time == null) {
			return "";
		}
		return format("yyyy-MM-dd", time);
	}

	/**
	 * Chat bubble time, "yyyy-MM-dd HH:mm".
	 */
	public static String messageTime(Long time) {
		if (time == null) {
			return "";
		}
		return format("yyyy-MM-dd HH:mm", time);
	}

	/**
	 * "yyyy-MM-dd HH:mm", as messageTime.
	 */
	public static String fullTime(long time) {
		return messageTime(time);
	}

	/**
	 * Conversation list time: "HH:mm" today, "昨天" yesterday, "MM-dd" earlier this year, else
	 * "yyyy-MM-dd".
	 */
	public static String diffTime(Long time) {
		if (time == null) {
			return "";
		}
		long today = getNewTime(System.currentTimeMillis());
		if (time >= today) {
			return format("HH:mm", time);
		}
		if (time >= getNewTime(today - 1)) {
			return "昨天";
		}
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
			return format("MM-dd", time);
		}
		return format("yyyy-MM-dd", time);
	}

	/**
	 * Whole years from birthday to now.
	 */
	public static int getAge(Long birthday) {
		Calendar now = Calendar.getInstance();
		Calendar birth = Calendar.getInstance();
		birth.setTimeInMillis(birthday);
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
				&& now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age;
	}

	/**
	 * Local midnight of the day that holds time.
	 */
	public static Long getNewTime(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Local time of the given day and minute; month is zero-based as in Calendar.
	 */
	public static Long getTimes(int year, int month, int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, day, hour, minute, 0);
		return calendar.getTimeInMillis();
	}
}
