/*
 * Time windows for filtering, running from today to all time.
 */
package com.zallero.objective.enums;

public enum TimeDurationFilter {
    TODAY,
    WEEK,
    MONTH,
    ALL_TIME
}
