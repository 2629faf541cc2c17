package com.zallero.mturk.date;

/**
 * Units a duration given in seconds is shown and entered in.
 */
public enum TimeMeasureEnum {

	/**
	 * A day is taken as exactly 24 hours, 86400 seconds.
	 */
	Minutes(60L), Hours(60L * 60L), Days(24L * 60L * 60L);

	private final long seconds;

	TimeMeasureEnum(long seconds) {
		this.seconds = seconds;
	}

	/**
	 * @return the number of seconds in one unit
	 */
	public long getSeconds() {
		return seconds;
	}
}
