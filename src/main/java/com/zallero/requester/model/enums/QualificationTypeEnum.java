/*
 * Qualification kinds: click worker or custom, nothing else.
 */
package com.zallero.requester.model.enums;

public enum QualificationTypeEnum {
    CLICK_WORKER,
    CUSTOM
}
