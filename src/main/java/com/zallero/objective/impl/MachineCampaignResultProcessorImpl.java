/*
 * Handles a machine run whose results came in, in a transaction of its own. It first streams the
 * run's hits to the next composite step, or stops the run when its business process is inactive.
 * It then refreshes the run's completed hit and worker counts and completes the run once all
 * machine hits are done. A final composite step completes only after its root run has finished
 * processing records.
 */
package com.zallero.objective.impl;

import com.zallero.objective.IMachineCampaignResultProcessor;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.RunRecordProcessingStatus;
import com.zallero.requester.service.run.IRunCompletionService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.dorsadex.performance.PerformanceMetric;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MachineCampaignResultProcessorImpl implements IMachineCampaignResultProcessor {

    private static final Logger logger = LoggerFactory.getLogger(MachineCampaignResultProcessorImpl.class);

    @Autowired
    private IRunService runService;

    @Autowired
    private IHitService hitService;
    
    @Autowired
    private BatchedCompositeStepTransitionService stepTransitionService;

    @Autowired
    private IRunCompletionService runCompletionService;

    @Override
    @PerformanceMetric(value = "MachineCampaignResultProcessorImpl.process")
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void process(Long runId) {
        // Hits are streamed to the next step before completion is checked.
        streamHits(runId);
        logger.trace("Streamed hits to next steps for run {}", runId);
        completeMachineRun(runId);
        logger.trace("Finished processing completed machine run with id {}", runId);
    }
    
    private void completeMachineRun(long runId) {
        logger.trace("Completing machine run with id #{}", runId);

        runService.updateRunCompletedHitCount(runId);
        runService.updateRunWorkerCount(runId);

        // Campaign and map are loaded eagerly because the step position is read from the map
        // below.
        Run run = runService.getByIdEager(runId, "campaign", "campaignMap");
        boolean isFinalStep = false;
        boolean isComposite = run.isComposite();
        if (isComposite) {
            isFinalStep = run.getCampaignMap().getStepPosition().isFinal();
        }

        if (hitService.isMachineRunCompleted(runId)) {
            if (isComposite && isFinalStep) {
                // the final step completes only after the root run finished processing its records
                Run rootRun = runService.getByUUID(run.getRootRunUUID());
                // If the root run's record processing is not COMPLETED, the final step is left
                // open and nothing is completed by this call.
                if (rootRun.getRecordProcessingStatus() == RunRecordProcessingStatus.COMPLETED) {
                    runCompletionService.completeFinishedRun(run);
                }
            } else {
                runCompletionService.completeFinishedRun(run);
            }
        }
    }
    
    private void streamHits(Long runId) {
        Run run = runService.getById(runId);
        boolean isComposite = run.isComposite();
        if (isComposite) {
            // An inactive business process stops the step through a status change, and no
            // transition is made.
            if (runService.isInactiveBusinessProcessStep(runId)) {
                logger.info("Step {} will be stopped because its BP is inactive", run.getUuid());
                runService.changeStatusForInactiveRun(runId);
            } else {
                logger.trace("Streaming hits for run #{}", runId);
                boolean isFinalStep = run.getCampaignMap().getStepPosition().isFinal();
                // A final step has no following step, so no transition is performed.
                if (!isFinalStep) {
                    stepTransitionService.performTransition(run.getId(), false, null);
                }
            }
        }
    }

}
