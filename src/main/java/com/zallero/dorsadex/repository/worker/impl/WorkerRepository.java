/*
 * Runs Hibernate queries over workers and their submitted work: lookups by native worker id,
 * counts of qualification-training answers, the pool of active, unblocked, licensed workers to
 * notify, per-worker answer value distributions, the activity-log task listing with its count, and
 * bulk updates. All notification lookups go through notificationQuery. It writes one numbered
 * exists clause per qualification requirement, then binds the parameters in a second loop that
 * must follow the same conditions. The answer distributions share distribution, which receives the
 * run, campaign or work-setting scope as an HQL fragment. The task listing and its count both
 * build their filter with taskCriteria, so they agree on the rows.
 */
package com.zallero.dorsadex.repository.worker.impl;

import com.zallero.dorsadex.repository.worker.IWorkerRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.dto.QualificationRequirementDTO;
import com.zallero.worker.model.Worker;
import com.zallero.worker.model.WorkerDTO;
import com.zallero.worker.model.WorkerHitsDto;
import com.zallero.worker.model.enums.WorkerEnvironmentEnum;
import com.zallero.worker.model.enums.WorkerStatusEnum;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.time.DateUtils;
import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class WorkerRepository extends GenericRepository<Worker, Long> implements IWorkerRepository {

    @Override
    public List<Worker> findByNativeIds(Collection<String> nativeWorkerIds) {
        // Null or empty input returns a new empty list and runs no query.
        if (nativeWorkerIds == null || nativeWorkerIds.isEmpty()) {
            return new ArrayList<>();
        }
        // The fetch join loads every worker's qualifications in the same query but yields one row
        // per qualification, so distinct folds those rows back into one Worker each.
        return getSession().createQuery("select distinct w from Worker w left join fetch w.workerQualifications"
                + " where w.nativeWorkerId in (:ids)", Worker.class)
                .setParameterList("ids", nativeWorkerIds)
                .list();
    }

    @Override
    public Worker getByNativeId(String nativeWorkerId) {
        // When several workers share a native id, ordering by id and keeping one row returns the
        // lowest id; no match gives null.
        List<Worker> result = getSession().createQuery("from Worker w where w.nativeWorkerId = :id order by w.id",
                Worker.class)
                .setParameter("id", nativeWorkerId)
                .setMaxResults(1)
                .list();
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    public WorkerDTO getWorkerDTOByNativeId(String nativeWorkerId) {
        // The constructor expression builds the DTO from id and native id alone, so no Worker
        // entity is loaded; same lowest-id and null-on-miss rule as getByNativeId.
        List<WorkerDTO> result = getSession().createQuery("select new " + WorkerDTO.class.getName()
                + "(w.id, w.nativeWorkerId) from Worker w where w.nativeWorkerId = :id order by w.id", WorkerDTO.class)
                .setParameter("id", nativeWorkerId)
                .setMaxResults(1)
                .list();
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    public Long countWorkerAnswersForCampaignQualification(String nativeWorkerId, Long campaignId) {
        // Counts only submitted assignments (submitTime set) by this worker on HITs of the
        // campaign's runs whose description marks qualification training; count yields 0, not
        // null, when nothing matches.
        return getSession().createQuery("select count(a.id) from AwsHitAssignment a join a.awsHit h join h.run r"
                + " join r.description d where a.workerNativeId = :workerId and r.campaign.id = :campaignId"
                + " and d.qualificationTraining = true and a.submitTime is not null", Long.class)
                .setParameter("workerId", nativeWorkerId)
                .setParameter("campaignId", campaignId)
                .uniqueResult();
    }

    @Override
    public Long countWorkerAnswersForWorkSettingQualification(String nativeWorkerId, Long workSettingId) {
        // Same count as the campaign variant, but the scope comes through the run's question to
        // its work setting.
        return getSession().createQuery("select count(a.id) from AwsHitAssignment a join a.awsHit h join h.run r"
                + " join r.description d join r.question q where a.workerNativeId = :workerId"
                + " and q.workSetting.id = :workSettingId and d.qualificationTraining = true"
                + " and a.submitTime is not null", Long.class)
                .setParameter("workerId", nativeWorkerId)
                .setParameter("workSettingId", workSettingId)
                .uniqueResult();
    }

    /**
     * Active workers of the license in the environment who are not blocked there and, when given,
     * meet every qualification requirement.
     */
    private <R> Query<R> notificationQuery(String select, Class<R> type,
            Collection<QualificationRequirementDTO> requirements, String licenseUUID, boolean sandbox) {
        // Base filter: status ACTIVE, not blocked in the chosen environment (coalesce treats a
        // null block flag as not blocked), and a license link for this UUID whose environment is
        // the chosen one or BOTH.
        StringBuilder hql = new StringBuilder(select).append(" from Worker w where w.workerStatus = :active")
                .append(sandbox ? " and coalesce(w.blockedInSandbox, false) = false"
                        : " and coalesce(w.blockedInProduction, false) = false")
                .append(" and exists (select wl.id from WorkerLicense wl where wl.worker.id = w.id")
                .append(" and wl.license.uuid = :licenseUUID and wl.environment in (:environments))");
        // The requirements go into an indexed list so that clause i and the bindings of index i
        // below refer to the same requirement; null behaves as no requirements.
        List<QualificationRequirementDTO> conditions = requirements == null
                ? new ArrayList<QualificationRequirementDTO>() : new ArrayList<>(requirements);
        for (int i = 0; i < conditions.size(); i++) {
            QualificationRequirementDTO requirement = conditions.get(i);
            // A requirement without a comparator type is treated as Exists.
            String comparator = requirement.getComparatorType() == null ? "Exists" : requirement.getComparatorType().name();
            boolean absent = "DoesNotExist".equals(comparator);
            // Each clause looks for this worker's qualification record for the requirement's
            // qualification in the same environment as the query, negated for DoesNotExist; a null
            // sandbox flag on the record counts as production.
            hql.append(absent ? " and not exists" : " and exists")
                    .append(" (select q.id from WorkerQualification q where q.worker.id = w.id")
                    .append(" and q.qualification.id = :qualification").append(i)
                    .append(" and coalesce(q.sandboxInd, false) = :sandbox");
            // A score test is added only for the six ordering comparators with a non-null value,
            // so any other comparator just requires the qualification; e.g. GreaterThanOrEqualTo,
            // value 80, index 1 appends "and q.score >= :value1" and binds 80 to value1.
            String operator = operator(comparator);
            if (operator != null && requirement.getValue() != null && !absent) {
                hql.append(" and q.score ").append(operator).append(" :value").append(i);
            }
            hql.append(")");
        }
        // The environment list is SANDBOX or PRODUCTION per the flag, plus BOTH.
        Query<R> query = getSession().createQuery(hql.toString(), type)
                .setParameter("active", WorkerStatusEnum.ACTIVE)
                .setParameter("licenseUUID", licenseUUID)
                .setParameterList("environments", Arrays.asList(
                        sandbox ? WorkerEnvironmentEnum.SANDBOX : WorkerEnvironmentEnum.PRODUCTION,
                        WorkerEnvironmentEnum.BOTH));
        // :sandbox exists in the HQL only when at least one requirement clause was written, and
        // Hibernate rejects binding a name the query does not contain.
        if (!conditions.isEmpty()) {
            query.setParameter("sandbox", sandbox);
        }
        // These bindings must repeat the conditions of the clause loop exactly; a value bound
        // without its score test, or a score test left unbound, makes the query fail.
        for (int i = 0; i < conditions.size(); i++) {
            QualificationRequirementDTO requirement = conditions.get(i);
            query.setParameter("qualification" + i, requirement.getQualificationId());
            String comparator = requirement.getComparatorType() == null ? "Exists" : requirement.getComparatorType().name();
            if (operator(comparator) != null && requirement.getValue() != null && !"DoesNotExist".equals(comparator)) {
                query.setParameter("value" + i, requirement.getValue());
            }
        }
        return query;
    }

    /**
     * Maps a comparator name to its HQL score operator; Exists, DoesNotExist and any other name
     * give null.
     */
    private static String operator(String comparator) {
        switch (comparator) {
            case "EqualTo":
                return "=";
            case "NotEqualTo":
                return "<>";
            case "GreaterThan":
                return ">";
            case "GreaterThanOrEqualTo":
                return ">=";
            case "LessThan":
                return "<";
            case "LessThanOrEqualTo":
                return "<=";
            default:
                return null;
        }
    }

    @Override
    public List<Worker> getAllQualifiedWorkersForNotification(Collection<QualificationRequirementDTO> requirements,
            String licenseUUID, boolean sandbox) {
        // Returns full Worker entities that match the base filter and every requirement.
        return notificationQuery("select w", Worker.class, requirements, licenseUUID, sandbox).list();
    }

    @Override
    public List<Worker> getAllWorkersForNotification(String licenseUUID, boolean sandbox) {
        // With no requirements this is every active worker licensed and not blocked in the
        // environment.
        return notificationQuery("select w", Worker.class, null, licenseUUID, sandbox).list();
    }

    @Override
    public Long getCountAllQualifiedWorkers(Collection<QualificationRequirementDTO> requirements, String licenseUUID,
            boolean sandbox) {
        // Same filter as getAllQualifiedWorkersForNotification, counted in the database instead of
        // loading workers.
        return notificationQuery("select count(w.id)", Long.class, requirements, licenseUUID, sandbox).uniqueResult();
    }

    /**
     * How many times the worker gave each answer value in the scope, in the last days.
     */
    private Map<String, Integer> distribution(String scope, String scopeParameter, Object scopeValue, String workerNativeId,
            Boolean gold, int lastDays, AwsHitAssignmentProcessingStatus status) {
        // The scope fragment is spliced in as written, so it must use the run alias r and the
        // parameter named by scopeParameter.
        StringBuilder hql = new StringBuilder("select ans.formInputValue, count(ans.id) from AwsHitAssignmentAnswer ans"
                + " join ans.awsHitAssignment a join a.awsHit h join h.run r"
                + " where a.workerNativeId = :workerId and ").append(scope);
        // Null gold means no gold filter; false also keeps answers whose gold flag is null.
        if (gold != null) {
            hql.append(gold ? " and ans.gold = true" : " and (ans.gold is null or ans.gold = false)");
        }
        if (status != null) {
            hql.append(" and a.status = :status");
        }
        // lastDays of zero or less means no time limit; e.g. 7 keeps assignments submitted since
        // now minus 7 days.
        if (lastDays > 0) {
            hql.append(" and a.submitTime >= :since");
        }
        hql.append(" group by ans.formInputValue");
        // Optional parameters are bound under the same conditions that appended their clauses.
        Query<Object[]> query = getSession().createQuery(hql.toString(), Object[].class)
                .setParameter("workerId", workerNativeId)
                .setParameter(scopeParameter, scopeValue);
        if (status != null) {
            query.setParameter("status", status);
        }
        if (lastDays > 0) {
            query.setParameter("since", DateUtils.addDays(new Date(), -lastDays));
        }
        Map<String, Integer> result = new HashMap<>();
        for (Object[] row : query.list()) {
            // Answers with a null value are counted under the empty-string key; the database count
            // arrives as a Number and is narrowed to int.
            result.put(row[0] == null ? "" : (String) row[0], ((Number) row[1]).intValue());
        }
        return result;
    }

    @Override
    public Map<String, Integer> getAnswerDistributionStatistic(String workerNativeId, Long runId, Long campaignId,
            Boolean gold, int lastDays) {
        // A run id takes precedence and the campaign id is used only when it is null; these
        // all-answer statistics apply no assignment status filter.
        return runId != null
                ? distribution("r.id = :scope", "scope", runId, workerNativeId, gold, lastDays, null)
                : distribution("r.campaign.id = :scope", "scope", campaignId, workerNativeId, gold, lastDays, null);
    }

    @Override
    public Map<String, Integer> getAnswerDistributionWorkSettingStatistic(String workerNativeId, Long workSettingId,
            Boolean gold, int lastDays) {
        // Scoped through the run's question to its work setting, with no status filter.
        return distribution("r.question.workSetting.id = :scope", "scope", workSettingId, workerNativeId, gold,
                lastDays, null);
    }

    @Override
    public Map<String, Integer> getGoldAnswerDistributionStatistic(String workerNativeId, Long runId, Long campaignId,
            int lastDays, AwsHitAssignmentProcessingStatus status) {
        // Counts gold answers only, optionally limited to assignments in the given processing
        // status; run scope wins over campaign scope as in getAnswerDistributionStatistic.
        return runId != null
                ? distribution("r.id = :scope", "scope", runId, workerNativeId, Boolean.TRUE, lastDays, status)
                : distribution("r.campaign.id = :scope", "scope", campaignId, workerNativeId, Boolean.TRUE, lastDays,
                        status);
    }

    @Override
    public Map<String, Integer> getGoldAnswerDistributionWorkSettingStatistic(String workerNativeId, Long workSettingId,
            int lastDays, AwsHitAssignmentProcessingStatus status) {
        // Gold-only counterpart of the work-setting distribution, with the optional status filter.
        return distribution("r.question.workSetting.id = :scope", "scope", workSettingId, workerNativeId, Boolean.TRUE,
                lastDays, status);
    }

    /**
     * Both the task list and its count build their filter here, so they apply the same conditions
     * to aliases w, r and c.
     */
    private static HqlCriteria taskCriteria(SimpleCriteriaBuilder criteria) {
        return HqlCriteria.forAlias("w").alias("r").alias("c").with(criteria);
    }

    /**
     * The tasks a worker submitted, from the activity log (alias "w") with its run ("r") and the
     * run's campaign ("c").
     */
    @Override
    public List<WorkerHitsDto> getWorkerTaskByCriteria(SimpleCriteriaBuilder criteria) {
        // Paging is applied only when the criteria give it. Without an ordering from the criteria,
        // the newest submissions come first.
        HqlCriteria where = taskCriteria(criteria);
        Query<Object[]> query = where.bind(getSession().createQuery("select w.hitId, w.runUUID, c.title, w.campaignId,"
                + " w.submitTime, w.workerActivityLogType, w.workerMajorityCount, w.totalMajorityCount,"
                + " w.rightGoldAnswers, w.wrongGoldAnswers, w.spendTime"
                + " from WorkerActivityLog w, Run r left join r.campaign c where r.uuid = w.runUUID" + where.and()
                + (where.orderBy().isEmpty() ? " order by w.submitTime desc" : where.orderBy()), Object[].class));
        if (criteria != null && criteria.getFirstResult() != null) {
            query.setFirstResult(criteria.getFirstResult());
        }
        if (criteria != null && criteria.getLimit() != null) {
            query.setMaxResults(criteria.getLimit());
        }
        List<WorkerHitsDto> result = new ArrayList<>();
        for (Object[] row : query.list()) {
            WorkerHitsDto dto = new WorkerHitsDto();
            dto.setHitId((String) row[0]);
            dto.setRunUUID((String) row[1]);
            dto.setCampaignName((String) row[2]);
            // The campaign id is turned into text, and the campaign title fills both the campaign
            // and the step-campaign name.
            dto.setStepCampaignId(row[3] == null ? null : String.valueOf(row[3]));
            dto.setStepCampaignName((String) row[2]);
            dto.setSubmitTime((Date) row[4]);
            dto.setHitStatus(row[5] == null ? null : String.valueOf(row[5]));
            int workerMajority = ((Number) row[6]).intValue();
            int totalMajority = ((Number) row[7]).intValue();
            // Majority is shown as a fraction text, e.g. worker 3 of total 5 gives "3/5"; a total
            // of 0 gives null.
            dto.setMajorityPercentInfo(totalMajority == 0 ? null : workerMajority + "/" + totalMajority);
            int right = ((Number) row[8]).intValue();
            int wrong = ((Number) row[9]).intValue();
            // Gold accuracy is a share from 0 to 1: 3 right and 1 wrong give 0.75; no gold answers
            // gives 0.
            dto.setGoldAccuracy(right + wrong == 0 ? 0d : (double) right / (right + wrong));
            dto.setSpendTime(((Number) row[10]).longValue());
            result.add(dto);
        }
        return result;
    }

    @Override
    public int getWorkerTaskCountByCriteria(SimpleCriteriaBuilder criteria) {
        HqlCriteria where = taskCriteria(criteria);
        // Same joins and filter as the listing, without ordering or paging; a null count is
        // reported as 0.
        Long count = where.bind(getSession().createQuery("select count(w.id) from WorkerActivityLog w, Run r"
                + " left join r.campaign c where r.uuid = w.runUUID" + where.and(), Long.class)).uniqueResult();
        return count == null ? 0 : count.intValue();
    }

    @Override
    public int markActivitiesIgnoredByAvailabilityCheck(String campaignUuid, Collection<String> nativeWorkerIds) {
        // Empty input marks nothing and returns 0 without a query.
        if (nativeWorkerIds == null || nativeWorkerIds.isEmpty()) {
            return 0;
        }
        // The UUID is matched against both campaignUUID and runUUID, and rows already flagged are
        // skipped, so the returned count is just the newly marked rows.
        return getSession().createQuery("update WorkerActivityLog w set w.ignoredByAvailabilityCheck = true"
                + " where (w.campaignUUID = :uuid or w.runUUID = :uuid) and w.nativeWorkerId in (:workerIds)"
                + " and w.ignoredByAvailabilityCheck = false")
                .setParameter("uuid", campaignUuid)
                .setParameterList("workerIds", nativeWorkerIds)
                .executeUpdate();
    }

    @Override
    public void markWorkerInactive(Collection<String> nativeWorkerIds) {
        if (nativeWorkerIds == null || nativeWorkerIds.isEmpty()) {
            return;
        }
        // A bulk HQL update goes straight to the database, so Worker entities already loaded in
        // the session keep their old status until refreshed.
        getSession().createQuery("update Worker w set w.workerStatus = :inactive where w.nativeWorkerId in (:ids)")
                .setParameter("inactive", WorkerStatusEnum.INACTIVE)
                .setParameterList("ids", nativeWorkerIds)
                .executeUpdate();
    }
}
