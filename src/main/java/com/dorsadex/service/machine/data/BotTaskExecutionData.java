/*
 * Holds the campaign DTO, run DTO and credentials, which are fixed at construction. Only the step
 * id can change afterwards, through its setter.
 */
package com.dorsadex.service.machine.data;

import com.zallero.crowdcontrol.webharvest.CampaignDto;
import com.zallero.crowdcontrol.webharvest.RunDto;
import com.dorsadex.utils.security.Credentials;

/**
 * Used for preparing execution context with enough data to be able to create {@link BotRecordExecutionContext}
 * with {@link BotRecordContextPreparationService}.
 *
 */
public class BotTaskExecutionData {
    private final CampaignDto currentStepDto;
    private final RunDto runDto;
    /**
     * May be null when the run that was used to build this had no creating user.
     */
    private final Credentials credentials;
    /**
     * Null unless setStepId is called; the creation service sets it only when the run has a
     * campaign map.
     */
    private Long stepId;

    public BotTaskExecutionData(CampaignDto currentStepDto, RunDto runDto, Credentials credentials) {
        this.currentStepDto = currentStepDto;
        this.runDto = runDto;
        this.credentials = credentials;
    }

    public Long getStepId() {
        return stepId;
    }

    public void setStepId(Long stepId) {
        this.stepId = stepId;
    }

    public CampaignDto getCurrentStepDto() {
        return currentStepDto;
    }

    public RunDto getRunDto() {
        return runDto;
    }

    public Credentials getCredentials() {
        return credentials;
    }
}
