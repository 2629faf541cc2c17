/*
 * Template kinds; REPLACEABLE_TYPES groups only TASK and MACHINE.
 */
package com.zallero.requester.model.enums;

public enum TemplateTypeEnum {
    BASE,
    BASE_MACHINE,
    TASK,
    MACHINE,
    MACRO;

    public static final TemplateTypeEnum[] REPLACEABLE_TYPES = {TASK, MACHINE};
}
