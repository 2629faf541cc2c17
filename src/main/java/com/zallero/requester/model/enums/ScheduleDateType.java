/*
 * How a schedule is given: a date or a period.
 */
package com.zallero.requester.model.enums;

public enum ScheduleDateType {
    DATE,
    PERIOD
}
