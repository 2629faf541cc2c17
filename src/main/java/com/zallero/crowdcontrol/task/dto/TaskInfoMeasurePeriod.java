/*
 * Lists four measurement windows, each pairing a length in seconds (300, 1800, 3600 and 10800)
 * with a dotted label key; both values are fixed at construction.
 */
package com.zallero.crowdcontrol.task.dto;

public enum TaskInfoMeasurePeriod {
	FIVE_MINUTES(300L, "task.info.period.five.minutes"), THIRTY_MINUTES(1800L, "task.info.period.thirty.minutes"), ONE_HOUR(3600L, "task.info.period.one.hour"), THREE_HOURS(10800L, "task.info.period.three.hours");

	private long seconds;

	private String label;

	private TaskInfoMeasurePeriod(long seconds, String label) {
		this.seconds = seconds;
		this.label = label;
	}

	public long getSeconds() {
		return seconds;
	}

	public String getLabel() {
		return label;
	}

}
