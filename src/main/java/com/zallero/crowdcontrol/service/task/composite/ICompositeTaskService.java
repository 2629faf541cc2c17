/*
 * Extends ITaskService with composite run and campaign operations: initialising runs, saving them
 * with a status update and copying them; refreshing, initialising and comparing campaigns;
 * resolving step workforces; applying automation setups; estimating run cost; and finding steps
 * with missing crowd prices. initRun, copyRun, getProcessedGoldData and calculateRunCost have the
 * same signatures as in ICompositeTaskRunService and ICompositeCopyRunService.
 */
package com.zallero.crowdcontrol.service.task.composite;

import com.zallero.crowdcontrol.service.task.ITaskService;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.StepDescription;
import com.zallero.requester.service.file.dto.ExtendedFileData;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.mes.Workforce;
import com.google.common.collect.Multimap;

import java.util.Map;
import java.util.Set;

public interface ICompositeTaskService extends ITaskService {

    Run initRun(String runUuid, Boolean autoStart);

    Run saveRunWithActualStatusUpdate(Run run);

    Run copyRun(Run run);

    boolean isRunContainsActiveSteps(Run run);

    Campaign refreshCampaignState(Campaign campaign);

    Campaign initCampaign(String campaignUuid);

    ExtendedFileData getProcessedGoldData(Run run, String goldPath);

    boolean isStructureChanged(Campaign processCampaign, Campaign changedStepCampaign);

    Campaign loadPreviousState(Campaign newCampaign);

    Workforce getStepWorkforce(StepDescription stepDescription);

    Set<String> applyAutomationSetup(Run run, String automationUuid, String mode);

    public double calculateRunCost(Question question, Integer amount, Map<Long, Double> rates);

    Set<String> applyAutomationSetups(Run run, Set<String> automationUuids);

    /**
     * The Guava Multimap lets one campaign key carry several crowds, and the step descriptions are
     * passed in keyed by string.
     */
    Multimap<Campaign, Crowd> findStepsWithMissingCrowdPrices(Campaign campaign, Map<String, StepDescription> currentStepDescriptions);

}
