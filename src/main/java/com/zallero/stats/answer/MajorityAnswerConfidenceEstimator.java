package com.zallero.stats.answer;

import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Map;

/**
 * <p>
 * Estimates the confidence level of majority group that gave specific answer
 */
public interface MajorityAnswerConfidenceEstimator {
    /**
     * Estimate the confidence level of the majority answer for a question with a fixed number of options.
     *
     * @param answerWorkersIndex answer as the key and workers who gave it as the values
     * @param workerConfidences  specific workers' confidence level
     * @param optionNumber       the number of available options
     * @param majorityGroup      current answer worker group
     * @return confidence level of the answer
     */
    double estimateFixedOptionsAnswerConfidence(Multimap<String, String> answerWorkersIndex, Map<String, Double>
            workerConfidences, int optionNumber, Collection<String> majorityGroup);

    /**
     * Estimate the confidence level of the majority answer for a free-text question.
     * <p>
     * Multiply quality points if the answers match,
     * otherwise multiply the probability of the worker mistake 1-p.
     *
     * @param workerAnswersIndex answer as the key and workers who gave it as the values
     * @param workerConfidences  worker as the key and confidence level as the value
     * @param majorityGroup      current answer worker group
     * @return confidence level of the answer
     */
    double estimateFreeTextAnswerConfidence(Multimap<String, String> workerAnswersIndex, Map<String, Double>
            workerConfidences, Collection<String> majorityGroup);

    /**
     * Estimate all answers within the task
     *
     * @param workerAnswersIndices index for answers by worker for all questions
     * @param workerConfidences    worker as the key and confidence level as the value
     * @param majorityGroups       group with workers with the same answer for each question
     * @param optionNumbers        number of available options for each question
     * @return confidence level for each question
     */
    Map<String, Double> estimateAnswerSetConfidence(Map<String, Multimap<String, String>> workerAnswersIndices, Map<String, Double> workerConfidences, Map<String, Collection<String>> majorityGroups, Map<String, Integer> optionNumbers);
}
