/*
 * Registers bot record execution attempts for a hit and loads them back by hit id; registering
 * returns empty when tracking is disabled.
 */
package com.dorsadex.service.analytics;

import com.dorsadex.model.analytics.BotRecordExecutionAttempt;
import com.dorsadex.service.machine.BotRecordExecutionContext;

import java.util.List;
import java.util.Optional;

public interface IBotRecordExecutionAttemptService {
    Optional<Long> registerExecutionAttempt(BotRecordExecutionContext context, boolean failed);

    List<BotRecordExecutionAttempt> loadAttemptsByHitId(long hitId);
}
