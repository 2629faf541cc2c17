/*
 * Qualification group kinds: single, group or agreement.
 */
package com.zallero.requester.model.enums;

public enum QualificationGroupTypeEnum {
    AGREEMENT,
    GROUP,
    SINGLE
}
