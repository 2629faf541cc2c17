package com.zallero.mturk.date;

import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Date, time zone and duration helpers. Durations are counted in seconds.
 */
public final class DateTimeUtils {

	private static final String GMT = "GMT";

	private DateTimeUtils() {
	}

	/**
	 * The unit a duration reads best in: the largest unit that divides it evenly, else minutes.
	 */
	public static TimeMeasureEnum figureOutMeasure(long time) {
		TimeMeasureEnum[] measures = TimeMeasureEnum.values();
		// Relies on TimeMeasureEnum listing units from smallest to largest; index 0 is only
		// reached as the fallback. Zero divides evenly by every unit and so gets the largest.
		for (int i = measures.length - 1; i > 0; i--) {
			if (time % measures[i].getSeconds() == 0) {
				return measures[i];
			}
		}
		return measures[0];
	}

	/**
	 * @return the seconds as a count of the unit, rounded down
	 */
	public static Long convertTimeToMeasuredTime(long time, TimeMeasureEnum measure) {
		return time / measure.getSeconds();
	}

	/**
	 * @return the count of the unit in seconds
	 */
	public static Long convertMeasuredTimetoTime(long measuredTime, TimeMeasureEnum measure) {
		return measuredTime * measure.getSeconds();
	}

	/**
	 * @return the seconds as {@code H:mm:ss}, hours not limited to a day
	 */
	public static String convertSecondsToTaskDuration(long seconds) {
		long hours = seconds / 3600L;
		long minutes = (seconds % 3600L) / 60L;
		// Example: 3725 gives 1:02:05, and 90000 gives 25:00:00.
		return String.format("%d:%02d:%02d", hours, minutes, seconds % 60L);
	}

	/**
	 * A date picked in the form is sent as the millis of its wall-clock time in UTC; this gives the
	 * moment of that same wall-clock time in the server's time zone.
	 */
	public static Date convertWithTimeZone(Long utcWallClockMillis) {
		if (utcWallClockMillis == null) {
			return null;
		}
		// The offset at the given instant counts daylight saving. Example: with the server at
		// UTC+2, millis for 12:00 UTC become 10:00 UTC, which is 12:00 local.
		long millis = utcWallClockMillis - TimeZone.getDefault().getOffset(utcWallClockMillis);
		return new Date(millis);
	}

	/**
	 * @return whether the date lies in the past; no date never expires
	 */
	public static boolean isExpired(Date date) {
		return date != null && date.before(new Date());
	}

	/**
	 * Unknown ids are not valid; {@link TimeZone#getTimeZone(String)} would silently give GMT.
	 */
	public static boolean isValidTimeZone(String timeZoneId) {
		if (timeZoneId == null || timeZoneId.trim().isEmpty()) {
			return false;
		}
		// GMT itself is valid; any other id that resolves to the id GMT was not recognised.
		return GMT.equals(timeZoneId) || !GMT.equals(TimeZone.getTimeZone(timeZoneId).getID());
	}

	/**
	 * @return the date the given days later, less one second: the last second of a day range
	 */
	public static Date addDaysWithoutOneSecond(Date date, int days) {
		// The date must not be null. Example: midnight plus one day gives 23:59:59 of that same
		// day.
		return DateUtils.addSeconds(DateUtils.addDays(date, days), -1);
	}
}
