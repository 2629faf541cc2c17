package com.zallero.objective.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The field statistics of one compared tab of a group answer, with the tab numbers compared:
 * left is the expected (gold) tab, right the worker's.
 */
public class AnswerCompareStatisticsTab {

    private final int index;

    /**
     * Keyed by answer code: adding a code again replaces its statistics and keeps the first
     * position.
     */
    private final Map<String, AnswerCompareStatistics> statistics = new LinkedHashMap<>();

    private Pair<Integer, Integer> tabCompareMapping;

    public AnswerCompareStatisticsTab(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void add(AnswerCompareStatistics answerStatistics) {
        statistics.put(answerStatistics.getAnswerCode(), answerStatistics);
    }

    public AnswerCompareStatistics get(String answerCode) {
        return statistics.get(answerCode);
    }

    public AnswerCompareStatistics remove(String answerCode) {
        return statistics.remove(answerCode);
    }

    public Pair<Integer, Integer> getTabCompareMapping() {
        return tabCompareMapping;
    }

    /**
     * @param goldTab the expected tab number
     * @param workerTab the worker's tab number
     */
    public void setTabCompareMapping(int goldTab, int workerTab) {
        this.tabCompareMapping = Pair.of(goldTab, workerTab);
    }

    /**
     * @param goldItem 1 when the first block is the expected one, else the second is
     */
    public void setTabCompareMapping(Integer firstTab, Integer secondTab, int goldItem) {
        // goldItem 1 keeps the order. Any other value swaps it: tabs 3 and 5 with goldItem 2 give
        // (5, 3).
        this.tabCompareMapping = goldItem == 1 ? Pair.of(firstTab, secondTab) : Pair.of(secondTab, firstTab);
    }

    /**
     * @return the number of fields compared correct, not counting fields whose code matches one
     *         of the patterns
     */
    public int getCorrectAnswers(Set<String> exclusionPatterns) {
        int count = 0;
        for (AnswerCompareStatistics answerStatistics : statistics.values()) {
            // Fields compared incorrect are never counted.
            if (answerStatistics.isResult() && !isExcluded(answerStatistics.getAnswerCode(), exclusionPatterns)) {
                count++;
            }
        }
        return count;
    }

    private static boolean isExcluded(String answerCode, Set<String> exclusionPatterns) {
        // A null code or a null pattern set excludes nothing.
        if (answerCode == null || exclusionPatterns == null) {
            return false;
        }
        for (String pattern : exclusionPatterns) {
            // matches needs the whole code to fit the regex: "q.*" excludes "q1", but "1" does
            // not. Each pattern is compiled again on every call.
            if (answerCode.matches(pattern)) {
                return true;
            }
        }
        return false;
    }
}
