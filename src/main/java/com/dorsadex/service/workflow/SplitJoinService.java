/*
 * Decides when hits parked at a join step may continue, and resumes them through the task
 * repository. There are two entry paths. processPossiblyJoinedHit re-checks one hit already
 * waiting for a join. refreshJoinStepStatus takes a streaming result, gathers the original item
 * ids it touched, finds the join steps whose required upstream steps include the run's step, and
 * collects the waiting hits on each join run. Both paths pass through filterJoinedHitIds, which
 * drops the hits the repository still reports as not ready on the required steps, and then call
 * resumeJoinedHits for the rest.
 */
package com.dorsadex.service.workflow;

import com.zallero.model.HitSubmissionDataItem;
import com.zallero.objective.impl.RecordStreamingResult;
import com.zallero.objective.impl.TargetStepStreamResults;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.service.campaign.ICampaignMapService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.dorsadex.repository.task.ITaskRepository;
import com.zallero.dorsadex.repository.task.dto.StreamableAwsHitDto;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Contains common methods for Split-Join support
 */
@Service
public class SplitJoinService {
    private static final Logger logger = LoggerFactory.getLogger(SplitJoinService.class);

    /**
     * Source of hit data: candidate ids, the single-hit fetch, the not-ready filter, merge and the
     * bulk resume.
     */
    @Autowired
    private ITaskRepository hitRepository;
    @Autowired
    private IHitDataItemService dataItemService;
    @Autowired
    private WorkflowGraphService workflowGraphService;
    @Autowired
    private IRunService runService;
    @Autowired
    private ICampaignMapService stepService;


    /**
     * Supplies candidate ids for processPossiblyJoinedHit; the query itself lives in the
     * repository, and this method only adds a read-only transaction.
     */
    @Transactional(readOnly = true)
    public List<Long> findPossiblyJoinedHitIds() {
        return hitRepository.findPossiblyJoinedHitIds();
    }

    /**
     * Returns false and leaves the hit unchanged when it is not WAITING_FOR_JOIN or its run is
     * outside PAUSABLE_STATUSES. Otherwise it runs the join filter on this single hit and resumes
     * the hit if it passes. A true result means the check was carried out, not that the hit was
     * resumed.
     */
    @Transactional
    public boolean processPossiblyJoinedHit(long hitId) {
        AwsHit hit = hitRepository.fetchByIdExclusive(hitId);
        if (hit.getProcessingStatus() != AwsHitProcessingStatusEnum.WAITING_FOR_JOIN) {
            logger.debug("Hit {} status '{}' is not applicable for join check", hitId, hit.getProcessingStatus());
            return false;
        }

        Run run = hit.getRun();
        if (!RunStatusEnum.PAUSABLE_STATUSES.contains(run.getStatus())) {
            logger.debug("Skipped join check for hit {} because of inactive status of run '{}'({})", hitId, run.getUuid(), run.getStatus());
            return false;
        }

        // The run's own CampaignMap is passed as the join step, so the required steps are computed
        // from the step this hit's run belongs to.
        Set<Long> passedHitIds = filterJoinedHitIds(Collections.singleton(hitId), run.getCampaignMap(), run.getUuid());
        if (passedHitIds.contains(hitId)) {
            resumeJoinedHits(Collections.singleton(hitId));
            logger.debug("Resumed joined hit {}", hitId);
        } else {
            logger.debug("Removed possibly joined mark from hit {}", hitId);
        }
        // The previous status is cleared in both branches, so when the hit does not pass, this is
        // the only change written back by merge.
        hit.setPrevProcessingStatus(null);
        hitRepository.merge(hit);

        return true;
    }

