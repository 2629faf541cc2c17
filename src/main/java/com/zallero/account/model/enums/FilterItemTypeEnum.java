/*
 * Kinds of filter item; the constants carry no data or behaviour.
 */
package com.zallero.account.model.enums;

public enum FilterItemTypeEnum {
    STRING,
    NUMBER,
    DATE_TIME,
    SELECT_ONE,
    SELECT_MANY,
    TAGS,
    IDLE,
    WITH_ERRORS,
    RAW_SQL
}
