/*
 * Builds and persists campaign statistics reports from per-run statistics rows.
 * generateStatisticsReport fetches the rows keyed by run id and adds question, gold-question, hit
 * and unit counts to each. It drops empty rows unless the report type is MONTHLY, then hands the
 * rows to generateReportForSave. That method branches on report type: DAILY updates or creates one
 * report per run, other types collapse rows into one report per campaign, and MANUAL further
 * merges everything into a single saved parent report. createEmptyReportProcessingReport
 * separately seeds a PROCESSING daily placeholder for a run, whose negative question counts
 * fillWithRecordsCount later replaces with real counts.
 */
package com.zallero.requester.service.campaign.impl;

import com.zallero.account.model.User;
import com.zallero.campaign.stats.CampaignStatisticsReportParameters;
import com.zallero.campaign.stats.CampaignStatsCountQuestion;
import com.zallero.model.enums.ContentItemSourceEnum;
import com.zallero.repository.IGenericRepository;
import com.zallero.requester.dto.CampaignStatisticsDTO;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignStatisticsReport;
import com.zallero.requester.model.CampaignStatisticsReportUser;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.CampaignStatisticsReportStatus;
import com.zallero.requester.model.enums.CampaignStatisticsReportType;
import com.zallero.requester.model.enums.EnvironmentEnum;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.enums.RunTypeEnum;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.account.IUserService;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.campaign.ICampaignStatisticsReportService;
import com.zallero.requester.service.campaign.ICampaignStatisticsService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.utils.UUIDUtils;
import com.zallero.dorsadex.repository.campaign.ICampaignStatisticsReportRepository;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service bean; the helpers inherited from BaseService use the repository returned by
 * getRepository, while the saves made in this class go through campaignStatisticsService or
 * campaignService.
 */
@Service
public class CampaignStatisticsReportService extends BaseService<CampaignStatisticsReport, Long> implements ICampaignStatisticsReportService {

    private static final Logger logger = LoggerFactory.getLogger(CampaignStatisticsReportService.class);
    /**
     * Run statuses treated as finished: a run in either state closes its daily report as
     * COMPLETED, and only an unfinished run without statistics still gets a new placeholder in the
     * DAILY branch.
     */
    private static final List<RunStatusEnum> completedRunStatuses = Arrays.asList(RunStatusEnum.DELETED, RunStatusEnum.COMPLETED);
    /**
     * Tolerance for treating a reward or liability double as zero in
     * removeCampaignWithEmptyStatistics, since sums of money values rarely land on exactly 0.0.
     */
    private static final double EPS = 1e-9;
    @Autowired
    private ICampaignStatisticsReportRepository repository;
    @Autowired
    private ICampaignService campaignService;
    @Autowired
    private ICampaignStatisticsService campaignStatisticsService;
    @Autowired
    private IRunService runService;
    @Autowired
    private IUserService userService;
    @Autowired
    private IHitDataItemService dataItemService;

    @Override
    protected IGenericRepository<CampaignStatisticsReport, Long> getRepository() {
        // The raw cast adapts the repository to the generic type BaseService expects; it compiles
        // with an unchecked warning only.
        return (IGenericRepository) repository;
    }

    /**
     * Seeds a zeroed PROCESSING daily report for one run, but only when no daily report exists for
     * it yet.
     */
    @Override
    public void createEmptyReportProcessingReport(Long runId) {
        // Loads the run with its campaign association eagerly so run.getCampaign() can be read
        // right below.
        Run run = runService.getByIdEager(runId, "campaign");
        Long campaignId = run.getCampaign().getId();

        if (campaignId == null || runId == null) {
            logger.error("Empty campaign statistics report for run: " + run.getUuid() + " can't be created.");
            return;
        }

        // Draft runs get no placeholder; the method logs and returns without saving anything.
        if (run.isDraft()) {
            logger.error("Empty campaign statistics report for run in DRAFT status: " + run.getUuid() + " can't be created.");
            return;
        }

        // The placeholder is built first but saved only when getDailyReportsForRun finds no daily
        // report for this run; otherwise it is dropped and nothing is written.
        CampaignStatisticsReport statisticsReport = createEmptyReportProcessingReportWithoutSave(run);
        List<CampaignStatisticsReport> dailyReportsForRun = campaignStatisticsService.getDailyReportsForRun(runId);

        if (CollectionUtils.isEmpty(dailyReportsForRun)) {
            campaignStatisticsService.save(statisticsReport);
        }

    }

