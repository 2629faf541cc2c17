package com.zallero.objective;

/**
 * Interface to store and retrieve statistics
 * 
 */
public interface IAnswerCounter {

    /**
     * Get statistics
     * 
     * @return - number of right worker answers in data set
     */
    int getRightAnswers();

    /**
     * Get statistics
     * 
     * @return - number of wrong worker answers in data set
     */
    int getWrongAnswers();

}
