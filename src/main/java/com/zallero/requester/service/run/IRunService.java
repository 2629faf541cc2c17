/*
 * Main contract for Run entities keyed by Long, covering lookups by id, UUID, root-run UUID,
 * campaign, question and workforce, plus statistics, cost, status and priority updates. Runs are
 * grouped under a root run UUID that identifies a tree of steps, and many methods take root or run
 * UUIDs as varargs so one call can cover several trees. Several reads come in plain and
 * WithDependencies, WithSnapshots or WithCampaign variants, so the name a caller picks decides
 * which associated data it expects. Status changes are reached by run id or UUID, and some return
 * the updated Run or a boolean rather than nothing.
 */
package com.zallero.requester.service.run;

import com.zallero.account.model.enums.FilterTypeEnum;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.dto.RunCostStatisticsDTO;
import com.zallero.requester.dto.RunStatisticDTO;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.FileEntity;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunInfo;
import com.zallero.requester.model.Snapshot;
import com.zallero.requester.model.StepDescription;
import com.zallero.requester.model.TaskDisplayPriority;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.BusinessProcessStatusEnum;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.FileDataType;
import com.zallero.requester.model.enums.Origination;
import com.zallero.requester.model.enums.RunRecordProcessingStatus;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.service.IBaseService;
import com.zallero.requester.service.run.impl.RunTransformer;
import com.zallero.dorsadex.model.task.CrowdPrice;
import com.zallero.dorsadex.repository.run.RunProcessUuidPair;
import com.google.common.collect.BiMap;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.transaction.annotation.Transactional;

public interface IRunService extends IBaseService<Run, Long> {

	/**
	 * Takes the priority as a raw int, not a TaskDisplayPriority entity.
	 */
	Run nextCreatedRun(int priority);

	Run getByUUID(String runUUID);

	/**
	 * Combined filter query: UUID and root UUID lists, two Calendar ranges, status as a String
	 * rather than RunStatusEnum, a user id, and isComposite as a boxed Boolean that callers may
	 * pass as null.
	 */
	List<Run> getByUUIDs(List<String> uuids, List<String> rootRunUuids, Calendar start, Calendar end, Calendar from,
                         Calendar to, String status, String userId,  Boolean isComposite);

	Run findAllRunDetailsByUUID(String uuid);

	void initRunCampaigns(Campaign campaign);

	/**
	 * Returns one RunStatisticDTO for any number of UUIDs given as varargs, whereas
	 * getSingleRunStatistic takes exactly one UUID.
	 */
	RunStatisticDTO getRunStatistic(String... runUUIDs);

	RunStatisticDTO getSingleRunStatistic(String runUUID);

	/**
	 * The withChildren flag decides whether the statistic is meant to include child runs of the
	 * given run.
	 */
	RunStatisticDTO getRunStatisticsByUUID(String runUUID, boolean withChildren);

	/**
	 * Two flags shape the count: whether step records are included and whether returned records
	 * are excluded; the result is a boxed Long.
	 */
	Long getRunRecordCount(String runUUID, boolean withStepRecords, boolean excludeReturned);

	RunCostStatisticsDTO getRunAdvancedStatistic(String runUUID);

	RunStatisticDTO getRunStatistic(SimpleCriteriaBuilder criteria);

	/**
	 * Result is keyed by run id, one entry per requested id; excludeTaxes switches whether taxes
	 * enter the cost figures.
	 */
	Map<Long, RunCostStatisticsDTO> getRunsAdvancedCostStatistics(boolean excludeTaxes, Long... runIds);

	Long countReturnedHitsForRun(String... runUUIDs);

    Long countReturnedHitsForRun(SimpleCriteriaBuilder criteria);

    /**
     * Takes Long run ids but returns counts keyed by String.
     */
    Map<String, Long> countMultipleReturnedHitsForRun(Long... runIds);

    int onReprocessRun(String runUUID);

    /**
     * The window is given as two int minute values, not as dates.
     */
    List<Run> findNotEndedRunsForPeriod(int startMinute, int finishMinute);

    List<Run> findCampaignRuns(Long campaignId, Date from, Date to, Set<RunStatusEnum> runStatuses);

    List<Snapshot> findCampaignHumanRunSnapshots(Long runId);

