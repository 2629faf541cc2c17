package com.zallero.objective;

/**
 * The interface to be implemented by default rules engine via adding function.
 * Post process data set after initial hit adjudication to find out which assignments should be repeated
 * 
 */
public interface IAnswerCounterAware {

    /**
     * Set needed function to rule context to call it for worker assignment answers overall correctness statistics retrieval.
     *
     * @param hitheaderId
     * @param question
     * @param questionAnswers
     * @return
     */
    IAnswerCounter createAnswerCounter(String hitheaderId, String question, String questionAnswers);
}
