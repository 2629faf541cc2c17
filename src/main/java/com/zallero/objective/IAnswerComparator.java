package com.zallero.objective;

import com.zallero.objective.model.AnswerCompareStatistics;

import java.util.Map;

/**
 * The interface to be implemented in the obtaining assignments rules context to do answer correctness comparison
 * 
 */
public interface IAnswerComparator {

    /**
     * Context key to get comparator text information in {@link RuleContext} information map.
     */
    String COMPARATOR_INFO = "COMPARATOR_INFO";

    /**
     * Fill internal data structures to do comparison and choosing assignments in accordance with true statistics
     * 
     * @param context
     */
    void initialize(Map<String, Object> context);

    /**
     * Compare two answers (CrowdControl answer and Worker answer) to find out was the worker answer correct.
     * 
     * @param ccAnswer
     * @param workerAnswer
     * @param questionId
     * @return
     *         0 if compare is unknown
     *         -1 if answer is wrong
     *         1 if answer is correct
     */
    int compare(String ccAnswer, String workerAnswer, String questionId);

    /**
     * Get map with used for comparison data statistics.
     * 
     * @return
     */
    Map<String, AnswerCompareStatistics> getAnswerCompareStatistics();
}
