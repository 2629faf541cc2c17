/*
 * Declares the main query and update surface for hits. It covers selecting hit ids a run may
 * execute, checking and resuming hits held for a join, and maintaining hit sorting per sandbox
 * flag or run. It also counts and lists hits by run and status, finds over-processed and
 * ready-to-proceed hits, indexes hits by uuid, run or question, and changes hit status in bulk.
 * Many calls come in paired forms, such as per sandbox flag or per run, or a single result and a
 * limited list.
 */
package com.zallero.dorsadex.repository.task;

import com.zallero.dorsadex.repository.task.dto.HitCampaignInfoDto;
import com.zallero.dorsadex.repository.task.dto.StreamableAwsHitDto;
import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.dto.HitResultsDTO;
import com.zallero.requester.dto.HitSortingDTO;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.RunStatusEnum;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.tuple.Pair;

public interface ITaskRepository extends IGenericRepository<AwsHit, Long> {

    Set<Long> loadExecutableRunHitIds(Long runId, int retryThreshold);

    /**
     * filterNotReadyForJoinHitIds takes the ids of checked steps and of affected hits and returns
     * hit ids as a Set; resumeJoinedHits takes such a Set, and findPossiblyJoinedHitIds needs no
     * input.
     */
    Set<Long> filterNotReadyForJoinHitIds(Set<Long> checkedStepIds, Set<Long> affectedHitIds);

    void resumeJoinedHits(Set<Long> joinedHitIds);

    List<Long> findPossiblyJoinedHitIds();

    /**
     * Sorting has a sandbox-wide and a per-run cleanup form, each returning an int; isSortNeeded
     * and getHitsForSorting use the same sandbox split, and updateHitSorting takes a list of
     * HitSortingDTO entries.
     */
    List<AwsHit> getHitsForSorting(boolean sandbox);

    boolean isSortNeeded(boolean sandbox);

    int cleanHitSorting(boolean sandbox);

    int cleanHitSorting(Long runId);

    void updateHitSorting(List<HitSortingDTO> hitSortingDTOs);

    Collection<HitCampaignInfoDto> getHitCampaignInfos(Collection<Long> hitIds);

    /**
     * The status-filtered lookup of hits not linked to a task has a single-hit form and a limited
     * list form for the same run id and statuses.
     */
    AwsHit getNotLinkedByStatuses(Long runId, AwsHitProcessingStatusEnum... statuses);

    List<AwsHit> getNotLinkedByStatuses(Long runId, int limit, AwsHitProcessingStatusEnum... statuses);

    int getCountByStatuses(Run run, AwsHitProcessingStatusEnum... statuses);

    int getHitCountByRunId(Long runId);

    int getHitAttemptsCount(Long hitId);

    void increaseTaskProcessesAttemptCount(Long hitId);

    int restartReadyMachineHits(Set<Long> hitIds, Integer runBlockSize, AwsHitProcessingStatusEnum newStatus);

    List<Long> selectRunIdsWithAvailableHits(String nativeTypeId, Set<RunStatusEnum> runStatuses);

    AwsHit getFirstSubmittedNotLinkedForWorker(List<Long> runIds, String nativeTypeId, String workerId, boolean rework);

    AwsHit getFirstSubmittedNotLinkedSorted(String nativeTypeId, Set<RunStatusEnum> runStatuses);

    /**
     * Over-processing is checked either across a list of runs or for one run id, in both cases
     * against a maximum processing count, and returns hit ids.
     */
    List<Long> getOverProcessed(List<Run> runs, int maximumProcessingCount);

    List<Long> getOverProcessedHits(Long runId, int maximumProcessingCount);

    boolean hasRunNotCompletedHit(Long runId);

    boolean areAllHitsCompleted(Long runId, boolean advancedToNextStepCheck);

    Map<String, String> fetchExternalUrls(List<String> hitUUIDs);

    Map<Long, HitResultsDTO> findWithAssignmentsOnlyByRunId(Long runId);

    int getActiveHitCount(Run run, boolean moderationFlag);

    int getActiveHitCountForStreaming(String runUuid);

    List<Long> getActiveHitIdsByRunId(Long runId, int first, int max);

    List<AwsHit> getActiveHitsByWorkforceId(Long workforceId, boolean sandbox);

    AwsHit getByIndexForRunId(Integer index, Long runId);

    AwsHit getByRunIdAndIndex(Long runId, Integer index, Boolean onlyWithAnswers);

    List<AwsHit> getDoneHitsByRunIds(Collection<Long> runIds, int first, int maxResults);

    List<AwsHit> getFinishedHitsWithRetractingAssignments(int offset, int limit);

    List<Long> getHitIdsWithNotCheckedAnswers(Long useCaseId, int first, int max);

    Pair<Long, RunStatusEnum> getHitRunInfo(Long hitId);

    /**
     * Counts per hit status come either from a criteria builder or from a list of run uuids.
     */
    Map<AwsHitProcessingStatusEnum, Long> getHitStatusForRuns(SimpleCriteriaBuilder criteria);

    Map<AwsHitProcessingStatusEnum, Long> getHitStatusForRuns(String... runUUIDs);

    List<String> getHitTypesByRuns(String licenseUUID, boolean sandbox, RunStatusEnum... statuses);

    Map<Long, List<String>> getProcessableHitsWithWorkers(int maximumProcessingCount);

    /**
     * Returns StreamableAwsHitDto copies keyed by Long, each carrying its data item ids; the
     * moderation flag matches the one their isReadyToAdvance check takes.
     */
    Map<Long, StreamableAwsHitDto> getReadyToProceedHits(Long runId, boolean moderationFlag);

    Pair<Long, Long> getRunIdAndCampaignIdByHitId(Long hitId);

    Map<String, List<Long>> indexHitsByRootRunUuid(Collection<Long> hitIds);

    Map<Long, String> indexQuestionHitIds(Set<Long> questionIds);

    Map<Long, String> loadHitUuids(Collection<Long> hitIds);

    /**
     * Both take hit id collections; markAdvancedToNextStepHits also takes an int count of
     * next-step advances, and only the first returns an int.
     */
    int markNotAdvancedHitsAsProcessed(Collection<Long> hitIds);

    void markAdvancedToNextStepHits(Collection<Long> hitIds, int advancedNextStepCount);

    int updateNotSubmittedRunHitsStatus(Long runId, AwsHitProcessingStatusEnum status);

    void resetHitPropagationForRun(String runUuid);

    /**
     * setData returns nothing, so any result reaches the caller through the passed map or hit;
     * isNext and onlyWithAnswers are boxed Booleans and could be null.
     */
    void setData(Map<String, String> result, Boolean isNext, AwsHit hit, Boolean onlyWithAnswers);

    void updateMinimumExecutionDate(Long hitId, Date releaseDate);

    void updateProcessableHitsStatus(AwsHitProcessingStatusEnum fromStatus, AwsHitProcessingStatusEnum toStatus, boolean sandbox);

    AwsHit getActiveNotLinkedHitByRunId(Long runId);

    Map<Long, String> findRunIdsWithNotSubmittedHit();

    void updateMachineHitsStatusToSubmitted(Long runId);

}