	Run findSingleRun(RunStatusEnum runStatus);

	/**
	 * Returns nothing, so any findings must be written to the given runs or to stored state.
	 */
	void verifyProcessingIssues(List<Run> runs);

    void fillExpirationInfo(List<Run> runs);

	/**
	 * Plain variant; the next three methods take the same root UUID and differ in which related
	 * data their names say they load.
	 */
	List<Run> findRunsByRootUuid(String rootRunUuid);

	/**
	 * @param rootRunUuid
	 * @return regular childnode which don't composite
	 */
	List<Run> findRunsByRootUuidWithSnapshots(String rootRunUuid);

	List<Run> findRunsByRootUuidWithSnapshotsAndCampaign(String rootRunUuid);

	List<Run> findRunsByRootUuidWithDependencies(String rootRunUuid);

	/**
	 * Returns nothing; descendants found for the given runs have to be attached to those runs.
	 */
	void fillDescedantRuns(List<Run> runs);

    /**
     * @param forRun
     * @return UUIDs of all descendants (including sub-decendants from run start from)
     */
    Set<String> getDescendantRunUuids(Run forRun);

	List<Run> findChildRuns(String rootRunUuid);

	long getRunsCountByCampaign(Campaign campaign);

	void updateRunPriority(Run run, TaskDisplayPriority priority);

    List<Run> getByWorkSettingId(Long campaignId);

	/**
	 * The root run UUIDs are varargs, so callers may pass none, one or several alongside the
	 * question id.
	 */
	List<Long> getQuestionRelatedRunIds(Long questionId, String... rootRunUuid);

	/**
	 * Returns pairs of root run UUID and final step UUID for the given runs.
	 */
	@Transactional(readOnly = true)
	BiMap<String, String> getRootToFinalPairs(Set<String> runUUIDs);

	/**
	 * Sets the given status for all hits of the run that are not done.
	 */
	void setRunHitsNotDoneToStatus(Long runId, AwsHitProcessingStatusEnum invalid);

	/**
	 * Argument order matters: the first run is the candidate descendant and the second is the
	 * candidate ancestor.
	 */
	boolean isDescendant(Run forRun, Run possibleAncestor);

	List<Run> getAncestorRuns(Run parent);

	/**
	 * Deprecated and keyed by root run UUID; the overload below is keyed by root run id instead.
	 */
	@Deprecated
	Map<String, RunStatisticDTO> getRunsCostStatistic(String... rootRunUUIDs);

	Map<Long, RunStatisticDTO> getRunsCostStatistic(Long... rootRunIds);

	/**
	 * TransformOrder decides how child runs are ordered, and withAwsHits decides whether HIT data
	 * is loaded with them.
	 */
	List<Run> getItemsSortedChildWithDependencies(SimpleCriteriaBuilder builder, RunTransformer.TransformOrder type,
			boolean withAwsHits);

	List<Run> getItemsWithCampaigns(SimpleCriteriaBuilder builder);

    /**
     * Besides the criteria, takes the user's timezone and locale, a filter type, an ordering and a
     * scroller-mode flag that shape the returned list.
     */
    List<Run> getRunsWithSortedChildAndCampaigns(SimpleCriteriaBuilder builder, String userTimezone, String locale, FilterTypeEnum filterType, RunTransformer.TransformOrder transformOrder, boolean isScrollerMode);

    Run getRunWithSortedChild(Long rootRUnId, RunTransformer.TransformOrder type, boolean withAwsHits);

	List<Long> getRunIdsByRootRunUUID(String runUUID);

    /**
     * Varargs field names let a caller name which associated fields to load with the run.
     */
    Run getByUUID(String uuid, String... withFields);

	Run getByUUIDWithDependencies(String uuid);

	Run getByUUIDForExport(String uuid);

	/**
	 * The logged user name, user id and filter type restrict which composite run the caller may
	 * see.
	 */
	Run getCompositeRunWithDependencies(String uuid, String loggedUserName, String userId, FilterTypeEnum filterType);

	Set<String> getRunsWithSnapshots(Set<String> rootUuids);

	Run findFirstRunByCampaignAndOrigination(Long campaignId, Origination origin);

