/*
 * Holds right and wrong answer counts fixed at construction and exposes them through
 * IAnswerCounter. There are no setters, so the values do not change.
 */
package com.zallero.objective.impl;

import com.zallero.objective.IAnswerCounter;

public class AnswerCounter implements IAnswerCounter {

    private int rightAnswers;
    private int wrongAnswers;

    public AnswerCounter(int rightAnswers, int wrongAnswers) {
        this.rightAnswers = rightAnswers;
        this.wrongAnswers = wrongAnswers;
    }

    @Override
    public int getRightAnswers() {
        return rightAnswers;
    }

    @Override
    public int getWrongAnswers() {
        return wrongAnswers;
    }
}
