/*
 * Declares the contract for AwsHit records keyed by Long and the runs that contain them. It covers
 * creating runs and their hits, moving hits through AwsHitProcessingStatusEnum states, counting
 * and paging hits per run, saving assignments and linking hits with EndpointTask records. Lookups
 * go by id, UUID, run, index or workforce. Most status filters are varargs, so a call with none
 * passes an empty array.
 */
package com.zallero.requester.service.task;

import com.zallero.account.model.User;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.model.HitSubmissionDataItemHistory;
import com.zallero.objective.impl.TargetStepStreamResults;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.dto.HitResultsDTO;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitQuestion;
import com.zallero.requester.model.BonusStrategy;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.QuestionMixStrategy;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.CompositeCampaignVersion;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.enums.RunTypeEnum;
import com.zallero.requester.service.IBaseService;
import com.zallero.dorsadex.repository.task.dto.StreamableAwsHitDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Protypes the functionality for business logic within hit operations.
 */
public interface IHitService extends IBaseService<AwsHit, Long> {

    void markRunToExtend(Long runId);
    
    /**
     * Create a run based on given run-descriptor. Note that this method has side
     * effects on campaign and run-description. The generated run(s) must be
     * marked in the same transactional context in order to prevent
     * optimistic-locking exceptions.
     *
     * @param originalCampaign
     * @param campaign
     * @param runDesc
     * @param questionMix
     * @param bonusStrategy
     * @return
     */
    Run createRun(Run originalCampaign, CampaignMap campaign,
            RunDescription runDesc, QuestionMixStrategy questionMix, BonusStrategy bonusStrategy,final Date effectiveStartDate);
    
    /**
     * Creates run defensively by ensuring existence of campaign schema. It
     * allows preparation executions by initializing the schema.
     * 
     * @param originalCampaign
     * @param campaign
     * @param runDesc
     * @param questionMix
     * @param bonusStrategy
     * @param initialRun 
     * @param runUuid 
     * @return
     */
    Run createRun(Campaign originalCampaign, CampaignMap campaign,
            RunDescription runDesc, QuestionMixStrategy questionMix, BonusStrategy bonusStrategy,
            boolean initialRun, String runUuid, User user,final Date effectiveStartDate);
    
    /**
     * 
     * @param originalCampaign
     * @param campaign
     * @param runDesc
     * @param questionMix
     * @param bonusStrategy
     * @param runTypeEnum
     * @param initialRun
     * @param runUuid
     * @param user
     * @param effectiveStartDate
     * @return 
     */
    public Run createTypedRun(Campaign originalCampaign, CampaignMap campaign,
            RunDescription runDesc, QuestionMixStrategy questionMix,
            BonusStrategy bonusStrategy, final RunTypeEnum runTypeEnum, boolean initialRun, String runUuid, User user, final Date effectiveStartDate);
    

      /**
     * 
     * @param originalCampaign
     * @param campaign
     * @param runDesc
     * @param questionMix
     * @param bonusStrategy
     * @param runTypeEnum
     * @param initialRun
     * @param runUuid
     * @param user
     * @param effectiveStartDate
     * @return 
     */
    public Run createTypedRunWithoutSave(Campaign originalCampaign, CampaignMap campaign,
            RunDescription runDesc, QuestionMixStrategy questionMix,
            BonusStrategy bonusStrategy, final RunTypeEnum runTypeEnum, boolean initialRun, String runUuid, User user, final Date effectiveStartDate);
    
    /**
     * Takes a creator string and a reason for one hit; updateViewHistoryForHitId below takes only
     * the hit's Long id.
     */
    void createHitViewHistoryRecord(AwsHit hit,String createdBy,String reason);
    /**
     * Indicate that the completed HIT must be done via returning.
     *
     * @param hitId
     */
    void returnHit(String hitId);

    void updateViewHistoryForHitId(Long id);

    void completeRun(Run run);

    /**
     * The outer map is keyed by String and holds a String-to-String map per key, for one run id.
     */
    Map<String, Map<String, String>> getMajorityAnswerMap(Long runId);

    /**
     * The input is a list of item chunks, one inner list per chunk, and the output is a flat list
     * of AwsHit for the run.
     */
    List<AwsHit> createHitsForRun(List<List<HitSubmissionDataItem>> itemsChunks, Run run);

    /**
     * getRunHits caps results with a single limit, while getByStatus also takes a prefetch int
     * before the limit.
     */
    List<AwsHit> getRunHits(Run run, int limit, AwsHitProcessingStatusEnum... statuses);