    /**
     * Builds an unsaved DAILY report in PROCESSING status for a single run, on top of the zeroed
     * defaults from createEmpty. Campaign name comes from the run title, the main-run and
     * qualification flags from the run's type, and the environment from its sandbox flag. Both
     * question counts are set to -1 so fillWithRecordsCount later sees them as not yet counted and
     * loads the real numbers. The one report user is the run's creator with a spent amount of 0.
     */
    private CampaignStatisticsReport createEmptyReportProcessingReportWithoutSave(Run run) {
        Long campaignId = run.getCampaign().getId();
        CampaignStatisticsReport statisticsReport = createEmpty();
        statisticsReport.setCampaignId(campaignId);
        statisticsReport.setStartDate(run.getStartDate());
        statisticsReport.setCampaignName(run.getTitle());
        statisticsReport.setRuns(new HashSet<>(Collections.singletonList(run)));
        statisticsReport.setIncludeDeletedRuns(false);
        statisticsReport.setIncludeMainRuns(run.getRunType() == RunTypeEnum.SIMPLE);
        statisticsReport.setIncludeQualifications(run.isQualification());
        statisticsReport.setEnvironment(run.isSandboxInd() ? EnvironmentEnum.SANDBOX : EnvironmentEnum.PRODUCTION);
        statisticsReport.setReportType(CampaignStatisticsReportType.DAILY);
        statisticsReport.setStatus(CampaignStatisticsReportStatus.PROCESSING);
        statisticsReport.setQuestionCount(-1L);
        statisticsReport.setGoldQuestionCount(-1L);
        CampaignStatisticsReportUser reportUser = new CampaignStatisticsReportUser();
        reportUser.setSpentAmount(0d);
        reportUser.setUser(run.getCreatedBy());
        statisticsReport.setReportUsers(new HashSet<>(Collections.singletonList(reportUser)));
        return statisticsReport;
    }

    /**
     * Fresh report with all counters and money totals at zero, a new UUID, creation and end dates
     * set to now, and a run count of 1 since its only caller builds it for a single run. Start
     * date, type, status and campaign fields are left for the caller.
     */
    private CampaignStatisticsReport createEmpty() {
        CampaignStatisticsReport statisticsReport = new CampaignStatisticsReport();
        statisticsReport.setRejected(0L);
        statisticsReport.setAccepted(0L);
        statisticsReport.setSubmitted(0L);
        statisticsReport.setLiability(0d);
        statisticsReport.setReward(0d);
        statisticsReport.setCountRuns(1L);
        statisticsReport.setGoldAnswerCount(0L);
        statisticsReport.setBonus(0d);
        statisticsReport.setBonusCount(0L);
        statisticsReport.setWorkerCount(0L);
        statisticsReport.setCreationDate(new Date());
        statisticsReport.setEndDate(new Date());
        statisticsReport.setUuid(UUIDUtils.generateUUID());
        statisticsReport.setHitCount(0L);
        statisticsReport.setReportSent(false);
        return statisticsReport;
    }

