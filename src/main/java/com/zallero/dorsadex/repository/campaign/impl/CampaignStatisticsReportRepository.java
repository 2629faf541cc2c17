/*
 * Computes campaign statistics: daily reports, per-run hit, unit and question counts, and payout
 * sums. Each query is assembled as HQL text in a StringBuilder next to a map of named parameters.
 * Shared helpers append optional clauses: appendPeriod adds inclusive date bounds. appendRunFilter
 * adds the sandbox, deleted-status, run-type, tag and creator conditions on the run alias 'r', and
 * returns false when the run-type set is empty, so callers return an empty result without
 * querying. The finished text and map go to query, which binds collection values as IN lists, and
 * aggregates pass through number or decimal so null sums read as zero.
 */
package com.zallero.dorsadex.repository.campaign.impl;

import com.zallero.campaign.stats.CampaignStatisticsReportParameters;
import com.zallero.campaign.stats.CampaignStatsCountQuestion;
import com.zallero.dorsadex.repository.campaign.ICampaignStatisticsReportRepository;
import com.zallero.model.enums.ContentItemSourceEnum;
import com.zallero.repository.GenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.dto.CampaignStatisticsDTO;
import com.zallero.requester.model.CampaignStatisticsReport;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.CampaignStatisticsReportStatus;
import com.zallero.requester.model.enums.CampaignStatisticsReportType;
import com.zallero.requester.model.enums.EnvironmentEnum;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.RuleTypeEnum;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.enums.RunTypeEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;
import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class CampaignStatisticsReportRepository extends GenericRepository<CampaignStatisticsReport, Long>
        implements ICampaignStatisticsReportRepository {

    @Override
    @Transactional(readOnly = true)
    public List<CampaignStatisticsReport> getCurrentDailyReports(Date startDate, Date endDate, Boolean sandbox) {
        Map<String, Object> params = new HashMap<>();
        // distinct removes the repeated report rows caused by fetch-joining runs. The parenthesis
        // opened before ':processing' stays open so the optional period alternative can be ORed
        // in, and it is closed before the order by.
        StringBuilder hql = new StringBuilder("select distinct s from CampaignStatisticsReport s left join fetch s.runs"
                + " where s.reportType = :daily and s.environment = :environment and (s.status = :processing");
        params.put("daily", CampaignStatisticsReportType.DAILY);
        // A null sandbox flag selects production, the same as false.
        params.put("environment", Boolean.TRUE.equals(sandbox) ? EnvironmentEnum.SANDBOX : EnvironmentEnum.PRODUCTION);
        params.put("processing", CampaignStatisticsReportStatus.PROCESSING);
        // With neither date given, only reports still processing are returned.
        if (startDate != null || endDate != null) {
            // '1 = 1' gives appendPeriod's leading ' and ' something to attach to. With only a
            // start date the condition reads '(s.status = :processing or (1 = 1 and s.creationDate
            // >= :periodStart))'.
            hql.append(" or (1 = 1");
            appendPeriod(hql, params, "s.creationDate", startDate, endDate);
            hql.append(")");
        }
        hql.append(") order by s.creationDate, s.id");
        return query(hql.toString(), CampaignStatisticsReport.class, params).list();
    }

    @Override
    @Transactional(readOnly = true)
    public List<CampaignStatisticsReport> getDailyReportsForRun(Long runId) {
        // The inner join limits results to reports linked to the run, ordered by start date rather
        // than creation date.
        return getSession().createQuery("select distinct s from CampaignStatisticsReport s join s.runs r"
                + " where r.id = :runId and s.reportType = :daily order by s.startDate, s.id", CampaignStatisticsReport.class)
                .setParameter("runId", runId)
                .setParameter("daily", CampaignStatisticsReportType.DAILY)
                .list();
    }

    @Override
    @Transactional(readOnly = true)
    public List<CampaignStatisticsReport> getDailyReportsForRuns(Set<Long> runIds, Date startDate) {
        // A null or empty id set returns an empty list without querying.
        if (runIds == null || runIds.isEmpty()) {
            return new ArrayList<>();
        }
        Map<String, Object> params = new HashMap<>();
        // Run ids are tested in an EXISTS subquery instead of on the fetch-joined runs. This keeps
        // each report's fetched runs collection complete rather than holding only the matching
        // runs.
        StringBuilder hql = new StringBuilder("select distinct s from CampaignStatisticsReport s left join fetch s.runs"
                + " where s.reportType = :daily and exists (select r.id from CampaignStatisticsReport s2 join s2.runs r"
                + " where s2.id = s.id and r.id in (:runIds))");
        params.put("daily", CampaignStatisticsReportType.DAILY);
        params.put("runIds", runIds);
        // Only a lower bound on creation date; a null start date adds no date condition.
        appendPeriod(hql, params, "s.creationDate", startDate, null);
        hql.append(" order by s.creationDate, s.id");
        return query(hql.toString(), CampaignStatisticsReport.class, params).list();
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Long, Long> getCCUnitsCount(Date startDate, Date endDate, boolean sandbox, boolean machine, String tags, Long userId) {
        Map<String, Object> params = new HashMap<>();
        StringBuilder hql;
        // Machine runs count completed hits by completion time. Other runs count approved
        // assignments by approval time, and a null executing type counts as non-machine.
        if (machine) {
            hql = new StringBuilder("select r.id, count(h.id) from AwsHit h join h.run r"
                    + " where r.executingType = :machine and h.processingStatus = :done");
            params.put("done", AwsHitProcessingStatusEnum.DONE);
            appendPeriod(hql, params, "h.completionDate", startDate, endDate);
        } else {
            hql = new StringBuilder("select r.id, count(a.id) from AwsHitAssignment a join a.awsHit h join h.run r"
                    + " where (r.executingType is null or r.executingType <> :machine) and a.status = :approved");
            params.put("approved", AwsHitAssignmentProcessingStatus.APPROVED);
            appendPeriod(hql, params, "a.approvalTime", startDate, endDate);
        }
        // ':machine' appears in both branches, so it is bound once after them.
        params.put("machine", ExecutingTypeEnum.MACHINE);
        // Deleted runs are included here. The null is cast to pick the Set overload, since a bare
        // null fits both overloads and would not compile.
        if (!appendRunFilter(hql, params, true, (Set<RunTypeEnum>) null, sandbox, tags, userId)) {
            return new HashMap<>();
        }
        // A run with nothing counted in the period yields no row and is absent from the map.
        hql.append(" group by r.id");
        Map<Long, Long> result = new HashMap<>();
        for (Object[] row : query(hql.toString(), Object[].class, params).list()) {
            result.put((Long) row[0], number(row[1]));
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Long, CampaignStatisticsDTO> getCampaignStats(CampaignStatisticsReportParameters parameters) {
        Map<String, Object> params = new HashMap<>();
        // WorkerDayActivity reaches the run only through its runId value, so the run is joined in
        // the from clause by that condition. The left join keeps runs with no creator, whose user
        // id comes back null.
        StringBuilder hql = new StringBuilder("select r.id, c.id, c.title, u.id, r.startDate,"
                + " sum(w.reward), sum(w.bonus), sum(w.liability), sum(w.bonusCount), count(distinct w.workerId),"
                + " sum(w.answersAccepted), sum(w.answersRejected), sum(w.answersTotal),"
                + " sum(w.rightGoldAnswers + w.wrongGoldAnswers)"
                + " from WorkerDayActivity w, Run r join r.campaign c left join r.createdBy u"
                + " where w.runId = r.id");
        // The period bounds the activity rows by their own creation date, so every sum and the
        // distinct worker count cover only activity inside it.
        appendPeriod(hql, params, "w.creationDate", parameters.getStartDate(), parameters.getEndDate());
        if (!appendRunFilter(hql, params, parameters.getIncludeDeletedRuns(), parameters.getRunTypes(),
                Boolean.TRUE.equals(parameters.getOnlySandboxData()), parameters.getTags(), parameters.getUserId())) {
            return new LinkedHashMap<>();
        }
        // One row per run, ordered by run id, which the LinkedHashMap keeps.
        hql.append(" group by r.id, c.id, c.title, u.id, r.startDate order by r.id");
        Map<Long, CampaignStatisticsDTO> result = new LinkedHashMap<>();
        for (Object[] row : query(hql.toString(), Object[].class, params).list()) {
            CampaignStatisticsDTO dto = new CampaignStatisticsDTO();
            dto.setRunId((Long) row[0]);
            dto.setCampaignId((Long) row[1]);
            dto.setCampaignName((String) row[2]);
            dto.setCreatedBy((Long) row[3]);
            dto.setStartDate((Date) row[4]);
            dto.setReward(decimal(row[5]));
            dto.setBonus(decimal(row[6]));
            dto.setLiability(decimal(row[7]));
            dto.setBonusCount(number(row[8]));
            dto.setWorkerCount(number(row[9]));
            dto.setAccepted(number(row[10]));
            dto.setRejected(number(row[11]));
            dto.setSubmitted(number(row[12]));
            dto.setGoldAnswerCount(number(row[13]));
            // Each row stands for exactly one run, so the run count is 1.
            dto.setCountRuns(1L);
            result.put(dto.getRunId(), dto);
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public Map<Long, CampaignStatisticsDTO> getTotalRecordsCount(SimpleCriteriaBuilder criteria) {
        // Keyed by the id of the criteria root. Run, campaign and title fields stay unset on these
        // DTOs.
        Criteria reports = buildCriteria(criteria, true);
        reports.setProjection(Projections.distinct(Projections.projectionList()
                .add(Projections.id())
                .add(Projections.property("questionCount"))
                .add(Projections.property("goldQuestionCount"))
                .add(Projections.property("ccUnitsCount"))
                .add(Projections.property("bonus"))
                .add(Projections.property("reward"))
                .add(Projections.property("liability"))));
        Map<Long, CampaignStatisticsDTO> result = new LinkedHashMap<>();
        for (Object[] row : (List<Object[]>) reports.list()) {
            CampaignStatisticsDTO dto = new CampaignStatisticsDTO();
            dto.setQuestionCount(number(row[1]));
            dto.setGoldQuestionCount(number(row[2]));
            dto.setCcUnitsCount(number(row[3]));
            dto.setBonus(decimal(row[4]));
            dto.setReward(decimal(row[5]));
            dto.setLiability(decimal(row[6]));
            result.put((Long) row[0], dto);
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public Long getBusinessRuleIdBySingleCampaign(Long campaignId, RuleTypeEnum ruleType) {
        // With several rules of that type the lowest id is returned, and null when there are none.
        List<Long> ids = getSession().createQuery("select b.id from Campaign c join c.businessRules b"
                + " where c.id = :campaignId and b.ruleType = :ruleType order by b.id", Long.class)
                .setParameter("campaignId", campaignId)
                .setParameter("ruleType", ruleType)
                .setMaxResults(1)
                .list();
        return ids.isEmpty() ? null : ids.get(0);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Long, String> getCampaignsTitleMap(Set<Long> campaignIds) {
        Map<Long, String> result = new LinkedHashMap<>();
        // Null or empty ids give an empty map without querying. Filled entries follow title order,
        // then id.
        if (campaignIds == null || campaignIds.isEmpty()) {
            return result;
        }
        List<Object[]> rows = getSession().createQuery("select c.id, c.title from Campaign c where c.id in (:ids)"
                + " order by c.title, c.id", Object[].class)
                .setParameterList("ids", campaignIds)
                .list();
        for (Object[] row : rows) {
            result.put((Long) row[0], (String) row[1]);
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Long, CampaignStatisticsDTO> getCampaignRunQuestionCount(CampaignStatsCountQuestion countQuestion) {
        Map<Long, CampaignStatisticsDTO> result = new LinkedHashMap<>();
        if (countQuestion.getCampaignIds() == null || countQuestion.getCampaignIds().isEmpty()) {
            return result;
        }
        Map<String, Object> params = new HashMap<>();
        // Data items point to runs and hits only by id values, so the run is matched in the where
        // clause and the hit through a subquery.
        StringBuilder hql = new StringBuilder("select r.id, c.id, count(i.id) from HitSubmissionDataItem i, Run r"
                + " join r.campaign c where i.runId = r.id and c.id in (:campaignIds) and i.type = :type");
        params.put("campaignIds", countQuestion.getCampaignIds());
        // Gold counts additional items; otherwise main items are counted.
        params.put("type", countQuestion.isGold() ? ContentItemSourceEnum.ADDITIONAL : ContentItemSourceEnum.MAIN);
        // Only when a date bound is given are items restricted to those whose hit is done and
        // completed within the period. Without dates every item counts, whatever its hit's status.
        if (countQuestion.getStartDate() != null || countQuestion.getEndDate() != null) {
            hql.append(" and exists (select h.id from AwsHit h where h.id = i.hitId and h.processingStatus = :done");
            params.put("done", AwsHitProcessingStatusEnum.DONE);
            appendPeriod(hql, params, "h.completionDate", countQuestion.getStartDate(), countQuestion.getEndDate());
            hql.append(")");
        }
        if (!appendRunFilter(hql, params, countQuestion.getIncludeDeletedRuns(), countQuestion.getRunTypes(),
                Boolean.TRUE.equals(countQuestion.getOnlySandboxData()), countQuestion.getTags(), countQuestion.getUserId())) {
            return result;
        }
        hql.append(" group by r.id, c.id");
        for (Object[] row : query(hql.toString(), Object[].class, params).list()) {
            CampaignStatisticsDTO dto = new CampaignStatisticsDTO();
            dto.setRunId((Long) row[0]);
            dto.setCampaignId((Long) row[1]);
            dto.setCountQuestion(number(row[2]));
            result.put(dto.getRunId(), dto);
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public int getCampaignHitCount(Long campaignId, Boolean includeDeletedRuns, RunTypeEnum runType, boolean sandbox) {
        Map<String, Object> params = new HashMap<>();
        StringBuilder hql = new StringBuilder("select count(h.id) from AwsHit h join h.run r where r.campaign.id = :campaignId");
        params.put("campaignId", campaignId);
        // runTypes yields null or a one-type set, never an empty one, so the filter cannot report
        // no match and its result goes unchecked. Tags and creator are not filtered.
        appendRunFilter(hql, params, includeDeletedRuns, runTypes(runType), sandbox, null, null);
        Long count = query(hql.toString(), Long.class, params).uniqueResult();
        return count == null ? 0 : count.intValue();
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Long, CampaignStatisticsDTO> getWorkSettingHitCount(Long workSettingId, Boolean includeDeletedRuns,
            RunTypeEnum runType, boolean sandbox) {
        Map<Long, CampaignStatisticsDTO> result = new HashMap<>();
        // A null work setting id gives an empty map. Otherwise the map holds one entry for that
        // id, with a hit count of 0 when nothing matches.
        if (workSettingId == null) {
            return result;
        }
        Map<String, Object> params = new HashMap<>();
        // The inner join on the question leaves out hits of campaigns without a question.
        StringBuilder hql = new StringBuilder("select count(h.id) from AwsHit h join h.run r join r.campaign c"
                + " join c.question q where q.workSetting.id = :workSettingId");
        params.put("workSettingId", workSettingId);
        appendRunFilter(hql, params, includeDeletedRuns, runTypes(runType), sandbox, null, null);
        Long count = query(hql.toString(), Long.class, params).uniqueResult();
        CampaignStatisticsDTO dto = new CampaignStatisticsDTO();
        dto.setHitCount(count == null ? 0L : count);
        result.put(workSettingId, dto);
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Long, CampaignStatisticsDTO> getCampaignRunHitCount(List<Long> campaignIds, Boolean includeDeletedRuns,
            String runTypes, boolean sandbox, String tags, Long userId) {
        Map<Long, CampaignStatisticsDTO> result = new LinkedHashMap<>();
        if (campaignIds == null || campaignIds.isEmpty()) {
            return result;
        }
        Map<String, Object> params = new HashMap<>();
        StringBuilder hql = new StringBuilder("select r.id, c.id, count(h.id) from AwsHit h join h.run r join r.campaign c"
                + " where c.id in (:campaignIds)");
        params.put("campaignIds", campaignIds);
        // The run types arrive as text and go through the String overload. Non-blank text naming
        // no run type becomes an empty set, which returns an empty map.
        if (!appendRunFilter(hql, params, includeDeletedRuns, runTypes, sandbox, tags, userId)) {
            return result;
        }
        hql.append(" group by r.id, c.id");
        for (Object[] row : query(hql.toString(), Object[].class, params).list()) {
            CampaignStatisticsDTO dto = new CampaignStatisticsDTO();
            dto.setRunId((Long) row[0]);
            dto.setCampaignId((Long) row[1]);
            dto.setHitCount(number(row[2]));
            result.put(dto.getRunId(), dto);
        }
        return result;
    }

    private static Set<RunTypeEnum> runTypes(RunTypeEnum runType) {
        // A null type means no type filter; otherwise the set holds just that type.
        return runType == null ? null : EnumSet.of(runType);
    }

    /**
     * The run types whose names the text contains; null (every type) when the text is blank.
     */
    private static Set<RunTypeEnum> parseRunTypes(String runTypes) {
        // Blank text turns the run-type filter off.
        if (StringUtils.isBlank(runTypes)) {
            return null;
        }
        Set<RunTypeEnum> result = EnumSet.noneOf(RunTypeEnum.class);
        for (RunTypeEnum type : RunTypeEnum.values()) {
            // Matching is by substring, so any separator works. A type whose name occurs inside
            // other listed text is also picked.
            if (runTypes.contains(type.name())) {
                result.add(type);
            }
        }
        return result;
    }

    private static boolean appendRunFilter(StringBuilder hql, Map<String, Object> params, Boolean includeDeletedRuns,
            String runTypes, boolean sandbox, String tags, Long userId) {
        return appendRunFilter(hql, params, includeDeletedRuns, parseRunTypes(runTypes), sandbox, tags, userId);
    }

    /**
     * Adds the conditions on the run "r"; false when no run can match.
     */
    private static boolean appendRunFilter(StringBuilder hql, Map<String, Object> params, Boolean includeDeletedRuns,
            Set<RunTypeEnum> runTypes, boolean sandbox, String tags, Long userId) {
        // Every query gets the sandbox condition, so sandbox and production data are never counted
        // together.
        hql.append(" and r.sandboxInd = :sandbox");
        params.put("sandbox", sandbox);
        // Deleted statuses are excluded unless the flag is exactly TRUE, so null excludes them
        // too. Runs with a null status are kept.
        if (!Boolean.TRUE.equals(includeDeletedRuns)) {
            hql.append(" and (r.status is null or r.status not in (:deletedStatuses))");
            params.put("deletedStatuses", RunStatusEnum.DELETED_STATUSES);
        }
        if (runTypes != null) {
            // An empty type set matches no run, so this returns false before any further clause is
            // added, and the caller skips the query.
            if (runTypes.isEmpty()) {
                return false;
            }
            hql.append(" and r.runType in (:runTypes)");
            params.put("runTypes", runTypes);
        }
        List<String> tagValues = splitTags(tags);
        if (!tagValues.isEmpty()) {
            // A run matches when it has at least one of the listed tags.
            hql.append(" and exists (select t.id from RunTag t where t.run.id = r.id and t.value in (:tags))");
            params.put("tags", tagValues);
        }
        if (userId != null) {
            hql.append(" and r.createdBy.id = :userId");
            params.put("userId", userId);
        }
        return true;
    }

    private static List<String> splitTags(String tags) {
        // Splits on commas, trims each tag, drops blank ones and removes duplicates in first-seen
        // order. For example ' a, b,,a ' gives [a, b].
        if (StringUtils.isBlank(tags)) {
            return Collections.emptyList();
        }
        Set<String> result = new LinkedHashSet<>();
        for (String tag : tags.split(",")) {
            if (StringUtils.isNotBlank(tag)) {
                result.add(tag.trim());
            }
        }
        return new ArrayList<>(result);
    }

    private static void appendPeriod(StringBuilder hql, Map<String, Object> params, String path, Date startDate, Date endDate) {
        // Bounds are inclusive and each is optional. The clause starts with ' and ', so the HQL
        // must already have a where condition. The fixed names periodStart and periodEnd allow one
        // period per query, since a second call would overwrite the values.
        if (startDate != null) {
            hql.append(" and ").append(path).append(" >= :periodStart");
            params.put("periodStart", startDate);
        }
        if (endDate != null) {
            hql.append(" and ").append(path).append(" <= :periodEnd");
            params.put("periodEnd", endDate);
        }
    }

    private <R> Query<R> query(String hql, Class<R> resultType, Map<String, Object> params) {
        Query<R> query = getSession().createQuery(hql, resultType);
        // Every map entry is bound, and Hibernate rejects parameter names the query does not
        // contain. A key must therefore be put only alongside the clause that uses it. Collections
        // are bound as lists so IN clauses expand.
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (param.getValue() instanceof Collection) {
                query.setParameterList(param.getKey(), (Collection<?>) param.getValue());
            } else {
                query.setParameter(param.getKey(), param.getValue());
            }
        }
        return query;
    }

    private static Long number(Object value) {
        // Aggregates such as SUM return null when no non-null value is added, which reads here as
        // 0.
        return value == null ? 0L : ((Number) value).longValue();
    }

    private static Double decimal(Object value) {
        // Null reads as 0.0, and any other numeric type is converted to double.
        return value == null ? 0D : ((Number) value).doubleValue();
    }
}
