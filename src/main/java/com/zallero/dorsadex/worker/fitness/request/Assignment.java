/*
 * A mutable bean for one worker's submitted assignment: its id, the worker id, the submit time,
 * the time spent and the answers given per field.
 */
package com.zallero.dorsadex.worker.fitness.request;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Assignment {
    private String assignmentId;
    private String workerId;
    private Date submitTime;
    private int spendTime;
    /**
     * Starts as an empty list, so the getter returns non-null until the setter is given null.
     */
    private List<FieldAnswer> fieldAnswers = new ArrayList<FieldAnswer>();

    public String getAssignmentId() {
        return assignmentId;
    }

    public void setAssignmentId(String assignmentId) {
        this.assignmentId = assignmentId;
    }

    public String getWorkerId() {
        return workerId;
    }

    public void setWorkerId(String workerId) {
        this.workerId = workerId;
    }

    public List<FieldAnswer> getFieldAnswers() {
        return fieldAnswers;
    }

    /**
     * Stores the given list reference as it is, so later changes to that list show here.
     */
    public void setFieldAnswers(List<FieldAnswer> answers) {
        fieldAnswers = answers;
    }

    public int getSpendTime() {
        return spendTime;
    }

    public void setSpendTime(int spendTime) {
        this.spendTime = spendTime;
    }

    public Date getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(Date submitTime) {
        this.submitTime = submitTime;
    }
}
