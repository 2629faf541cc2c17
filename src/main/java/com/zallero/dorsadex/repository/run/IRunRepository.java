/*
 * Contract for the run store: it finds runs and their ids, uuids and authors by campaign,
 * question, status, dates or process; it keeps per-run counters and flags current; and it
 * bulk-changes runs and their hits. Runs are grouped into business processes by a root run uuid,
 * and many methods take or return those root uuids. Varargs and collection parameters carry sets
 * of ids, uuids or statuses. An empty set yields an empty result in some methods and no filter at
 * all in others, as findRunIdsByCampaign and getByCampaignId show.
 */
package com.zallero.dorsadex.repository.run;

import com.google.common.collect.BiMap;
import com.zallero.dorsadex.repository.run.dto.RunExpirationInfoDTO;
import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.BusinessProcessStatusEnum;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.RunStatusEnum;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.tuple.Pair;

public interface IRunRepository extends IGenericRepository<Run, Long> {

    List<Run> findBusinessProcessRootRunsCreatedBetweenDate(Date dateFrom, Date dateTo);

    /**
     * A null endDate drops the end-date bound, while passing no statuses gives an empty list.
     */
    List<Run> findRootRunsByEndDateAndStatuses(Date endDate, RunStatusEnum... statuses);

    boolean isMachineRunCompleted(Long runId);

    void disableUnsubmittedHitsForRun(Long runId);

    void extend(Long runId);

    void updateRunCompletedHitCount(Long runId);

    void updateRunProcessingIssueStatusByHit(Long hitId, boolean hasProcessingIssues);

    void updateRunTotalAssignmentCount(Long runId);

    void updateRunWorkerCount(Long runId);

    /**
     * Returns the distinct uuids of the affected processes together with the number of affected
     * step runs. getAffectedByOverwriteTaskUuids returns the same shape for standalone tasks.
     */
    Pair<List<String>, Integer> getAffectedByOverwriteProcessUuids(Collection<Campaign> stepCampaigns, Campaign processCampaign);

    Pair<List<String>, Integer> getAffectedByOverwriteTaskUuids(Collection<Campaign> stepCampaigns, Campaign processCampaign);

    void updateAffectedBusinessProcessCampaignsByStepOverwrite(Long stepCampaignId);

    Integer getHitRunAttemptsThreshold(Long hitId);

    List<Long> findRunIdsByCampaign(Long campaignId, Collection<RunStatusEnum> statuses);

    List<Run> findActiveRunsByRootRunUUID(String rootRunUuid);

    List<Run> getChildren(Collection<String> rootRunUuids);

    /**
     * Every argument is an optional filter. status and campaignType are enum names, matched after
     * trimming and upper-casing.
     */
    List<Run> getRunsByUUIDs(List<String> runUUIDs, List<String> campaignUUIDs, Calendar startTimeLeft, Calendar startTimeRight, Calendar endTimeLeft, Calendar endTimeRight, String status, String campaignType, Boolean isRootRunsOnly);

    Map<Long, String> findMachineRunsByStatuses(RunStatusEnum... statuses);

    Run findLastRunByActiveCampaign(Long campaignId);

    Run findLastRunByActiveCampaign(String campaignUUID);

    /**
     * Maps each root uuid to at most one final-results step uuid, and the BiMap also keeps step
     * uuids unique.
     */
    BiMap<String, String> getExistingFinalStepUuidsByRootRunUuids(Set<String> rootRunUUIDs);

    List<Run> getByCampaignId(Long campaignId, Date startDate, Date endDate, Set<RunStatusEnum> statuses);

    List<Run> getRunsWithStatuses(ExecutingTypeEnum executingType, Boolean isSandbox, RunStatusEnum... statuses);

    Long getRunsCountWithStatuses(ExecutingTypeEnum executingType, Boolean isSandbox, Date startDate, RunStatusEnum... statuses);

    Map<Long, Date> getExpirationDates(Long... runIds);

    /**
     * Builds on getExpirationDates and adds each run's count of expired hits.
     */
    Map<Long, RunExpirationInfoDTO> getExpirationInfo(Long... runIds);

    boolean compositeRunHasActiveRuns(String rootRunUuid);

    List<String> findActiveProcessesRootRuns(Long campaignId);

    List<String> findModerationCampaignRunUuids();

    List<Long> findNewExecutableMachineRuns(int maximumProcessingCount);

    List<Run> findNotDeletedRunsByRootUuids(String... rootRunUuids);

    List<Run> findRunsByRootUuids(String... rootRunUuids);

    List<Run> findRunsOfActiveBPsByStepUuids(Set<String> stepUuids);

    List<Run> getActiveRunsWithPriceRule();

    Map<String, String> getAuthors(String... runUUIDs);

    List<Run> getByWorkSettingId(Long workSettingId);

    long getCountByCampaignId(Long campaignId);

    Run getFinalStep(String rootRunUUID);

    List<Long> getIdsByQuestionId(Long questionId, String... statuses);

    String getLatestQualificationTaskUUID(String campaignUUID);

    /**
     * periodType is a Calendar field constant, such as Calendar.DAY_OF_MONTH, in whose units
     * period is counted back from now.
     */
    List<Run> getNotEndedRunsForPeriod(int period, int periodType);

    List<Long> getReadyToProceedMachineRunIds();

    String getRootRunUuid(String runUuid);

    List<String> getRunEndpointDriverIds(String runUuid);

    Map<Long, String> getRunIdsForProgressUpdate();

    RunStatusEnum getRunStatus(Long runId);

    Run getSingleRun(RunStatusEnum status);

    List<String> getStuckHumanRunUuids();

    boolean isHasProcessingIssuesInChild(String rootRunUuid);

    boolean isRunWithExpiredRecords(Long runId);

    Map<Long, RunProcessUuidPair> loadRunProcessUuidsByIds(Collection<Long> runIds);

    /**
     * Returns the number of hits whose attempt count was reset.
     */
    int resetFailedHits(String runUUID, int maxAttempts);

    /**
     * Returns true only when the stored status actually changed.
     */
    boolean updateRunStatus(Long runId, RunStatusEnum status);

    void resetPausedFlagsForCompletedSteps(String rootRunUuid);

    void updateBusinessProcessStatus(String rootRunUuid, BusinessProcessStatusEnum status);

    void updateRunPurgedWithRootUUID(String rootRunUuid);

    void updateStatusIfNotDone(Long runId, AwsHitProcessingStatusEnum status);

}
