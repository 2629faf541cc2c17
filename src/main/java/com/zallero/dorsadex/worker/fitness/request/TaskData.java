/*
 * A mutable bean that groups a hit id and a question id with an aql value and the assignments
 * submitted for them.
 */
package com.zallero.dorsadex.worker.fitness.request;

import java.util.List;

public class TaskData {

    private String hitId;
    private String questionId;
    private double aql;

    /**
     * Unlike Assignment's answer list, this starts as null until the setter is called.
     */
    private List<Assignment> assignments;

    public String getHitId() {
        return hitId;
    }

    public void setHitId(String hitId) {
        this.hitId = hitId;
    }

    public List<Assignment> getAssignments() {
        return assignments;
    }

    public void setAssignments(List<Assignment> assignments) {
        this.assignments = assignments;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public double getAql() {
        return aql;
    }

    public void setAql(double aql) {
        this.aql = aql;
    }
}
