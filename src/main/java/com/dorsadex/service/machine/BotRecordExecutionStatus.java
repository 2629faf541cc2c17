/*
 * Execution states set on a bot record context while it is monitored.
 */
package com.dorsadex.service.machine;

public enum BotRecordExecutionStatus {
    QUEUED, RUNNING, EXECUTED, FAILED, WRITE_RESULTS, STOPPED
}
