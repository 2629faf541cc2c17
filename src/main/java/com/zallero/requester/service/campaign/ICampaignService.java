/*
 * Declares the main Campaign service contract on top of IBaseService<Campaign, Long>. It groups
 * lookups by id, UUID, chain UUID, config UUID, name and criteria builder, and creation of
 * composite, human, moderation and cloned campaigns. It also covers counting and statistics calls
 * over runs, hits and CampaignStatisticsReport entities. CAMPAIGN_INIT_ASSOCIATIONS is a shared
 * constant of association paths. Several calls come as overloads or paired variants, such as
 * saveOrUpdate for a campaign, a report or a report list, and getByUUID beside
 * getByUUIDWithDependencies.
 */
package com.zallero.requester.service.campaign;

import com.zallero.campaign.stats.CampaignStatsCountQuestion;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.dto.CampaignStatisticsDTO;
import com.zallero.requester.dto.HitResultsDTO;
import com.zallero.requester.dto.SubmissionResultDTO;
import com.zallero.requester.dto.preview.HitPreviewDTO;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.CampaignStatisticsReport;
import com.zallero.requester.model.CampaignStructure;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.CampaignStatisticsReportType;
import com.zallero.requester.model.enums.RunTypeEnum;
import com.zallero.requester.service.IBaseService;
import com.zallero.dorsadex.repository.campaign.ProcessDesignerCampaignDto;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public interface ICampaignService extends IBaseService<Campaign, Long> {

    /**
     * Lists dot-separated property paths from a Campaign through compositeWorkSetting and
     * campaignMaps down to each mapped campaign's question, work setting and machine
     * configuration. Arrays.asList returns a fixed-size list, so add or remove on this shared
     * constant throws UnsupportedOperationException.
     */
    public static final List<String> CAMPAIGN_INIT_ASSOCIATIONS = Arrays.asList("compositeWorkSetting", "campaignMaps",
            "campaignMaps.campaign", "campaignMaps.campaign.question", "campaignMaps.campaign.question.workSetting",
            "campaignMaps.campaign.machineConfig", "campaignMaps.campaign.machineConfig.machineWorkSetting");

    /**
     * Creates composite campaign for specified Question object. That Questions has
     * multiple questions, which are used for creating linking between campaigns.
     *
     * @param question composite Question object
     */
    void createAndSaveCompositeCampaign(Question question);

    /**
     * Takes a Set of ids, so duplicates cannot be passed, and returns a map from id to String.
     */
    Map<Long, String> getCampaignsTitleMap(Set<Long> ids);

    List<Campaign> getMachine();

    List<Campaign> getComposite();

    List<Campaign> getByChainUuid(String chainUuid);

    List<Campaign> getNewWorkflowComposite();

    boolean isPartOfCompositeCampaign(Campaign campaign);

    /**
     * The two submission-result methods differ only in the extra Long actionCount argument; both
     * read a map of HitResultsDTO keyed by Long.
     */
    List<SubmissionResultDTO> getSubmissionsResults(Map<Long, HitResultsDTO> batchResults, Long actionCount);

    List<SubmissionResultDTO> getSubmissionsResultsByHitIds(Map<Long, HitResultsDTO> batchResults);

    Map<Long, String> getFilteredIdTitleMapWithCompletedRun(String startDate, String endDate);

    HitPreviewDTO getHitPreviewResults(Long hitId);

    /**
     * Overload that adds a forceUpdateStats flag; the one-argument form above carries no flag.
     */
    HitPreviewDTO getHitPreviewResults(Long hitId, boolean forceUpdateStats);

    HitPreviewDTO updateWorkerAccuraciesForHit(Long hitId, boolean updateWorkerStatsFromPlatform);

    /**
     * Get run child.
     */
    List<Run> getLinkedRuns(Run run);

    List<Run> getParentRuns(Run run);

    /**
     * Returns an untyped Object array, so the signature gives callers no element types or order.
     */
    Object[] calculateStatistic(Run run);

    void saveOrUpdate(List<CampaignStatisticsReport> reportList);

    /**
     * Redeclares the inherited single-entity saveOrUpdate, which sits beside overloads for a
     * report list and for a single CampaignStatisticsReport.
     */
    @Override
    void saveOrUpdate(Campaign campaign);

    Campaign saveClonedCampaign(Campaign campaign);

    Campaign createCopyCampaignForUseCase(String campaignUuid);

    Campaign merge(Campaign campaign);

    Map<Long, CampaignStatisticsDTO> getCountQuestionsForCampaignRuns(CampaignStatsCountQuestion container);

    /**
     * Returns a primitive int, while the work-setting and multi-campaign variants below return
     * CampaignStatisticsDTO maps keyed by Long. active is a boxed Boolean and can therefore
     * receive null, unlike includeDev.
     */
    int getCountHitForCampaign(Long campaignId, Boolean active, RunTypeEnum runTypeEnum, boolean includeDev);

    Map<Long, CampaignStatisticsDTO> getCountHitForWorkSetting(Long workSettingId, Boolean active,
            RunTypeEnum runTypeEnum, boolean includeDev);

    /**
     * Takes the start date as a String and the row limit as a boxed Long.
     */
    Map<Long, CampaignStatisticsDTO> getCountHitForCampaignRuns(List<Long> campaignIds, Boolean active,
            String timeType, boolean includeDev, String startDate, Long rowsCount);

    void saveOrUpdate(CampaignStatisticsReport statisticsReport);

    void detachFromContext(Campaign campaign);

    List<CampaignStatisticsReport> findAllNonReportedStats(CampaignStatisticsReportType campaignStatsReportType);

    List<Campaign> getFilteredActive(String startDate, String endDate);

    BusinessRule findCampaignGoldRuleByID(Long ruleId);

    public int getRunsInProcessCounts(Campaign campaign);

    /**
     * Same Campaign argument as getRunsInProcessCounts, plus a countTestRuns flag.
     */
    int getNonDeletedRunsCounts(Campaign campaign, boolean countTestRuns);

    String serializeTaskParameters(Long campaignId);

    Campaign getLatestCampaignForQuestion(Long questionId);

    void createHumanCampaign(Question question, String hitTaskGroupUuid);

    List<Campaign> findByCriteria(SimpleCriteriaBuilder criteriaBuilder);

    /**
     * Finds list of campaigns with same uuid for a chain (copied campaigns form
     * Project Designer) uuid. Only active campaigns are selected with 'next_task_uuid'
     * property value is null, which means they are last campaigns in chain.
     * In addition, only campaigns with run dates after the {@code startDate} are processed.
     */
    List<Campaign> getActiveNotEmptyAndLastInChain(String chainUuid, String startDate);

    /**
     * associations is varargs, so callers may pass no paths, one path or several.
     */
    Campaign getByUUID(String uuid, String... associations);

    Campaign getByUUIDWithDependencies(String uuid);

    /**
     * Initializes campaign for the moderation use case.
     * This will create a new data source, a copy of {MODERATION_DATA_SOURCE} and link it to the campaign.
     */
    Campaign initializeModerationCampaign(Campaign subjectCampaign);

    List<Campaign> getByUUIDsWithDependencies(Collection<String> uuids);

    List<Campaign> getByIdsForExport(List<Long> campaignIds);

    List<Campaign> findByConfigUuid(String configUuid);

    Campaign refreshCampaignState(Campaign campaign);

    /**
     * Saves the campaign including the task info (calculated from chain UUID)
     */
    Campaign saveWithTaskInfoUpdate(Campaign campaign);

    CampaignMap saveCampaignMap(CampaignMap campaignMap);

    List<Campaign> findByName(String name);

    /**
     * Takes run UUIDs as varargs and returns a String-to-String map.
     */
    Map<String, String> findCampaignTitlesByRunUUIDs(String... runUUIDs);

    CampaignStructure getCampaignStructure(Long calleeCampaignId);

    boolean hasRunsOnEnvironment(Long id, boolean testEnv);

    boolean isStepOfCompositeCampaign(String stepCampaignUuid, Campaign parentCampaign);

    String getLastRootRunUuid(long campaignId);

    void swapUuids(Long campaignId1, Long campaignId2);

    List<ProcessDesignerCampaignDto> findDistinctTitleCampaigns(SimpleCriteriaBuilder builder);

    /**
     * Each Long key maps to an Apache Commons Lang Pair of two strings.
     */
    Map<Long, Pair<String, String>> getIdTitleMapWithRun(SimpleCriteriaBuilder builder);

    Long getIdByUuid(String projectUuid);

    Campaign loadByIdWithStepsAndStructure(Long campaignId);
}
