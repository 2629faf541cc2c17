/*
 * Unchecked exception that carries only a message and no cause.
 */
package com.zallero.crowdcontrol.service.task.exception;

public class AutomationLevelException extends RuntimeException {
    public AutomationLevelException(String message) {
        super(message);
    }
}
