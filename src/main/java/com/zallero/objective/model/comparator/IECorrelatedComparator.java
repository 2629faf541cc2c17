package com.zallero.objective.model.comparator;

import java.util.Map;

/**
 * Extends {@link CorrelatedMultivalueComparator} to exclude suffixed fields (that is responsibility of detection) in case if parent NE (e.g. phone) was found
 * by operator
 */
public class IECorrelatedComparator extends CorrelatedMultivalueComparator {

    /**
     * Tagged fields are excluded from accuracy and removed from blocks altogether, while reference
     * fields are only excluded from accuracy counting and stay in the statistics.
     */
    private static final String TAGGED_SUFFIX_PATTERN = "\\w*_tagged";
    private static final String REFERENCE_SUFFIX_PATTERN = "\\w*_reference";

    @Override
    public void initialize(Map<String, Object> properties) {
        super.initialize(properties);
        addExclusionPattern(TAGGED_SUFFIX_PATTERN);
        addExclusionPattern(REFERENCE_SUFFIX_PATTERN);

        addExclusionAnswerStatsPattern(TAGGED_SUFFIX_PATTERN);
    }

}
