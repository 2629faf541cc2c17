/*
 * Declares one call that folds a single run's results into a composite run, given the aggregated
 * answers and the hit ids already processed.
 */
package com.zallero.objective;

import com.zallero.objective.impl.RecordStreamingResult;
import com.zallero.dorsadex.repository.task.dto.StreamableAwsHitDto;

import java.util.Set;

public interface ICompositeCampaignResultProcessor {
    RecordStreamingResult processCompositeCampaign(long compositeRunId, long singleRunId, boolean last, String
            answerColumnName, Set<StreamableAwsHitDto> aggregatedAnswers, Set<Long> processedHitIds);
}