    /**
     * Generates reports for the request, saves them through campaignService and returns how many
     * were generated.
     */
    @Override
    @SuppressWarnings("Duplicates")
    public int generateStatisticsReport(CampaignStatisticsReportParameters campaignStatisticsReportParameters) throws InvocationTargetException, IllegalAccessException {
        CampaignStatisticsReportType reportType = campaignStatisticsReportParameters.getReportType();
        Boolean onlySandboxData = campaignStatisticsReportParameters.getOnlySandboxData();
        Date startDate = campaignStatisticsReportParameters.getStartDate();
        Date endDate = campaignStatisticsReportParameters.getEndDate();
        // The returned map is keyed by run id, as the loop below reads its keys, and each DTO
        // carries the campaign id of its run.
        Map<Long, CampaignStatisticsDTO> campaignStatistics = campaignStatisticsService.getCampaignStatistics(campaignStatisticsReportParameters);

        // Campaign ids are taken before the empty rows are removed, so the count queries below
        // still cover every campaign in the raw statistics.
        List<Long> campaignIds = getCampaignIds(campaignStatistics);
        String runTypes = campaignStatisticsReportParameters.getRunTypes();
        // One query object is reused for four count lookups and mutated between them, so the order
        // of the setter calls matters: the first two calls run without a date window (all
        // questions, then gold only), and the last two add the start and end dates for the counts
        // written to the completed fields. Moving setStartDate or setEndDate above the first call
        // would change the totals.
        CampaignStatsCountQuestion campaignStatsCountQuestion = new CampaignStatsCountQuestion(false, campaignIds,
          campaignStatisticsReportParameters.getIncludeDeletedRuns(), runTypes, onlySandboxData, null, null);

        String tags = campaignStatisticsReportParameters.getTags();
        campaignStatsCountQuestion.setTags(tags);
        Long userId = campaignStatisticsReportParameters.getUserId();
        campaignStatsCountQuestion.setUserId(userId);
        Map<Long, CampaignStatisticsDTO> questionCountCampaigns = campaignService.getCountQuestionsForCampaignRuns(campaignStatsCountQuestion);
        campaignStatsCountQuestion.setGold(true);
        Map<Long, CampaignStatisticsDTO> goldQuestionCountCampaigns = campaignService.getCountQuestionsForCampaignRuns(campaignStatsCountQuestion);
        campaignStatsCountQuestion.setGold(false);
        campaignStatsCountQuestion.setStartDate(startDate);
        campaignStatsCountQuestion.setEndDate(endDate);
        Map<Long, CampaignStatisticsDTO> questionCountCampaignsCompleted = campaignService.getCountQuestionsForCampaignRuns(campaignStatsCountQuestion);
        campaignStatsCountQuestion.setGold(true);
        Map<Long, CampaignStatisticsDTO> goldQuestionCountCampaignsCompleted = campaignService.getCountQuestionsForCampaignRuns(campaignStatsCountQuestion);
        Map<Long, CampaignStatisticsDTO> hitsCount = campaignService.getCountHitForCampaignRuns(campaignIds, campaignStatisticsReportParameters.getIncludeDeletedRuns(),
          runTypes, onlySandboxData, tags, userId);
        // Unit counts are looked up per run id for the date window; a run missing from this map
        // leaves ccUnitsCount null on its DTO, since that value is set without a default.
        Map<Long, Long> ccUnitsCountMap = campaignStatisticsService.getCCUnitsCount(startDate, endDate, onlySandboxData, tags, userId);
        // MONTHLY keeps rows with zero reward, liability and submissions; every other type drops
        // them here, after all counts were already fetched.
        if (reportType != CampaignStatisticsReportType.MONTHLY) {
            removeCampaignWithEmptyStatistics(campaignStatistics);
        }

        for (Map.Entry<Long, CampaignStatisticsDTO> campaignStatisticsDTOEntry : campaignStatistics.entrySet()) {
            Long runId = campaignStatisticsDTOEntry.getKey();
            CampaignStatisticsDTO item = campaignStatisticsDTOEntry.getValue();
            CampaignStatisticsDTO question = questionCountCampaigns.get(runId);
            CampaignStatisticsDTO goldQuestion = goldQuestionCountCampaigns.get(runId);
            CampaignStatisticsDTO questionCompleted = questionCountCampaignsCompleted.get(runId);
            CampaignStatisticsDTO goldQuestionCompleted = goldQuestionCountCampaignsCompleted.get(runId);
            Long ccUnitsCount = ccUnitsCountMap.get(runId);
            item.setCcUnitsCount(ccUnitsCount);
            CampaignStatisticsDTO hitCount = hitsCount.get(runId);
            // Any count missing from its lookup map becomes 0 rather than null, so the later sums
            // and copied properties carry numbers.
            item.setQuestionCount(question != null ? question.getCountQuestion() : 0L);
            item.setGoldQuestionCount(goldQuestion != null ? goldQuestion.getCountQuestion() : 0L);
            item.setCompletedQuestionCount(questionCompleted != null ? questionCompleted.getCountQuestion() : 0L);
            item.setCompletedGoldQuestionCount(goldQuestionCompleted != null ? goldQuestionCompleted.getCountQuestion() : 0L);
            item.setHitCount(hitCount != null ? hitCount.getHitCount() : 0L);
            // The environment follows the request's sandbox flag, not the run; a null flag counts
            // as production.
            item.setEnvironment(Boolean.TRUE.equals(onlySandboxData) ? EnvironmentEnum.SANDBOX : EnvironmentEnum.PRODUCTION);
            // Rows without a start date fall back to the campaign's creation date, fetched one
            // campaign at a time.
            if (item.getStartDate() == null) {
                Campaign campaign = campaignService.getById(item.getCampaignId());
                item.setStartDate(campaign.getCreatioDate());
            }
        }
        // For MANUAL reports the list holds one merged parent, so the returned count is 1 whenever
        // anything was generated; nothing is saved when the list is empty.
        List<CampaignStatisticsReport> campaignStatisticsReports = generateReportForSave(campaignStatistics, campaignStatisticsReportParameters);
        if (CollectionUtils.isNotEmpty(campaignStatisticsReports)) {
            campaignService.saveOrUpdate(campaignStatisticsReports);
        }
        return campaignStatisticsReports.size();
    }


    /**
     * Distinct campaign ids of the statistics rows; the set removes duplicates when several runs
     * share a campaign, and the resulting list order is not defined.
     */
    private List<Long> getCampaignIds(Map<Long, CampaignStatisticsDTO> campaignStatistics) {
        Set<Long> result = new HashSet<>();
        for (CampaignStatisticsDTO statisticsDTO : campaignStatistics.values()) {
            result.add(statisticsDTO.getCampaignId());
        }
        return new ArrayList<>(result);
    }

    /**
     * Looks up a user through the per-call cache usersMap, calling userService only on a miss; a
     * null id yields null without a lookup. Example: two DTOs created by user 42 cause one getById
     * call, and the second reads the cached entry.
     */
    private User getUser(Long userId, Map<Long, User> usersMap) {
        if (userId == null) {
            return null;
        }
        User result = usersMap.get(userId);
        if (result == null) {
            result = userService.getById(userId);
            usersMap.put(userId, result);
        }
        return result;
    }

