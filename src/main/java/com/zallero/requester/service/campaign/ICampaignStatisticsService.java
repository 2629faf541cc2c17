package com.zallero.requester.service.campaign;

import com.zallero.campaign.stats.CampaignStatisticsReportParameters;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.dto.CampaignStatisticsDTO;
import com.zallero.requester.model.CampaignStatisticsReport;
import com.zallero.requester.model.enums.TimePeriod;
import com.zallero.requester.service.IBaseService;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes campaign statistics reports, grouped by run or campaign id.
 */
public interface ICampaignStatisticsService extends IBaseService<CampaignStatisticsReport, Long> {

    /**
     * Gets a map of daily reports for the given date range.
     *
     * @param startDate start date
     * @param endDate end date
     * @param includeDev if not indicated will not include dev runs
     */
    Map<Long, List<CampaignStatisticsReport>> getCurrentDailyReports(Date startDate, Date endDate, Boolean includeDev);

    /**
     * Gets a campaign statistics by uuid
     */
    CampaignStatisticsReport getByUUID(String uuid);

    /**
     * Gets a map of campaign statistics.
     */
    Map<Long, CampaignStatisticsDTO> getCampaignStatistics(CampaignStatisticsReportParameters parameters);

    /**
     * Saves a list of reports.
     */
    void saveOrUpdate(List<CampaignStatisticsReport> reports);

    /**
     * Saves/updates given campaign statistics.
     */
    @Override
    void saveOrUpdate(CampaignStatisticsReport entity);

    /**
     * Gets the total number of records in the report table with provided criteria.
     */
    CampaignStatisticsDTO getTotalRecordsCount(SimpleCriteriaBuilder criteria);

    /**
     * Gets a campaign statistics by criteria.
     *
     * @return List of reports
     */
    List<CampaignStatisticsReport> getReportsWithDependencies(SimpleCriteriaBuilder criteriaBuilder);

    /**
     * Gets the average spendings for the given period.
     */
    Double getAverageSpendingsForThePeriod(Long id, TimePeriod period);

    /**
     * Counts units per id within the period; isDev selects development runs, and the period size
     * and actions narrow the count.
     */
    Map<Long, Long> getCCUnitsCount(Date periodStart, Date periodEnd, boolean isDev, String periodSize, Long periodActions);

    /**
     * Returns all daily reports for a single run.
     */
    List<CampaignStatisticsReport> getDailyReportsForRun(Long runId);

    /**
     * Returns at most one daily report for each of the given runs on the given date, keyed by run
     * id.
     */
    Map<Long, CampaignStatisticsReport> getDailyReportsForRuns(Set<Long> runIds, Date date);
}
