/*
 * Holds two lists of AwsHitAssignment, existing and transient, and merges them on request. The
 * constructor keeps the given list references without copying them, so later changes to those
 * lists show up in concatenateAssignments and toString.
 */
package com.zallero.requester.service.task;

import com.zallero.requester.model.AwsHitAssignment;

import java.util.ArrayList;
import java.util.List;

public class AssignmentRefreshResult {

    public final List<AwsHitAssignment> existingAssignments;
    public final List<AwsHitAssignment> transientAssignments;

    public AssignmentRefreshResult(List<AwsHitAssignment> existingAssignments,
            List<AwsHitAssignment> freshAssignments) {
        this.existingAssignments = existingAssignments;
        this.transientAssignments = freshAssignments;
    }

    public List<AwsHitAssignment> concatenateAssignments() {
        // The result is a new list with the existing entries first; a null in either field throws
        // NullPointerException here.
        List<AwsHitAssignment> res = new ArrayList<AwsHitAssignment>(existingAssignments.size() + transientAssignments.size());
        res.addAll(existingAssignments);
        res.addAll(transientAssignments);
        return res;
    }

    @Override
    public String toString() {
        return "AssignmentRefreshResult [existingAssignments=" + existingAssignments + ", transientAssignments="
                + transientAssignments + "]";
    }
}
