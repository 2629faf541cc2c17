package com.zallero.objective.model;

/**
 * Counts from cleaning tasks on an endpoint; no check keeps them non-negative.
 */
public class EndpointCleanResult {

    // total number of tasks cleaned on endpoint
    private int cleanedTasks;

    // total number of failed tasks during cleaning task at endpoint
    private int failedTasks;

    public EndpointCleanResult(int cleanedTasks, int failedTasks) {
        super();
        this.cleanedTasks = cleanedTasks;
        this.failedTasks = failedTasks;
    }

    public int getCleanedTasks() {
        return cleanedTasks;
    }

    public void setCleanedTasks(int cleanedTasks) {
        this.cleanedTasks = cleanedTasks;
    }

    public int getFailedTasks() {
        return failedTasks;
    }

    public void setFailedTasks(int failedTasks) {
        this.failedTasks = failedTasks;
    }

    @Override
    public String toString() {
        return "EndpointCleanResult [cleanedTasks=" + cleanedTasks + ", failedTasks=" + failedTasks + "]";
    }

}
