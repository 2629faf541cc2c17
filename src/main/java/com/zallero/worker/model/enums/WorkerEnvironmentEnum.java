/*
 * License environments. WorkerLicense.isFromEnv treats BOTH as matching either request.
 */
package com.zallero.worker.model.enums;

public enum WorkerEnvironmentEnum {
    PRODUCTION,
    SANDBOX,
    BOTH
}
