/*
 * Question attribute names, all about limiting the number of assignments.
 */
package com.zallero.requester.model.enums;

public enum QuestionAttrName {
    LIMIT_NUMBER_ASSIGNMENTS,
    LIMIT_NUMBER_ASSIGNMENTS_APPLY,
    LIMIT_NUMBER_ASSIGNMENTS_MEASURE
}
