/*
 * Run kinds: simple or qualification, nothing else.
 */
package com.zallero.requester.model.enums;

public enum RunTypeEnum {
    QUALIFICATION,
    SIMPLE
}
