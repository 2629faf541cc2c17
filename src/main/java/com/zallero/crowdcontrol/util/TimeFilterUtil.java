package com.zallero.crowdcontrol.util;

import com.zallero.account.model.enums.TimeFilterEnum;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Bounds of the relative periods offered by filters, in the user's time zone (the server's when none is given).
 */
public final class TimeFilterUtil {

	private TimeFilterUtil() {
	}

	/**
	 * Start of a period that ends now: the first moment of the first day of the period.
	 */
	public static Date getStartDate(TimeFilterEnum period, String timeZone) {
		ZoneId zone = zone(timeZone);
		LocalDate today = LocalDate.now(zone);
		// Today counts as one day of the period. For 30 days the period starts 29 days back, so on
		// the 30th of a month it begins at 00:00 on the 1st.
		return Date.from(today.minusDays(days(period) - 1L).atStartOfDay(zone).toInstant());
	}

	/**
	 * End of a period that starts now: the last second of the last day of the period.
	 */
	public static Date getEndDate(TimeFilterEnum period, String timeZone) {
		ZoneId zone = zone(timeZone);
		LocalDate today = LocalDate.now(zone);
		// This is the start of the day after the last day, minus one second. For 30 days that is
		// 23:59:59 on the 29th day after today.
		ZonedDateTime end = today.plusDays(days(period)).atStartOfDay(zone).minusSeconds(1L);
		return Date.from(end.toInstant());
	}

	private static long days(TimeFilterEnum period) {
		switch (period) {
		case LAST_30_DAYS:
			return 30L;
		default:
			// Only LAST_30_DAYS has a length; any other period throws here.
			throw new IllegalArgumentException("Unknown period " + period);
		}
	}

	private static ZoneId zone(String timeZone) {
		// A blank zone means the server's default zone; an unknown zone id makes ZoneId.of throw.
		return StringUtils.isBlank(timeZone) ? ZoneId.systemDefault() : ZoneId.of(timeZone);
	}
}