	long getPreviouslyReturnedHitCount(String runUuid, Long questionId);

	Collection<Run> findRunsByQuestion(Question question);

	/**
	 * Statuses are varargs and enabled is a boxed Boolean; the next two methods take the same
	 * filters, one loading dependencies and one returning a count with an extra update date.
	 */
	List<Run> findTasksInfo(ExecutingTypeEnum executingType, Boolean enabled, RunStatusEnum... runStatuses);

	List<Run> findTasksInfoWithDependencies(ExecutingTypeEnum executingType, Boolean enabled,
			RunStatusEnum... runStatuses);

	Long getRunsCountWithStatuses(ExecutingTypeEnum executingType, Boolean enabled, Date updateDate,
			RunStatusEnum... runStatuses);

    Run getFinalStep(String rootRunRootUUID);

	Set<String> reachedFinalSteps(Set<String> rootUuids);

	Map<String, String> getAuthors(String... rootRunUuid);

	List<Run> getNonDeletedByRootUUID(String rootRunUUID);

	List<Run> getNonDeletedByRootUUIDAndType(String rootRunUUID, ExecutingTypeEnum executingTypeEnum);

	/**
	 * Overload taking statuses as Strings rather than RunStatusEnum values.
	 */
	List<Run> getNonDeletedByRootUUID(String rootRunUUID, String... statuses);

	Run getByIdWithCampaignMap(Long runId);

	List<Run> findNonDeletedByUUIDs(String... runUuids);

	List<Run> getInitializedRunsByRoot(String rootUuid, String... roots);

	List<Run> getActiveRunsWithPriceRule();

	/**
	 * Returns an int count for the retraction of the given worker ids from one run; the next
	 * method works on a whole tree by root UUID.
	 */
	int retractRunWorker(Long runId, Set<String> workerIds);

	int retractWorkersAnswers(String rootRunUUID, Set<String> workerIds);

	List<String> findModerationCampaignRunUuids();

	String getLastQualificationTaskUUID(String rootRunUUID);

	/** Return priority if found or saved to DB if not found */
	TaskDisplayPriority findRunPriorityByName(String name);

	TaskDisplayPriority getNormalPriority();

	List<String> getRunEndpointDriverIds(String uuid);

    Run updateDueDate(String runUUID, Date dueDate);

    /**
     * Loads a run by id with dependencies; Exclusive in the name marks it apart from
     * loadRunWithDependencie.
     */
    Run fetchByIdExclusiveWithDependencies(Long runId);

    /**
     * Removing of run in sub-run tree
     *
     * @param questionId
     */
    void deleteRunFromExecutionTree(Long questionId);

	void excludeRunFromExecutionTree(Run rootRun);

	/**
	 * Result maps each given root run UUID to its record total.
	 */
	Map<String, Long> getTotalRecordsCount(String... rootRunUuids);

    List<Run> findCompletedRunsForDataSourceSnapshots(Campaign campaign, int runPriority);

    List<Run> findRunsForDataSourceStatistics(Campaign campaign);

    Run findLastRootRunByCampaignId(Long campaignId);

    Run findRootRun(Run run);

	List<Run> findRunsForForceComplete(String... rootRunUuids);

	Run getByCampaignMap(String campUuid, CampaignMap map);

	RunInfo saveRunInfo(RunInfo runInfo);

	void addMainFile(Long runId, Run userRun, String jsonFile, String jsonFileUuid);

	void updateRunRecordProcessingStatus(Long runId, RunRecordProcessingStatus status);

	boolean updateRunStatus(Long runId, RunStatusEnum newStatus);

	List<Run> findActiveRunsByRootRunUUID(String rootRunUUID);

    String getRootRunUuid(String runUuid);

    /**
     * Maps each root run id to a RunProcessUuidPair.
     */
    Map<Long, RunProcessUuidPair> loadRunProcessUuidsByIds(Collection<Long> rootRunId);

	Map<Long, String> getRunIdsForProgressUpdate();

	/**
	 * This and the next two methods each recompute one stored counter for a single run id and
	 * return nothing.
	 */
	void updateRunCompletedHitCount(Long runId);

	void updateRunWorkerCount(Long runId);

	void updateRunTotalAssignmentCount(Long runId);

