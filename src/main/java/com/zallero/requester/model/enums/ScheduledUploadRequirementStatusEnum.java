/*
 * States of a scheduled upload requirement, from pending to ended or deleted.
 */
package com.zallero.requester.model.enums;

public enum ScheduledUploadRequirementStatusEnum {
    DELETED,
    ENDED,
    PAUSED,
    PENDING,
    STARTED
}
