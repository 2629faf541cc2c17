/*
 * Gold data sources; Empty is the only constant declared.
 */
package com.zallero.requester.model.enums;

public enum GoldSource {
    Empty
}
