package com.zallero.dorsadex.repository.campaign;

import com.zallero.campaign.stats.CampaignStatisticsReportParameters;
import com.zallero.campaign.stats.CampaignStatsCountQuestion;
import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.dto.CampaignStatisticsDTO;
import com.zallero.requester.model.CampaignStatisticsReport;
import com.zallero.requester.model.enums.RuleTypeEnum;
import com.zallero.requester.model.enums.RunTypeEnum;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Campaign statistics reports and the run statistics they are built from. Run filters: deleted
 * runs are left out unless included, run types are the enum names the given text contains (all
 * types when it is blank), tags are comma-separated run tags of which the run must have one.
 */
public interface ICampaignStatisticsReportRepository extends IGenericRepository<CampaignStatisticsReport, Long> {

    /**
     * The daily reports of the environment (production unless sandbox is true) still being
     * processed, and, when the dates are given, those created in the period, with their runs.
     */
    List<CampaignStatisticsReport> getCurrentDailyReports(Date startDate, Date endDate, Boolean sandbox);

    /**
     * The daily reports of the run, by start date.
     */
    List<CampaignStatisticsReport> getDailyReportsForRun(Long runId);

    /**
     * The daily reports of the runs created from the start date on, oldest first, with their runs.
     */
    List<CampaignStatisticsReport> getDailyReportsForRuns(Set<Long> runIds, Date startDate);

    /**
     * Work units by run id done in the period: for machine runs the hits completed, for the other
     * runs the assignments approved.
     */
    Map<Long, Long> getCCUnitsCount(Date startDate, Date endDate, boolean sandbox, boolean machine, String tags, Long userId);

    /**
     * Worker activity of the period summed by run id.
     */
    Map<Long, CampaignStatisticsDTO> getCampaignStats(CampaignStatisticsReportParameters parameters);

    /**
     * The question, gold question and unit counts and the amounts of the reports matching the
     * criteria, by report id.
     */
    Map<Long, CampaignStatisticsDTO> getTotalRecordsCount(SimpleCriteriaBuilder criteria);

    /**
     * The id of a business rule of the type attached to the campaign, or null.
     */
    Long getBusinessRuleIdBySingleCampaign(Long campaignId, RuleTypeEnum ruleType);

    /**
     * Title of each of the given campaigns, keyed by campaign id.
     */
    Map<Long, String> getCampaignsTitleMap(Set<Long> campaignIds);

    /**
     * Data items (gold or regular questions) of the campaigns' runs by run id; with a period, only
     * those of the hits completed in it.
     */
    Map<Long, CampaignStatisticsDTO> getCampaignRunQuestionCount(CampaignStatsCountQuestion countQuestion);

    /**
     * Number of hits of the campaign's runs of the type on the environment.
     */
    int getCampaignHitCount(Long campaignId, Boolean includeDeletedRuns, RunTypeEnum runType, boolean sandbox);

    /**
     * Number of hits of the runs whose question has the work setting, keyed by the work setting id.
     */
    Map<Long, CampaignStatisticsDTO> getWorkSettingHitCount(Long workSettingId, Boolean includeDeletedRuns,
            RunTypeEnum runType, boolean sandbox);

    /**
     * Number of hits by run id of the campaigns' runs.
     */
    Map<Long, CampaignStatisticsDTO> getCampaignRunHitCount(List<Long> campaignIds, Boolean includeDeletedRuns,
            String runTypes, boolean sandbox, String tags, Long userId);
}