    /**
     * Turns the enriched statistics rows, keyed by run id, into report entities ready for saving;
     * the only write here is the MANUAL parent saved inside groupManualReports.
     */
    @SuppressWarnings("Duplicates")
    private List<CampaignStatisticsReport> generateReportForSave(Map<Long, CampaignStatisticsDTO> campaignStatistics,
                                                                 CampaignStatisticsReportParameters campaignStatisticsReportParameters) throws InvocationTargetException, IllegalAccessException {
        CampaignStatisticsReportType reportType = campaignStatisticsReportParameters.getReportType();
        Boolean sandbox = campaignStatisticsReportParameters.getOnlySandboxData();
        Boolean currentDaily = campaignStatisticsReportParameters.getCurrentDaily();
        Date startDate = campaignStatisticsReportParameters.getStartDate();
        Date endDate = campaignStatisticsReportParameters.getEndDate();

        List<CampaignStatisticsReport> resultReport = new LinkedList<>();
        // Runs for all statistics rows are loaded in one call and indexed by id in runsMap for the
        // branches below.
        List<Run> runByIds = runService.getByIds(campaignStatistics.keySet());
        Map<Long, Run> runsMap = new HashMap<>();
        for (Run runById : runByIds) {
            runsMap.put(runById.getId(), runById);
        }

        Map<Long, User> usersMap = new HashMap<>();
        // DAILY handles each run separately; every other type groups rows by campaign.
        if (reportType == CampaignStatisticsReportType.DAILY) {
            Map<Long, List<CampaignStatisticsReport>> currentDailyReports;
            // In current-daily mode existing daily reports are fetched with no date bounds,
            // otherwise only those within the requested window.
            if (currentDaily) {
                currentDailyReports = campaignStatisticsService.getCurrentDailyReports(null, null, sandbox);
            } else {
                currentDailyReports = campaignStatisticsService.getCurrentDailyReports(startDate, endDate, sandbox);
            }
            // Starts as every run id with statistics; ids that already have current daily reports
            // are removed in the loop below, and the rest are handled afterwards by looking up or
            // creating their report.
            Set<Long> wdaRunIds = new HashSet<>(campaignStatistics.keySet());
            for (Map.Entry<Long, List<CampaignStatisticsReport>> currentDailyEntry : currentDailyReports.entrySet()) {
                Long runId = currentDailyEntry.getKey();
                List<CampaignStatisticsReport> currentStatisticsList = currentDailyEntry.getValue();
                CampaignStatisticsReport currentDayReport = null;
                Run run = runsMap.get(runId);
                wdaRunIds.remove(runId);
                Long questionCount = -1L;
                Long goldQuestionCount = -1L;
                // Every existing report for the run is refreshed and added to the result. The run
                // is re-read from the report itself, as its first run, replacing the runsMap
                // entry; reports without runs are skipped entirely.
                for (CampaignStatisticsReport statisticsReport : currentStatisticsList) {
                    Date creationDate = statisticsReport.getCreationDate();
                    Set<Run> runs = statisticsReport.getRuns();
                    if (CollectionUtils.isEmpty(runs)) {
                        continue;
                    }
                    run = runs.iterator().next();
                    RunStatusEnum runStatus = run.getStatus();
                    // A report created after the window start counts as the current day's report;
                    // with several such reports the last one in the list wins.
                    if (creationDate.after(startDate)) {
                        currentDayReport = statisticsReport;
                    }
                    // Outside current-daily mode every refreshed report is closed; in
                    // current-daily mode only reports whose run is COMPLETED or DELETED are.
                    if (!currentDaily || completedRunStatuses.contains(runStatus)) {
                        statisticsReport.setStatus(CampaignStatisticsReportStatus.COMPLETED);
                    }
                    // Replaces a -1 placeholder question count with the real count for the run.
                    fillWithRecordsCount(runId, statisticsReport);
                    statisticsReport.setEndDate(endDate);
                    // The counts of the last refreshed report are carried into a new current-day
                    // report, if one has to be made below.
                    questionCount = statisticsReport.getQuestionCount();
                    goldQuestionCount = statisticsReport.getGoldQuestionCount();
                    resultReport.add(statisticsReport);
                }
                CampaignStatisticsDTO statisticsDTO = campaignStatistics.get(runId);
                // A new PROCESSING report is made when no current-day report was found and either
                // the run is unfinished or it has a statistics row in this window. Because a row
                // alone forces creation, currentDayReport is never null when fillDailyReport is
                // called below. Example: a COMPLETED run with only an older report and no row gets
                // nothing new; the same run with a row gets a fresh report.
                if ((currentDayReport == null && !completedRunStatuses.contains(run.getStatus())) || (currentDayReport == null && statisticsDTO != null)) {
                    currentDayReport = createEmptyReportProcessingReportWithoutSave(run);
                    // The window bounds replace the run start date set by
                    // createEmptyReportProcessingReportWithoutSave; fillDailyReport may still move
                    // the start to the run's own start.
                    currentDayReport.setStartDate(startDate);
                    currentDayReport.setEndDate(endDate);
                    currentDayReport.setQuestionCount(questionCount);
                    currentDayReport.setGoldQuestionCount(goldQuestionCount);
                    resultReport.add(currentDayReport);
                }
                if (statisticsDTO != null) {
                    fillDailyReport(startDate, currentDayReport, run, statisticsDTO);
                }
            }
            // Runs that had statistics but no current daily report.
            if (CollectionUtils.isNotEmpty(wdaRunIds)) {
                // Looks up each run's daily report for the window start; runs without one get a
                // new unsaved placeholder.
                Map<Long, CampaignStatisticsReport> dailyReportsForRuns = campaignStatisticsService.getDailyReportsForRuns(wdaRunIds, startDate);
                for (Long runId : wdaRunIds) {
                    CampaignStatisticsDTO statisticsDTO = campaignStatistics.get(runId);
                    Run run = runsMap.get(runId);
                    CampaignStatisticsReport statisticsReport = dailyReportsForRuns.get(runId);
                    // New reports start now, existing ones keep their stored start date; this
                    // value is applied after fillDailyReport, overriding whatever start date the
                    // property copy or the run-start check set.
                    Date reportStartDate = new Date();
                    if (statisticsReport == null) {
                        statisticsReport = createEmptyReportProcessingReportWithoutSave(run);
                    } else {
                        reportStartDate = statisticsReport.getStartDate();
                    }
                    fillDailyReport(startDate, statisticsReport, run, statisticsDTO);
                    // Status here follows the run alone: finished runs close their report, others
                    // set it to PROCESSING even if it was already COMPLETED.
                    RunStatusEnum status = run.getStatus();
                    if (completedRunStatuses.contains(status)) {
                        statisticsReport.setStatus(CampaignStatisticsReportStatus.COMPLETED);
                    } else {
                        statisticsReport.setStatus(CampaignStatisticsReportStatus.PROCESSING);
                    }
                    statisticsReport.setStartDate(reportStartDate);
                    resultReport.add(statisticsReport);
                }
            }
        } else {
            // Groups statistics rows by campaign id so getGroupedReport builds one report per
            // campaign from that campaign's runs.
            Map<Long, List<CampaignStatisticsDTO>> groupedByCampaignStatisticsMap = new HashMap<>();
            for (CampaignStatisticsDTO statisticsDTO : campaignStatistics.values()) {
                Long campaignId = statisticsDTO.getCampaignId();
                List<CampaignStatisticsDTO> campaignStatisticsDTOs = groupedByCampaignStatisticsMap.get(campaignId);
                if (campaignStatisticsDTOs == null) {
                    campaignStatisticsDTOs = new LinkedList<>();
                    groupedByCampaignStatisticsMap.put(campaignId, campaignStatisticsDTOs);
                }
                campaignStatisticsDTOs.add(statisticsDTO);
            }
            resultReport.addAll(getGroupedReport(groupedByCampaignStatisticsMap, usersMap, runsMap, reportType));
        }
        // A MANUAL request ends as one parent report named from the request parameters; the name
        // is built from the per-campaign list before it is merged.
        if (reportType == CampaignStatisticsReportType.MANUAL && !CollectionUtils.isEmpty(resultReport)) {
            String manualReportName = generateManualReportName(resultReport, usersMap, campaignStatisticsReportParameters);
            resultReport = groupManualReports(resultReport, manualReportName);
        }
        return resultReport;
    }