    /**
     * Returns the ids of hits resumed because of this streaming result. When the run's campaign
     * has no join steps, it returns an empty set and skips the graph walk and item queries
     * entirely.
     */
    @Transactional
    public Set<Long> refreshJoinStepStatus(RecordStreamingResult streamingResults, long runId) {
        Run lastRun = runService.getById(runId);
        Long processDefinitionId = lastRun.getCampaign().getId();
        StopWatch sw = StopWatch.createStarted();
        boolean containsJoinSteps = !stepService.findBpJoinSteps(processDefinitionId).isEmpty();
        logger.trace("Join step search took : {}", sw);

        // if no join steps dont waste time on in depth check
        if (containsJoinSteps) {
            return findReadyForJoinHitsAndResume(streamingResults, lastRun);
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Shared by the single-hit path and the batch path; within this class it is never called with
     * an empty set.
     */
    @Transactional
    public void resumeJoinedHits(Set<Long> joinedHitIds) {
        hitRepository.resumeJoinedHits(joinedHitIds);
    }

    /**
     * Unites, over every join step that depends on the processed run's step, the waiting hits that
     * pass the join filter. Example: processed items {10, 11} that map to originals {1}, plus
     * target-step originals {2}, give {1, 2} as the lookup key for each join step.
     */
    private Set<Long> findHitIdsPassedJoinCheck(Run processedRun, Set<Long> processedItemIds, Set<Long> originalItemIdsOnTargetSteps) {
        StopWatch sw = StopWatch.createStarted();
        Set<CampaignMap> affectedJoinSteps = workflowGraphService.findAffectedJoinSteps(processedRun.getCampaignMap());
        logger.trace("Find affected steps took : {}", sw);

        if (affectedJoinSteps.isEmpty()) {
            return Collections.emptySet();
        }

        sw = StopWatch.createStarted();
        // Streamed items are mapped back to original ids because waiting hits on a join run are
        // looked up by original item id.
        Set<Long> originalItemIds = dataItemService.loadOriginalItemIds(processedItemIds);
        logger.trace("Load original items took : {}", sw);
        // include items streamed to affected task input steps
        originalItemIds.addAll(originalItemIdsOnTargetSteps);

        Set<Long> res = new HashSet<>();
        for (CampaignMap joinStep : affectedJoinSteps) {
            Set<Long> passedJoinCheckHitIds = findHitIdsOnJoinStepPassedJoinCondition(processedRun, originalItemIds, joinStep);
            res.addAll(passedJoinCheckHitIds);
        }
        return res;
    }

    /**
     * Flattens the data item ids of every streamed hit into one set, so an id shared by several
     * hits counts once, then resumes whatever passes the check.
     */
    private Set<Long> findReadyForJoinHitsAndResume(RecordStreamingResult streamingResults, Run lastRun) {
        Set<Long> streamedItemIds = streamingResults.getStreamedHits().stream()
                .map(StreamableAwsHitDto::getDataItemIds)
                .flatMap(l -> l.stream())
                .collect(Collectors.toSet());

        Set<Long> originalItemIdsOnTargetSteps = extractAffectedItemIds(streamingResults);

        StopWatch sw = StopWatch.createStarted();
        Set<Long> joinedHitIds = findHitIdsPassedJoinCheck(lastRun, streamedItemIds, originalItemIdsOnTargetSteps);
        logger.trace("Find hit passed join check took : {}", sw);

        if (!joinedHitIds.isEmpty()) {
            resumeJoinedHits(joinedHitIds);
            logger.debug("Resumed joined hits {}", joinedHitIds);
        }
        return joinedHitIds;
    }

    /**
     * Collects original item ids from both the created and the updated items of every target step.
     * The map keys are not used, and duplicates collapse in the set.
     */
    private Set<Long> extractAffectedItemIds(RecordStreamingResult streamingResults) {
        Set<Long> originalItemIdsOnTargetSteps = new HashSet<>();
        for (Map.Entry<String, TargetStepStreamResults> entry : streamingResults.getStreamingResultsIndex().entrySet()) {
            for (HitSubmissionDataItem item : entry.getValue().getCreatedItems()) {
                originalItemIdsOnTargetSteps.add(item.getOriginalItemId());
            }
            for (HitSubmissionDataItem item : entry.getValue().getUpdatedItems()) {
                originalItemIdsOnTargetSteps.add(item.getOriginalItemId());
            }
        }
        return originalItemIdsOnTargetSteps;
    }

    /**
     * The join step's run is located under the processed run's root run. When no such run exists,
     * the step contributes an empty set.
     */
    private Set<Long> findHitIdsOnJoinStepPassedJoinCondition(Run processedRun, Set<Long> originalItemIds, CampaignMap joinStep) {
        Run joinRun = runService.findStepByCampaignMap(processedRun.getRootRunUUID(), joinStep.getId());
        Set<Long> passedJoinCheckHitIds = Collections.emptySet();
        if (joinRun != null) {
            StopWatch sw = StopWatch.createStarted();
            Set<Long> affectedHitIds = dataItemService.loadWaitingHitIdsByRunAndOriginalItemIds(joinRun.getId(), originalItemIds);
            logger.trace("Load affected hit ids took : {}", sw);
            logger.trace("Affected hit ids : {}", affectedHitIds);

            sw = StopWatch.createStarted();
            passedJoinCheckHitIds = filterJoinedHitIds(affectedHitIds, joinStep, processedRun.getUuid());
            logger.trace("Hits from run '{}' ready for join : {}", processedRun.getUuid(), passedJoinCheckHitIds);
        }
        return passedJoinCheckHitIds;
    }

    /**
     * Returns affectedHitIds minus the hits the repository reports as not ready on the required
     * steps. Example: affected {5, 6, 7} with not ready {6} gives {5, 7}. runUuid is used only in
     * log output.
     */
    private Set<Long> filterJoinedHitIds(Set<Long> affectedHitIds, CampaignMap joinStep, String runUuid) {
        StopWatch sw = StopWatch.createStarted();
        Set<CampaignMap> checkedSteps = workflowGraphService.findStepsRequiredForJoin(joinStep);
        logger.trace("Find required steps took : {}", sw);

        Set<Long> checkedStepIds = checkedSteps.stream()
                .map(CampaignMap::getId)
                .collect(Collectors.toSet());
        logger.trace("Step ids to check : {}", checkedStepIds);

        sw = StopWatch.createStarted();
        Set<Long> notJoinedHitIds = hitRepository.filterNotReadyForJoinHitIds(checkedStepIds, affectedHitIds);
        logger.trace("Filter not ready for join hits took : {}", sw);

        logger.trace("Not ready hit ids : {}", notJoinedHitIds);
        // immutableCopy detaches the result from both input sets, because Sets.difference by
        // itself returns a live view.
        Set<Long> diff = Sets.difference(affectedHitIds, notJoinedHitIds).immutableCopy();
        logger.trace("Hits from run '{}' not ready for join : {}", runUuid, notJoinedHitIds);
        return diff;
    }

}
