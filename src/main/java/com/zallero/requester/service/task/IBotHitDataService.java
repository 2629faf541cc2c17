package com.zallero.requester.service.task;

import com.zallero.crowdcontrol.webharvest.RunDto;

import java.util.Set;

/**
 * Service preparing run data for bot processing.
 */
public interface IBotHitDataService {
    /**
     * Load hits that can be processed via Bot
     * @param runId
     * @return
     */
    Set<Long> loadExecutableHitIds(Long runId);

    /**
     * Builds the run description handed to the bot for the given run.
     */
    RunDto prepareRunDto(Long runId);
}
