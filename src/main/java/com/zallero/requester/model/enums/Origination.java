/*
 * Whether something was created automatically or created manually.
 */
package com.zallero.requester.model.enums;

public enum Origination {
    CREATED_AUTOMATICALLY,
    CREATED_MANUALLY
}