    List<String> getStuckHumanRunUuids();

	List<Long> getReadyToProceedMachineRunIds();

    boolean isHasProcessingIssuesInChild(String uuid);

    List<Long> findNewExecutableMachineRuns();

    boolean isMachine(String machineRunUUID);

    /**
     * updateBpStatus further down takes the same UUID and status arguments.
     */
    void updateBusinessProcessStatus(String runUUID, BusinessProcessStatusEnum status);

	Campaign getActiveCampaign(String runUUID);

	/**
	 * Overloaded by UUID and by id; the isInactiveBusinessProcessStep pair below is split the same
	 * way.
	 */
	void changeStatusForInactiveRun(String runUuid);

	void changeStatusForInactiveRun(Long runId);

	boolean isInactiveBusinessProcessStep(Long runId);

	boolean isInactiveBusinessProcessStep(String runUuid);

	Run findStepByCampaignMap(String rootRunUuid, Long workspaceStepId);

	Run getRunForBonus(String runUuid, Long runId, String userId);

	RunStatusEnum getRunStatus(Long runId);

	/**
	 * Returns the run after the paused flag is set, so callers can keep working with the returned
	 * Run.
	 */
	Run setPausedFlag(long runId, boolean isPaused);

	Run updateCurrentCrowdPrices(long runId, Set<CrowdPrice> crowdPrices);

	/**
	 * The parameter is a Run even though it is named runUuid, while getActiveStepsCount below
	 * takes a String UUID.
	 */
	Set<Run> getActiveSteps(Run runUuid);

	int getActiveStepsCount(String uuid);

	Long countRunsForScheduledUploadRequirement(Long campaignId);

	void updateStartedStepProperties(String rootUuid, Map<String, StepDescription> stepsData);

	/**
	 * Statuses given as varargs are excluded from the count, not required.
	 */
	long countByWorkforceId(Long workforceId, RunStatusEnum... excludeStatuses);

	Run getByUUIDAndUserWithDependencies(String uuid, String loggedUserName, String userId,
                                         FilterTypeEnum filterType);

	Run findLastRunByActiveCampaign(Long runId);

	Run findLastRunByActiveCampaign(String uuid);

	/**
	 * The caller passes the cutoff date already computed.
	 */
	List<Run> findOutdatedRootRuns(Date currentDatePlusMonth);

	List<Run> findChildrenByRootUUIDs(String... rootUuids);

	List<String> findActiveProcessesRootRuns(Long id);

	void setRunPurgedWithRootUUID(String rootRunUuid);

	List<Run> findRunsOfActiveBPsByStepUuids(Set<String> runUuids);

	List<Run> findActiveRunsByCampaign(Long id);

	/**
	 * Returns the campaign and the step run together as one Pair.
	 */
	Pair<Campaign, Run> getStepByRootRunUuidAndCampaignMapUuid(String rootRunUuid, String workspaceStepUuid);

	/**
	 * Gets RunFile run_file with particular data type from DB based on run UUID
	 *
	 * @param runUuid
	 * @param fileDataType
	 * @return RunFile
	 */
	FileEntity getRunFileByType(String runUuid, FileDataType fileDataType);

	Long getIdByUuid(String runUuid);

	boolean compositeRunHasActiveRuns(String compositeRootRunUuid);

	void updateBpStatus(String runUuid, BusinessProcessStatusEnum status);

	/**
	 * Fetches the map of date till when (inclusively) the Runs having given runIds will not have
	 * snapshots as they expire.
	 *
	 * @param runIds
	 * @return map of (runId, date)
	 */
	Map<Long, Date> getExpirationDates(Long... runIds);

	/**
	 * Gets the root run uuids among the given ones that have a final snapshot.
	 * @param rootRunUuids
	 */
	Set<String> rootRunsWithFinalSnapshot(Set<String> rootRunUuids);

	Run loadRunWithDependencie(long runId);

	/**
	 * Saves the run together with its campaign and returns the Run.
	 */
	Run saveWithCampaign(Run run);

	boolean isRunWithExpiredRecords(Long runId);

	/**
	 * @return Map of id,rootRunUuid
	 */
	Map<Long, String> findMachineRunsWithNotSubmittedHitOrReadyStatus();
}