    List<AwsHit> getByStatus(Run run, int prefetch, int limit, AwsHitProcessingStatusEnum... statuses);

    /**
     * Two overloads count by status: one for a single run id, the other for all runs except the
     * listed ones.
     */
    int getCountByStatus(Long runId, AwsHitProcessingStatusEnum... statuses);

    int getCountByStatus(List<Long> excludedRunIds, AwsHitProcessingStatusEnum... awsHitProcessingStatusEnum);

    /**
     * The check and the increment are one call that returns a boolean, so callers act on that flag
     * instead of reading the attempt count themselves.
     */
    boolean checkAndIncreaseProcessesAttemptCount(Long id);

    /**
     * veryFirstTime here and status below are boxed Boolean, so callers may pass null as well as
     * true or false.
     */
    AwsHit getHitByRunIdAndIdx(Long runId, Integer idx, Boolean veryFirstTime);

    Map<String, String> getPrevNextHits(AwsHit hit, Boolean status);

    int getActiveHitCount(Run theRun, boolean includeSubmissions);

    boolean areAllHitsCompleted(Long id, boolean forLabelling);

    /**
     * Keys StreamableAwsHitDto values by Long for one run id, with a boolean
     * proceedWithResponseCheck flag.
     */
    Map<Long, StreamableAwsHitDto> getReadyToProceedHits(Long runId, boolean proceedWithResponseCheck);

    /**
     * Takes the index first and then the run id, both primitive, which is the reverse of
     * getHitByRunIdAndIdx, so swapped arguments still compile.
     */
    AwsHit getByIndexForRunId(int idx, long id);

    List<AwsHit> getByRunId(Long id);

    /**
     * Status filters here and in the UUID lookups below are String names rather than
     * AwsHitProcessingStatusEnum values.
     */
    List<AwsHit> getByRunId(Long id, String... statusNames);

    List<AwsHit> getByRunUUID(String runUUID, String... statusName);

    /**
     * Overloads split by element type: assignments are saved singly or as a Collection, hits
     * singly or as a List, and a List of AwsHitAssignment resolves to this Collection form.
     */
    void saveOrUpdate(Collection<AwsHitAssignment> assignmentsToProcess);

    public void saveOrUpdate(AwsHitAssignment assignment);

    void updateStatus(Long id, AwsHitAssignmentProcessingStatus newStatus);

    @Override
    void saveOrUpdate(AwsHit hit);

    void saveOrUpdate(List<AwsHit> completedHits);

    public AwsHit getByUUID(String uuid);

    AwsHit getByUUID(String uuid, String... statusNames);

    /**
     * Maps each AwsHitProcessingStatusEnum to a Long, for runs given as UUID varargs or selected
     * by a SimpleCriteriaBuilder.
     */
    Map<AwsHitProcessingStatusEnum, Long> getHitStatusForRuns(String... runUUID);

    Map<AwsHitProcessingStatusEnum, Long> getHitStatusForRuns(SimpleCriteriaBuilder criteria);

    AwsHit getByHitIdWithDependencies(String hitId);

    public Long getAwsHitQuestionCount(Long hitId);

    public List<AwsHitQuestion> getAwsHitQuestion(Set<String> hitId, Set<Long> questionId);

    /**
     * The first id is the run and the second the data item of the question.
     */
    public List<AwsHitQuestion> getAwsHitQuestionsForRunAndQuestionId(Long runId, Long itemId);

    boolean isMachineRunCompleted(Long id);

    List<String> getHitTypesByRuns(String runUuid, boolean includeSubmissions, RunStatusEnum... statuses);

    /**
     * These bulk status updates take no id, only a boolean flag.
     */
    void updateHitsToReviewableStatus(boolean includeSubmissions);

    void updateHitsToCompletingStatus(boolean isLabelling);

    HitSubmissionDataItem getHitSubmissionDataItem(Long dataItemId);

    List<AwsHit> getActiveHitsByWorkforceId(Long id, boolean isVirtualWorkforce);

    List<AwsHit> getByIdsInCycle(List<Long> hitIds);

    /**
     * Returns only ids rather than AwsHit objects, for one run, with prefetch and limit.
     */
    List<Long> getActiveHitIdsByRunId(Long runId, int prefetch, int limit);

    int doneNotSubmittedByRunId(Long runId);