    /**
     * Merges the given reports into one MANUAL parent and returns it as a one-element list. The
     * parent is saved first so it has an id for each child's parentReportId. Numeric fields are
     * summed with nulls as 0, runs are collected, and each include flag is true when any run
     * qualifies. The date range runs from the earliest start to the latest end, and spent amounts
     * are merged per user id, with reports lacking a user pooled under a null key. Only a
     * single-report merge keeps a campaign id.
     */
    @SuppressWarnings("Duplicates")
    private List<CampaignStatisticsReport> groupManualReports(List<CampaignStatisticsReport> reports, String manualReportName) {
        CampaignStatisticsReport result = new CampaignStatisticsReport();
        result.setUuid(UUIDUtils.generateUUID());
        result.setCreationDate(new Date());
        result.setReportType(CampaignStatisticsReportType.MANUAL);
        result.setStatus(CampaignStatisticsReportStatus.COMPLETED);
        result.setIncludeMainRuns(false);
        result.setIncludeDeletedRuns(false);
        result.setIncludeQualifications(false);
        result = campaignStatisticsService.save(result);
        Map<Long, CampaignStatisticsReportUser> userMap = new HashMap<>();
        boolean includeMainRuns = false;
        boolean includeDeletedRuns = false;
        boolean includeQualificationRuns = false;
        Date startDate = null;
        Date endDate = null;
        for (CampaignStatisticsReport report : reports) {
            // Parent counters start null, so the first report's values simply pass through sum.
            result.setCcUnitsCount(sum(result.getCcUnitsCount(), report.getCcUnitsCount()));
            result.setAccepted(sum(result.getAccepted(), report.getAccepted()));
            result.setRejected(sum(result.getRejected(), report.getRejected()));
            result.setBonus(sum(result.getBonus(), report.getBonus()));
            result.setBonusCount(sum(result.getBonusCount(), report.getBonusCount()));
            result.setCountRuns(sum(result.getCountRuns(), report.getCountRuns()));
            result.setGoldAnswerCount(sum(result.getGoldAnswerCount(), report.getGoldAnswerCount()));
            result.setGoldQuestionCount(sum(result.getGoldQuestionCount(), report.getGoldQuestionCount()));
            result.setCompletedGoldQuestionCount(sum(result.getCompletedGoldQuestionCount(), report.getCompletedGoldQuestionCount()));
            result.setHitCount(sum(result.getHitCount(), report.getHitCount()));
            result.setLiability(sum(result.getLiability(), report.getLiability()));
            result.setQuestionCount(sum(result.getQuestionCount(), report.getQuestionCount()));
            result.setCompletedQuestionCount(sum(result.getCompletedQuestionCount(), report.getCompletedQuestionCount()));
            result.setReward(sum(result.getReward(), report.getReward()));
            result.setSubmitted(sum(result.getSubmitted(), report.getSubmitted()));
            result.setWorkerCount(sum(result.getWorkerCount(), report.getWorkerCount()));
            // Each report overwrites the environment, so the parent keeps the last report's value.
            result.setEnvironment(report.getEnvironment());
            Set<Run> runs = report.getRuns();
            for (Run run : runs) {
                result.getRuns().add(run);
                includeQualificationRuns = includeQualificationRuns || run.isQualification();
                includeMainRuns = includeMainRuns || run.getRunType() == RunTypeEnum.SIMPLE;
                includeDeletedRuns = includeDeletedRuns || run.getStatus() == RunStatusEnum.DELETED;
            }
            // The first report seeds the range and later ones widen it. Example: reports starting
            // at 08:00 and 10:00 and ending at 12:00 and 18:00 give 08:00 to 18:00.
            if (startDate == null || endDate == null) {
                startDate = report.getStartDate();
                endDate = report.getEndDate();
            }
            if (startDate.after(report.getStartDate())) {
                startDate = report.getStartDate();
            }
            if (endDate.before(report.getEndDate())) {
                endDate = report.getEndDate();
            }
            Set<CampaignStatisticsReportUser> reportUsers = report.getReportUsers();
            for (CampaignStatisticsReportUser reportUser : reportUsers) {
                User user = reportUser.getUser();
                Long userId = user != null ? user.getId() : null;
                CampaignStatisticsReportUser campaignStatisticsReportUser = userMap.get(userId);
                if (campaignStatisticsReportUser == null) {
                    campaignStatisticsReportUser = new CampaignStatisticsReportUser();
                    campaignStatisticsReportUser.setUser(user);
                    userMap.put(userId, campaignStatisticsReportUser);
                }
                campaignStatisticsReportUser.setSpentAmount(sum(campaignStatisticsReportUser.getSpentAmount(), reportUser.getSpentAmount()));
            }
            // Children are linked both by the parent id set here and through the parent's
            // aggregated report collection.
            report.setParentReportId(result.getId());
            result.getAggregatedReports().add(report);
        }
        result.setIncludeDeletedRuns(includeDeletedRuns);
        result.setIncludeMainRuns(includeMainRuns);
        result.setIncludeQualifications(includeQualificationRuns);
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        if (reports.size() == 1) {
            Long campaignId = reports.iterator().next().getCampaignId();
            result.setCampaignId(campaignId);
        }
        result.setReportUsers(new HashSet<>(userMap.values()));
        result.setCampaignName(manualReportName);
        return Collections.singletonList(result);
    }

