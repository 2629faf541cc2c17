/*
 * Kinds of file data: main data or gold data.
 */
package com.zallero.requester.model.enums;

public enum FileDataType {
    GOLD_DATA,
    MAIN_DATA
}
