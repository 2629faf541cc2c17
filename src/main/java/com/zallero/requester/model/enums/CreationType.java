/*
 * Creation types; CUSTOM is the only constant declared.
 */
package com.zallero.requester.model.enums;

public enum CreationType {
    CUSTOM
}