    /**
     * Builds the MANUAL report name from parts joined with "-": "All" for several reports or the
     * single report's campaign name, then start and end dates, or "as of " and the end date when
     * there is no start, then the user's screen name if a user filter was given, then Sandbox or
     * Production, then the tags with commas turned into spaces. Example: one report named Alpha,
     * no start, no user, production, tags "a,b" gives "Alpha-as of <end>-Production-a b". Dates
     * use the pattern MMM.dd.yyyy HH:mm.
     */
    private String generateManualReportName(List<CampaignStatisticsReport> reports, Map<Long, User> usersMap,
                                            CampaignStatisticsReportParameters campaignStatisticsReportParameters) {
        Boolean sandbox = campaignStatisticsReportParameters.getOnlySandboxData();
        Date startDate = campaignStatisticsReportParameters.getStartDate();
        Date endDate = campaignStatisticsReportParameters.getEndDate();
        String tags = campaignStatisticsReportParameters.getTags();
        Long userId = campaignStatisticsReportParameters.getUserId();
        StringBuilder name = new StringBuilder();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM.dd.yyyy HH:mm");
        name.append(reports.size() > 1 ? "All" : reports.get(0).getCampaignName());
        name.append("-");
        if (startDate != null) {
            name.append(sdf.format(startDate));
            name.append("-");
        } else {
            name.append("as of ");
        }
        name.append(sdf.format(endDate));
        if (userId != null) {
            name.append("-");
            name.append(getUser(userId, usersMap).getScreenName());
        }
        name.append("-");
        name.append(Boolean.TRUE.equals(sandbox) ? "Sandbox" : "Production");
        if (!StringUtils.isEmpty(tags)) {
            name.append("-");
            name.append(tags.replaceAll(",", " "));
        }
        return name.toString();
    }

