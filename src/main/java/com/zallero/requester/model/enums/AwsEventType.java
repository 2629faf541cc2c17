package com.zallero.requester.model.enums;

/**
 * Assignment event types, each paired with the event name string that value() returns.
 */
public enum AwsEventType {
    ASSIGNMENT_ACCEPTED("AssignmentAccepted"),
    ASSIGNMENT_SUBMITTED("AssignmentSubmitted"),
    ASSIGNMENT_RETURNED("AssignmentReturned"),
    ASSIGNMENT_ABANDONED("AssignmentAbandoned");

    private final String value;

    AwsEventType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Matches either the paired string or the constant name, so both "AssignmentSubmitted" and
     * "ASSIGNMENT_SUBMITTED" give ASSIGNMENT_SUBMITTED; any other value, null included, throws
     * IllegalArgumentException.
     */
    public static AwsEventType fromValue(String value) {
        for (AwsEventType type : values()) {
            if (type.value.equals(value) || type.name().equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