    /**
     * getOverProcessed spans a list of Run objects and getOverProcessedHits a single run id; both
     * take a firstResult int.
     */
    List<Long> getOverProcessed(List<Run> runs, int firstResult);

    List<Long> getOverProcessedHits(Long runId, int firstResult);

    /**
     * The status filter is a plain array here, not varargs, so callers must build it themselves.
     */
    public AwsHit updateHitStatusByEndpointTaskId(Long endpointTaskId, AwsHitProcessingStatusEnum newStatus, AwsHitProcessingStatusEnum[] awsHitProcessingStatusEnums);

    /**
     * Both lookups by EndpointTask update the hit link as part of the read, and only this one
     * filters by a set of RunStatusEnum.
     */
    AwsHit getActiveHitByEndpointTaskAndUpdateLink(EndpointTask task, Set<RunStatusEnum> runStatusEnums);

    List<AwsHit> reload(List<AwsHit> awsHits);

    AwsHit getHitByEndpointTaskAndUpdateLink(EndpointTask task);

    public void pauseHit(AwsHit hit);

    List<AwsHit> getFinishedHitsWithRetractingAssignments(int offset, int batchSize);

    public void updateNativeType(EndpointTask endpointTask, String nativeId);

    List<Long> getHitIdsWithNotCheckedAnswers(Long runId, int offset, int limit);

    int restartMachineHits(TargetStepStreamResults stepStreamResults, Integer offset, AwsHitProcessingStatusEnum status);

    void resetHitPropagationForRun(String runUUID);

    int pauseNotSubmittedByRunId(Long runId);

    void disableHitForWorker(Long hitId, String workerNativeId);

    void disableUnsubmittedHitsForRun(Long runId);
    
    /**
     * Resolves a hit from a task, a worker id and the native ids of the hit and assignment, with
     * allowMasterAccess as a boolean switch.
     */
    AwsHit findHitForWorker(EndpointTask task, String workerId, String awsHitNativeId, String awsHitAssignmentNativeId, boolean allowMasterAccess);

    void saveHitSubmissionDataItemHistory(HitSubmissionDataItemHistory hitDataItem);
    
    List<HitSubmissionDataItemHistory> getHitSubmissionDataItemHistory(Long runId);

    public Map<Long, HitResultsDTO> findWithAssignmentsOnlyByRunId(Long runId);

    void updateMachineHitsStatusToSubmitted(Long runId);

    List<AwsHit> getReviewingHits(long masterId, int limit);

    boolean hasRunAllHitsCompleted(Long runId);

    void markAdvancedToNextStepHits(Collection<Long> ready, int stepIndex);

    Map<Long, String> indexQuestionHitIds(Set<Long> hitQuestionIds);
    
    Map<Long,List<String>> getProcessableHitsWithWorkers();

    int getActiveHitCountForStreaming(String uuid);

    int markNotAdvancedHitsAsProcessed(Collection<Long> processedAdvancedHits);

    /**
     * Groups the given hit ids into collections keyed by CompositeCampaignVersion;
     * indexHitsRootRunUuid groups them into lists keyed by a String.
     */
    Map<CompositeCampaignVersion, Collection<Long>> indexHitsByFlow(Collection<Long> hitIds);

    Map<String, List<Long>> indexHitsRootRunUuid(Collection<Long> hitIds);

    /**
     * Returns a run id and its RunStatusEnum for one hit as a commons-lang3 Pair.
     */
    Pair<Long, RunStatusEnum> getHitRunInfo(Long hitId);

    List<AwsHit> getDoneHitsByRunIds(Set<Long> runIds, int firstResult, int maxResults);

    public boolean endTask(String taskId);

    void updateMinimumExecutionDate(Long itemId, Date date);

    void resetHitMinimumExecutionDateWithDataUpdate(Long hitId, Map<String, String> values);

    /**
     * Loads run id and campaign id by hit id
     *
     * @param hitId
     * @return pair runId,campaignId
     */
    public Pair<Long, Long> getRunIdAndCampaignIdByHitId(long hitId);

    Map<Long, List<Long>> getCrowdToHitMapForDistributeQualification(Long originalCampaignId, List<Long> crowdEnum, int count);

    /**
     * Load UUID for the given list of HIT Ids
     * @param hitIds
     * @return
     */
    Map<Long, String> loadHitUuids(Collection<Long> hitIds);
    
    /**
     * Returns a String-to-String map for the given list of hit UUIDs.
     */
    public Map<String, String> fetchExternalFormUrls(final List<String> hitUUIDs);
}