    /**
     * Copies a statistics row onto a daily report. The spent amount of the first user the report's
     * set yields is set to the row total before the copy. Commons-beanutils copyProperties then
     * writes each readable DTO property onto the report property of the same name, overwriting
     * earlier values. The include flags are then reset from the run's type. When the run began
     * after the window start, the report start moves to the run's start. Example: a window from
     * midnight and a run started at 09:30 give a report start of 09:30.
     */
    @SuppressWarnings("Duplicates")
    private void fillDailyReport(Date startDate, CampaignStatisticsReport currentDayReport, Run run, CampaignStatisticsDTO statisticsDTO)
      throws IllegalAccessException, InvocationTargetException {
        Set<CampaignStatisticsReportUser> reportUsers = currentDayReport.getReportUsers();
        if (CollectionUtils.isNotEmpty(reportUsers)) {
            CampaignStatisticsReportUser next = reportUsers.iterator().next();
            next.setSpentAmount(statisticsDTO.getTotal());
        }
        BeanUtils.copyProperties(currentDayReport, statisticsDTO);
        currentDayReport.setIncludeMainRuns(run.getRunType() == RunTypeEnum.SIMPLE);
        currentDayReport.setIncludeQualifications(run.isQualification());
        Date runStartDate = run.getStartDate();
        if (runStartDate != null && startDate.before(runStartDate)) {
            currentDayReport.setStartDate(runStartDate);
        }
    }

    /**
     * Negative question or gold counts mark a report not yet counted; both are then reloaded from
     * the run's data items, MAIN for questions and ADDITIONAL for gold. Null counts are left
     * alone. Example: a placeholder with -1 and -1 gets both counts from dataItemService, while a
     * report with 120 and 10 is untouched.
     */
    private void fillWithRecordsCount(Long runId, CampaignStatisticsReport statisticsReport) {
        Long questionCount = statisticsReport.getQuestionCount();
        Long goldQuestionCount = statisticsReport.getGoldQuestionCount();
        if ((questionCount != null && questionCount < 0) || (goldQuestionCount != null && goldQuestionCount < 0)) {
            statisticsReport.setQuestionCount(dataItemService.getCountByRunId(runId, ContentItemSourceEnum.MAIN));
            statisticsReport.setGoldQuestionCount(dataItemService.getCountByRunId(runId, ContentItemSourceEnum.ADDITIONAL));
        }
    }


