/*
 * Keeps a per-comparator map from answer code to comparison statistics, filled by
 * addAnswerCompareStatisticsItem and read back through getAnswerCompareStatistics, with keys taken
 * from the form field name.
 */
package com.zallero.objective.model;

import com.zallero.objective.IAnswerComparator;
import com.zallero.requester.util.AnswerUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseAnswerComparator implements IAnswerComparator {

    private Map<String, AnswerCompareStatistics> answerCompareStatistics =
	    new HashMap<>();

    /**
     * Blank field names are ignored. Each call builds a fresh statistics object holding just this
     * one value, so a second call for the same answer code replaces the earlier entry instead of
     * adding to it.
     */
    public void addAnswerCompareStatisticsItem(String inputFormFieldName, String value, boolean isGroup, boolean isCorrect) {
	if (StringUtils.isNotBlank(inputFormFieldName)) {
	    String answerCode = AnswerUtils.extractAnswerCode(inputFormFieldName);
	    AnswerCompareStatistics statistics = new AnswerCompareStatistics(answerCode);
	    statistics.setGroup(isGroup);
	    statistics.setResult(isCorrect);
	    if (isCorrect) {
		statistics.addCorrectAnswer(value);
	    } else {
		statistics.addIncorrectAnswer(value);
	    }
	    putCompareStatistics(answerCode, statistics);
	}
    }

    public void putCompareStatistics(String answerCode, AnswerCompareStatistics statistics) {
	this.answerCompareStatistics.put(answerCode, statistics);
    }

    @Override
    public Map<String, AnswerCompareStatistics> getAnswerCompareStatistics() {
	return answerCompareStatistics;
    }
}
