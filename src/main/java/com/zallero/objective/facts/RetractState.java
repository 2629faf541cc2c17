/*
 * Mutable fact that records two independent flags for one assignment id: whether the assignment
 * has been retracted and whether its round has. Both flags start false, and the no-argument
 * constructor leaves the id null until setAssignmentId is called.
 */
package com.zallero.objective.facts;

/**
 * Fact, which keeps state of retracting assignment
 */
public class RetractState {
    private String assignmentId;
    private boolean assignmentRetracted;
    private boolean roundRetracted;

    public RetractState() {
    }

    public RetractState(String assignmentId) {
        this.assignmentId = assignmentId;
    }

    public String getAssignmentId() {
        return assignmentId;
    }

    public void setAssignmentId(String assignmentId) {
        this.assignmentId = assignmentId;
    }

    public boolean isAssignmentRetracted() {
        return assignmentRetracted;
    }

    public void setAssignmentRetracted(boolean assignmentRetracted) {
        this.assignmentRetracted = assignmentRetracted;
    }

    public boolean isRoundRetracted() {
        return roundRetracted;
    }

    public void setRoundRetracted(boolean roundRetracted) {
        this.roundRetracted = roundRetracted;
    }
}
