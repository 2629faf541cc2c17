/*
 * Executing types of work: composite, human or machine.
 */
package com.zallero.requester.model.enums;

public enum ExecutingTypeEnum {
    COMPOSITE,
    HUMAN,
    MACHINE
}
