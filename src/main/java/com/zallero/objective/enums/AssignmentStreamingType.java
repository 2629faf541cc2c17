package com.zallero.objective.enums;

/**
 * Streaming type of the task(assignment) per HIT.
 */
public enum AssignmentStreamingType {
    NONE,
    SPLIT_BY_ASSIGNMENT,
    STREAM_BY_ASSIGNMENT
    ;


    /**
     * True for both splitting and streaming; NONE and null give false.
     */
    public static boolean isSplitOrStream(AssignmentStreamingType type) {
        return type == SPLIT_BY_ASSIGNMENT || type == STREAM_BY_ASSIGNMENT;
    }
}
