/*
 * Units of an assignment limit: a task count or percents.
 */
package com.zallero.requester.model.enums;

public enum LimitAssignmentsMeasureEnum {
    Tasks,
    Percents
}
