/*
 * Holds a worker's answer counts for rules in four maps keyed by answer: all answers, answers to
 * gold questions, and approved and rejected gold answers. Each constructor copies its inputs into
 * new HashMaps, so later changes to the caller's maps are not seen here. The getters hand out
 * those same internal maps.
 */
package com.zallero.objective.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * How often a worker gave each answer over a period, for rules: all answers, answers to gold
 * questions, and gold answers that were approved or rejected.
 */
public class AnswerDistributionRuleContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Integer> answers;

    private final Map<String, Integer> goldAnswers;

    private final Map<String, Integer> approved;

    private final Map<String, Integer> rejected;

    public AnswerDistributionRuleContext() {
        // The empty maps are only sources for copy, so even a default instance gets four empty,
        // writable HashMaps.
        this(Collections.<String, Integer>emptyMap(), Collections.<String, Integer>emptyMap(),
                Collections.<String, Integer>emptyMap(), Collections.<String, Integer>emptyMap());
    }

    public AnswerDistributionRuleContext(Map<String, Integer> answers, Map<String, Integer> goldAnswers,
            Map<String, Integer> approved, Map<String, Integer> rejected) {
        // Each map is copied on its own, so any of them may be null while the others are given.
        this.answers = copy(answers);
        this.goldAnswers = copy(goldAnswers);
        this.approved = copy(approved);
        this.rejected = copy(rejected);
    }

    private static Map<String, Integer> copy(Map<String, Integer> source) {
        // A null source becomes an empty map, so the getters never return null.
        return source == null ? new HashMap<String, Integer>() : new HashMap<>(source);
    }

    public Map<String, Integer> getAnswers() {
        return answers;
    }

    public Map<String, Integer> getGoldAnswers() {
        return goldAnswers;
    }

    public Map<String, Integer> getApproved() {
        return approved;
    }

    public Map<String, Integer> getRejected() {
        return rejected;
    }
}
