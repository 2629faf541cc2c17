/*
 * Markers Preference sets for strings, integral numbers and booleans only.
 */
package com.zallero.account.model.enums;

public enum PreferenceTypeEnum {
    STRING,
    LONG,
    BOOLEAN
}
