package com.zallero.requester.service.automation;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.automation.model.LaunchContext;

import java.util.List;
import java.util.Optional;

public interface IAutomationBusinessProcessService {

    /**
     * Prepare everything for learning of business process
     *
     * @param processId
     * @param markAssignments
     * @param evaluate
     * @param autoSubmit
     * @return
     */
    List<LaunchContext> prepareAutomationBusinessProcessLearning(Long processId, boolean markAssignments, boolean evaluate, boolean autoSubmit);

    /**
     * Get source run for pipeline from already spent suggestion
     *
     * @param campaign
     * @param suggestedRun
     * @return
     */
    boolean prepareAlreadyLearnedAutomationBP(Campaign campaign, Run suggestedRun);

    /**
     * Start automation learning of campaign
     *
     * @param launchContexts
     * @return
     */
    List<Run> startAutomationBusinessProcessLearning(List<LaunchContext> launchContexts);

    /**
     * Create launch context for business process
     *
     * @param pipeline
     * @param run
     * @param isLearning
     * @return
     */
    Optional<LaunchContext> createLaunchContexts(Campaign pipeline, Run run, boolean isLearning);

    /**
     * Check for campaign learning, that all required JOBs have passed and BP can be closed
     *
     * @param run
     * @return
     */
    boolean isBusinessProcessCompleted(Run run);
}
