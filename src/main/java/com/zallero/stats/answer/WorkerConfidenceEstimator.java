package com.zallero.stats.answer;

/**
 * Estimates the level of confidence for worker's answer to the question.
 * The estimation is based on gathered information about his performance.
 */
public interface WorkerConfidenceEstimator {

    /**
     *
     * @param correctAnswers of a specific worker.
     * @param totalAnswers submitted by specific worker.
     * @return Probability of a worker to correctly answer the question.
     */
    double estimateWorkerConfidence(long correctAnswers, long totalAnswers);
}
