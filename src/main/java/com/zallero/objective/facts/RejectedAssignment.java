package com.zallero.objective.facts;

/**
 * Fact holding the id of a rejected HIT assignment.
 */
public class RejectedAssignment {
    private final String assignmentId;

    /**
     * The id is fixed at construction, and null is not rejected.
     */
    public RejectedAssignment(String assignmentId) {
        this.assignmentId = assignmentId;
    }

    public String getAssignmentId() {
        return assignmentId;
    }

}
