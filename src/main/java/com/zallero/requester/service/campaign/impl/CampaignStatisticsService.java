/*
 * Spring service over campaign statistics reports that saves them, fetches them by uuid or run,
 * and reshapes repository results for callers. Daily reports are grouped or keyed by the id of a
 * run taken from each report, and reports with no run are dropped. Aggregate queries come back as
 * maps of DTOs that this class either stamps with the request's parameters or sums into one totals
 * DTO. Average spending for a period comes from the separate worker day activity repository.
 */
package com.zallero.requester.service.campaign.impl;

import com.zallero.campaign.stats.CampaignStatisticsReportParameters;
import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.dto.CampaignStatisticsDTO;
import com.zallero.requester.model.CampaignStatisticsReport;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.EnvironmentEnum;
import com.zallero.requester.model.enums.RunTypeEnum;
import com.zallero.requester.model.enums.TimePeriod;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.campaign.ICampaignStatisticsService;
import com.zallero.dorsadex.repository.campaign.ICampaignStatisticsReportRepository;
import com.zallero.dorsadex.repository.worker.IWorkerDayActivityRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class CampaignStatisticsService extends BaseService<CampaignStatisticsReport, Long> implements ICampaignStatisticsService {
    
    @Autowired
    private ICampaignStatisticsReportRepository repository;
    
    @Autowired
    private IWorkerDayActivityRepository workerDayActivityRepository;
    
    @Override
    public void saveOrUpdate(List<CampaignStatisticsReport> list) {
        repository.saveOrUpdate(list);
    }

    @Override
    public void saveOrUpdate(CampaignStatisticsReport statistics) {
        repository.saveOrUpdate(statistics);
    }

    @Override
    @Transactional(readOnly = true)
    public CampaignStatisticsReport getByUUID(String uuid) {
        return repository.getByProperty("uuid", uuid);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Long, List<CampaignStatisticsReport>> getCurrentDailyReports(Date startDate, Date endDate, Boolean sandbox) {
        List<CampaignStatisticsReport> currentDailyReports = repository.getCurrentDailyReports(startDate, endDate, sandbox);
        
        // Groups reports by run id: two reports whose first iterated run has id 7 end up as
        // {7=[r1, r2]}, in the order the repository returned them.
        Map<Long, List<CampaignStatisticsReport>> result = new HashMap<Long, List<CampaignStatisticsReport>>();
        for (CampaignStatisticsReport currentDailyReport : currentDailyReports) {
            Set<Run> runs = currentDailyReport.getRuns();
            // Reports whose run set is null or empty are skipped, since there is no run id to
            // group them under.
            if(!CollectionUtils.isNotEmpty(runs)){
                continue;
            }
            // Only one run is used as the key, taken from the set's iterator, so a report linked
            // to several runs is listed under just one of them.
            Long runId = runs.iterator().next().getId();
            List<CampaignStatisticsReport> campaignStatisticsReports = result.get(runId);
            if(campaignStatisticsReports==null){
                campaignStatisticsReports = new ArrayList<CampaignStatisticsReport>();
                result.put(runId, campaignStatisticsReports);
            }
            campaignStatisticsReports.add(currentDailyReport);
        }
        
        return result;
    }
    
    @Override
    @Transactional(readOnly = true)
    public List<CampaignStatisticsReport> getDailyReportsForRun(Long runId) {
        return repository.getDailyReportsForRun(runId);
    }
    @Override
    @Transactional(readOnly = true)
    public Map<Long, CampaignStatisticsReport> getDailyReportsForRuns(Set<Long> runIds, Date startDate) {
        Map<Long, CampaignStatisticsReport> result = new HashMap<Long, CampaignStatisticsReport>();
        List<CampaignStatisticsReport> dailyReportsForRuns = repository.getDailyReportsForRuns(runIds, startDate);
        for (CampaignStatisticsReport dailyReportsForRun : dailyReportsForRuns) {
            Run firstRun = dailyReportsForRun.getFirstRun();
            if(firstRun==null){
                continue;
            }
            // When two reports share a first run id, the one returned later by the repository
            // replaces the earlier one, so each run keeps a single report.
            result.put(firstRun.getId(), dailyReportsForRun);
        }
        return result;
        }

    @Override
    @Transactional(readOnly = true)
    public Map<Long, Long> getCCUnitsCount(Date startDate, Date endDate,
            boolean sandbox, String tags, Long userId) {

        // Calls the repository twice, with the fourth argument true and then false, and merges the
        // two maps; for a key present in both, the value from the false call wins. The map from
        // the first call is the one written into and returned, so it has to accept putAll.
        Map<Long, Long> result = repository.getCCUnitsCount(startDate, endDate, sandbox, true, tags, userId);
        result.putAll(repository.getCCUnitsCount(startDate, endDate, sandbox, false, tags, userId));
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Long, CampaignStatisticsDTO> getCampaignStatistics(CampaignStatisticsReportParameters campaignStatisticsReportParameters) {
        Map<Long, CampaignStatisticsDTO> map = repository.getCampaignStats(campaignStatisticsReportParameters);
        // Every DTO gets the same request-level fields, so the dates, environment and run-type
        // flags describe the query, not each campaign's own data.
        for (CampaignStatisticsDTO dto : map.values()) {
            dto.setStartDate(campaignStatisticsReportParameters.getStartDate());
            dto.setEndDate(campaignStatisticsReportParameters.getEndDate());
            dto.setEnvironment(campaignStatisticsReportParameters.getOnlySandboxData() ? EnvironmentEnum.SANDBOX : EnvironmentEnum.PRODUCTION);
            dto.setReportType(campaignStatisticsReportParameters.getReportType());
            String runTypes = campaignStatisticsReportParameters.getRunTypes();
            // runTypes is matched by substring: "SIMPLE,QUALIFICATION" turns on both flags, and a
            // null runTypes turns both off since StringUtils.contains returns false for null.
            dto.setIncludeMainRuns(StringUtils.contains(runTypes, RunTypeEnum.SIMPLE.name()));
            dto.setIncludeQualifications(StringUtils.contains(runTypes, RunTypeEnum.QUALIFICATION.name()));
            dto.setIncludeDeletedRuns(campaignStatisticsReportParameters.getIncludeDeletedRuns());
        }
        return map;
    }

    @Override
    @Transactional(readOnly = true)
    public CampaignStatisticsDTO getTotalRecordsCount(SimpleCriteriaBuilder criteria) {
        CampaignStatisticsDTO result = new CampaignStatisticsDTO();
        // The select is applied to the caller's criteria object itself, and its return value is
        // not used.
        criteria.select(new String[]{"runs", "runs.runTags"});
        Map<Long, CampaignStatisticsDTO> totalRecordsCount = repository.getTotalRecordsCount(criteria);
        Collection<CampaignStatisticsDTO> values = totalRecordsCount.values();
        Long questionCount = 0L;
        Long goldQuestionCount = 0L;
        Long ccUnitsCount = 0L;
        Double bonus = 0D;
        Double reward = 0D;
        Double liability = 0D;
        
        for (CampaignStatisticsDTO value : values) {
            // Negative question and gold question counts count as zero, so counts 5, -1 and 3 sum
            // to 8; units, bonus, reward and liability are added as they come, without that clamp.
            questionCount = questionCount + (value.getQuestionCount()>0? value.getQuestionCount():0);
            goldQuestionCount = goldQuestionCount + (value.getGoldQuestionCount()>0? value.getGoldQuestionCount():0);
            ccUnitsCount = ccUnitsCount + value.getCcUnitsCount();
            bonus = bonus + value.getBonus();
            reward = reward + value.getReward();
            liability = liability + value.getLiability();
        }
        result.setCcUnitsCount(ccUnitsCount);
        result.setBonus(bonus);
        result.setReward(reward);
        result.setLiability(liability);
        result.setQuestionCount(questionCount);
        result.setGoldQuestionCount(goldQuestionCount);
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public List<CampaignStatisticsReport> getReportsWithDependencies(SimpleCriteriaBuilder criteriaBuilder) {
        List<CampaignStatisticsReport> reports = repository.findAll(criteriaBuilder);
        for (CampaignStatisticsReport campaignStatisticsReport : reports) {
            Run firstRun = campaignStatisticsReport.getFirstRun();
            // Loads the tags while the session is still open so callers can read them after the
            // transaction; a report with no first run is skipped.
            if(firstRun!=null){
                Hibernate.initialize(firstRun.getTags());
            }
        }
        return reports;
    }

    @Override
    public Double getAverageSpendingsForThePeriod(Long campaignId, TimePeriod timePeriod) {       
        return workerDayActivityRepository.getAverageSpendingsForThePeriod(campaignId, timePeriod);
    }
    
    @Override
    protected IGenericRepository<CampaignStatisticsReport, Long> getRepository() {
        return repository;
    }
    
}
