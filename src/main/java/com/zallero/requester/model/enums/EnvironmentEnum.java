/*
 * Target environments: production or sandbox, with no third option.
 */
package com.zallero.requester.model.enums;

public enum EnvironmentEnum {
    PRODUCTION,
    SANDBOX
}
