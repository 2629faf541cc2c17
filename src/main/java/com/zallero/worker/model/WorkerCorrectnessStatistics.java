package com.zallero.worker.model;

/**
 * How many of a worker's answers were checked and how many of them were correct.
 */
public class WorkerCorrectnessStatistics {

    private long totalAnswers;

    private long correctAnswers;

    public long getTotalAnswers() {
        return totalAnswers;
    }

    public void setTotalAnswers(long totalAnswers) {
        this.totalAnswers = totalAnswers;
    }

    public long getCorrectAnswers() {
        return correctAnswers;
    }

    public void setCorrectAnswers(long correctAnswers) {
        this.correctAnswers = correctAnswers;
    }

    public WorkerCorrectnessStatistics() {
    }

    /**
     * Values are stored as given. Nothing checks that correctAnswers stays within totalAnswers,
     * and a total of 0 leaves any ratio undefined.
     */
    public WorkerCorrectnessStatistics(long totalAnswers, long correctAnswers) {
        this.totalAnswers = totalAnswers;
        this.correctAnswers = correctAnswers;
    }
}