    /**
     * Builds one COMPLETED report per campaign from its statistics rows. Numeric fields are summed
     * across rows, while names, dates, environment and include flags are overwritten by each row,
     * so the last row's values remain. Spent amounts are summed per creating user, looked up
     * through the shared usersMap cache, and each row's run is added to the report's runs.
     * Example: two rows of campaign 7 with accepted 3 and 5 and totals 1.5 and 2.0 from one
     * creator give accepted 8 and one user with 3.5.
     */
    @SuppressWarnings("Duplicates")
    private List<CampaignStatisticsReport> getGroupedReport(Map<Long, List<CampaignStatisticsDTO>> groupedByCampaignStatisticsMap,
                                                            Map<Long, User> usersMap, Map<Long, Run> runsMap, CampaignStatisticsReportType reportType) {
        List<CampaignStatisticsReport> result = new LinkedList<>();
        for (Map.Entry<Long, List<CampaignStatisticsDTO>> campaignEntry : groupedByCampaignStatisticsMap.entrySet()) {
            List<CampaignStatisticsDTO> value = campaignEntry.getValue();
            CampaignStatisticsReport statisticsReport = new CampaignStatisticsReport();
            Map<Long, CampaignStatisticsReportUser> reportUsersMap = new HashMap<>();
            for (CampaignStatisticsDTO statisticsDTO : value) {
                statisticsReport.setCcUnitsCount(sum(statisticsReport.getCcUnitsCount(), statisticsDTO.getCcUnitsCount()));
                statisticsReport.setAccepted(sum(statisticsReport.getAccepted(), statisticsDTO.getAccepted()));
                statisticsReport.setRejected(sum(statisticsReport.getRejected(), statisticsDTO.getRejected()));
                statisticsReport.setBonus(sum(statisticsReport.getBonus(), statisticsDTO.getBonus()));
                statisticsReport.setBonusCount(sum(statisticsReport.getBonusCount(), statisticsDTO.getBonusCount()));
                statisticsReport.setCountRuns(sum(statisticsReport.getCountRuns(), statisticsDTO.getCountRuns()));
                statisticsReport.setGoldAnswerCount(sum(statisticsReport.getGoldAnswerCount(), statisticsDTO.getGoldAnswerCount()));
                statisticsReport.setGoldQuestionCount(sum(statisticsReport.getGoldQuestionCount(), statisticsDTO.getGoldQuestionCount()));
                statisticsReport.setCompletedGoldQuestionCount(sum(statisticsReport.getCompletedGoldQuestionCount(), statisticsDTO.getCompletedGoldQuestionCount()));
                statisticsReport.setHitCount(sum(statisticsReport.getHitCount(), statisticsDTO.getHitCount()));
                statisticsReport.setLiability(sum(statisticsReport.getLiability(), statisticsDTO.getLiability()));
                statisticsReport.setQuestionCount(sum(statisticsReport.getQuestionCount(), statisticsDTO.getQuestionCount()));
                statisticsReport.setCompletedQuestionCount(sum(statisticsReport.getCompletedQuestionCount(), statisticsDTO.getCompletedQuestionCount()));
                statisticsReport.setReward(sum(statisticsReport.getReward(), statisticsDTO.getReward()));
                statisticsReport.setSubmitted(sum(statisticsReport.getSubmitted(), statisticsDTO.getSubmitted()));
                statisticsReport.setWorkerCount(sum(statisticsReport.getWorkerCount(), statisticsDTO.getWorkerCount()));
                statisticsReport.setCampaignId(statisticsDTO.getCampaignId());
                statisticsReport.setCampaignName(statisticsDTO.getCampaignName());
                statisticsReport.setEndDate(statisticsDTO.getEndDate());
                statisticsReport.setEnvironment(statisticsDTO.getEnvironment());
                statisticsReport.setIncludeDeletedRuns(statisticsDTO.isIncludeDeletedRuns());
                statisticsReport.setIncludeMainRuns(statisticsDTO.isIncludeMainRuns());
                statisticsReport.setIncludeQualifications(statisticsDTO.isIncludeQualifications());
                statisticsReport.setStartDate(statisticsDTO.getStartDate());
                Long createdBy = statisticsDTO.getCreatedBy();
                CampaignStatisticsReportUser reportUser = reportUsersMap.get(createdBy);
                if (reportUser == null) {
                    reportUser = new CampaignStatisticsReportUser();
                    reportUser.setUser(getUser(createdBy, usersMap));
                    reportUsersMap.put(createdBy, reportUser);
                }
                reportUser.setSpentAmount(sum(reportUser.getSpentAmount(), statisticsDTO.getTotal()));
                statisticsReport.getRuns().add(runsMap.get(statisticsDTO.getRunId()));
            }
            statisticsReport.setReportType(reportType);
            statisticsReport.setUuid(UUIDUtils.generateUUID());
            statisticsReport.setCreationDate(new Date());
            statisticsReport.setStatus(CampaignStatisticsReportStatus.COMPLETED);
            statisticsReport.setReportUsers(new HashSet<>(reportUsersMap.values()));
            boolean includeMainRuns = false;
            boolean includeQualificationRuns = false;

            // The main and qualification flags copied from the rows are replaced by what the
            // collected runs show: SIMPLE runs set main, QUALIFICATION runs set qualification. The
            // deleted-runs flag keeps the last row's value.
            for (Run run : statisticsReport.getRuns()) {
                RunTypeEnum runType = run.getRunType();
                if (runType == RunTypeEnum.SIMPLE) {
                    includeMainRuns = true;
                }
                if (runType == RunTypeEnum.QUALIFICATION) {
                    includeQualificationRuns = true;
                }
            }
            statisticsReport.setIncludeMainRuns(includeMainRuns);
            statisticsReport.setIncludeQualifications(includeQualificationRuns);
            result.add(statisticsReport);
        }
        return result;
    }

    /**
     * Null-tolerant addition used when merging totals: a null side counts as 0, so sum(null, 5) is
     * 5 and sum(null, null) is 0.
     */
    @SuppressWarnings("Duplicates")
    private Long sum(Long a, Long b) {
        return (a != null ? a : 0) + (b != null ? b : 0);
    }

    /**
     * Same null-as-zero rule for money values: sum(null, 2.5) is 2.5.
     */
    private Double sum(Double a, Double b) {
        return (a != null ? a : 0) + (b != null ? b : 0);
    }

    /**
     * Drops rows in place when reward and liability are null or within EPS of zero and submitted
     * is null or 0. Example: reward 0.0, liability 5e-10 and submitted 0 is removed; the same row
     * with submitted 1 is kept. Removing through the iterator avoids a
     * ConcurrentModificationException on the entry set.
     */
    @SuppressWarnings("Duplicates")
    private void removeCampaignWithEmptyStatistics(Map<Long, CampaignStatisticsDTO> campaignStatistics) {
        Iterator<Map.Entry<Long, CampaignStatisticsDTO>> it = campaignStatistics.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, CampaignStatisticsDTO> entry = it.next();
            CampaignStatisticsDTO campaign = entry.getValue();
            if ((campaign.getReward() == null || Math.abs(campaign.getReward()) < EPS)
              && (campaign.getLiability() == null || Math.abs(campaign.getLiability()) < EPS)
              && (campaign.getSubmitted() == null || campaign.getSubmitted() == 0)) {
                it.remove();
            }
        }
    }
}
