/*
 * Marks a data item as coming from main or additional input; stored by constant name.
 */
package com.zallero.model.enums;

public enum ContentItemSourceEnum {
    MAIN,
    ADDITIONAL
}
