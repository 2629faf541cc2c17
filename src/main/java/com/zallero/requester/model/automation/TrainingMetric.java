/*
 * Enum whose constants each carry three strings about scoring (a function, the name of its
 * parameter and a score parameter), read back through getters; it declares no constants, so
 * values() is empty.
 */
package com.zallero.requester.model.automation;

public enum TrainingMetric {
    ;

    private final String scoreFunction;
    private final String scoreFunctionParamName;
    private final String scoreParam;

    TrainingMetric(String scoreFunction, String scoreFunctionParamName, String scoreParam) {
        this.scoreFunction = scoreFunction;
        this.scoreFunctionParamName = scoreFunctionParamName;
        this.scoreParam = scoreParam;
    }

    public String getScoreFunction() {
        return scoreFunction;
    }

    public String getScoreFunctionParamName() {
        return scoreFunctionParamName;
    }

    public String getScoreParam() {
        return scoreParam;
    }
}
