package com.zallero.requester.model.enums;

/**
 * Processing states of a hit, with constant arrays grouping them for status checks.
 */
public enum AwsHitProcessingStatusEnum {
    READY_TO_SUBMIT,
    WAITING_FOR_JOIN,
    PAUSED,
    EXTENDING,
    ASSIGNMENT_READY,
    SUBMITTED,
    FAULT_DURING_SUBMISSION,
    REVIEWABLE,
    REVIEWING,
    COMPLETING,
    DONE,
    FORCE_ENDED;

    public static final AwsHitProcessingStatusEnum[] NOT_SUBMITTED_STATUSES = {READY_TO_SUBMIT};

    public static final AwsHitProcessingStatusEnum[] PENDING_STATUSES = {READY_TO_SUBMIT, WAITING_FOR_JOIN, PAUSED};

    public static final AwsHitProcessingStatusEnum[] LIVE_STATUSES = {SUBMITTED, REVIEWABLE, REVIEWING};

    /**
     * The union of PENDING_STATUSES and LIVE_STATUSES; EXTENDING, ASSIGNMENT_READY,
     * FAULT_DURING_SUBMISSION, COMPLETING, DONE and FORCE_ENDED are in none of the groups.
     */
    public static final AwsHitProcessingStatusEnum[] FORCENDABLE_STATUSES = {READY_TO_SUBMIT, WAITING_FOR_JOIN, PAUSED,
            SUBMITTED, REVIEWABLE, REVIEWING};
}
