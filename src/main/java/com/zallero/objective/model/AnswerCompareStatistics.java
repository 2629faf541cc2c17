package com.zallero.objective.model;

import com.zallero.dorsadex.utils.gson.GsonUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * How a worker's answer to one field compared with the expected answer: the values found correct
 * and incorrect, whether the worker gave fewer, as many or more values, and for group answers
 * the same per tab.
 */
public class AnswerCompareStatistics {

    /**
     * How the number of the worker's values relates to the number expected.
     */
    public enum SizeOf {
        LESS,
        EQUAL,
        MORE
    }

    private final String answerCode;

    private boolean group;

    private boolean result;

    /**
     * Null until compareSizes is called.
     */
    private SizeOf sizeOf;

    private final List<String> correctAnswers = new ArrayList<>();

    private final List<String> incorrectAnswers = new ArrayList<>();

    /**
     * Keys are 0, 1, 2 in the order the tabs were added.
     */
    private final Map<Integer, AnswerCompareStatisticsTab> tabs = new LinkedHashMap<>();

    public AnswerCompareStatistics(String answerCode) {
        this.answerCode = answerCode;
    }

    public String getAnswerCode() {
        return answerCode;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public SizeOf getSizeOf() {
        return sizeOf;
    }

    public void setSizeOf(SizeOf sizeOf) {
        this.sizeOf = sizeOf;
    }

    public void addCorrectAnswer(String answer) {
        correctAnswers.add(answer);
    }

    public void addIncorrectAnswer(String answer) {
        incorrectAnswers.add(answer);
    }

    public int getCorrectSize() {
        return correctAnswers.size();
    }

    public int getIncorrectSize() {
        return incorrectAnswers.size();
    }

    /**
     * Records whether the worker gave fewer, as many or more values than expected.
     */
    public void compareSizes(int workerSize, int expectedSize) {
        // Worker 2 values and expected 3 give LESS.
        if (workerSize < expectedSize) {
            sizeOf = SizeOf.LESS;
        } else if (workerSize > expectedSize) {
            sizeOf = SizeOf.MORE;
        } else {
            sizeOf = SizeOf.EQUAL;
        }
    }

    /**
     * @return the tabs of a group answer, numbered in the order they were added
     */
    public Map<Integer, AnswerCompareStatisticsTab> getTabs() {
        // The live map: changes to it show in this object and its JSON.
        return tabs;
    }

    public void addTab(AnswerCompareStatisticsTab tab) {
        // The key is the count before the put, so the first tab gets 0 and the second gets 1.
        tabs.put(tabs.size(), tab);
    }

    public String toGson() {
        // Gson writes the fields, including the answer lists, which have no getters. Enums are
        // written as names and tab keys as strings such as "0".
        return GsonUtils.GSON.toJson(this);
    }
}
