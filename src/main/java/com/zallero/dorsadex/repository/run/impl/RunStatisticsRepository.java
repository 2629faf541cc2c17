/*
 * Computes statistics for runs straight from the database with Hibernate criteria and HQL: hits
 * completed per day, completion ratio, record counts, assignment counts, summed worker costs and
 * returned-hit counts. Methods that take criteria first narrow the hits with buildCriteria. They
 * then either project over those hits or reduce them to distinct run ids through runIds, and run a
 * second HQL query over WorkerDayActivity, HitSubmissionDataItem, Run, AwsHitAssignment or
 * AwsHitEvent. The uuid and id overloads skip the criteria and query by the given keys. A null or
 * empty key list gives zero or an empty result without a query, and maps built from grouped rows
 * leave out runs that have no matching rows.
 */
package com.zallero.dorsadex.repository.run.impl;

import com.zallero.dorsadex.repository.run.IRunStatisticsRepository;
import com.zallero.model.enums.ContentItemSourceEnum;
import com.zallero.repository.GenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.dto.RunStatisticDTO;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.model.enums.AwsHitEventType;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.springframework.stereotype.Repository;

/**
 * Statistics of runs computed from their hits, data items, assignments and worker activity. The
 * criteria given to it are criteria on the hits of the runs (for example "run.uuid").
 */
@Repository
public class RunStatisticsRepository extends GenericRepository<AwsHit, Long> implements IRunStatisticsRepository {

    /**
     * Formats tried in order by parseDate for text that is not all digits. Only the date-only
     * forms, which have no colon, make computeRecordsProcessed treat an end date as covering its
     * whole day.
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "MM/dd/yyyy"};

    /**
     * Delegates to computeRecordsProcessed with its arguments unchanged, exactly as
     * refreshRecordsProcessed does, so both return the same counts for the same input.
     */
    @Override
    public Map<LocalDateTime, String> getRecordsProcessed(String startDate, String endDate, Long userId,
            SimpleCriteriaBuilder criteria, TimeZone timeZone) {
        return computeRecordsProcessed(startDate, endDate, userId, criteria, timeZone);
    }

    /**
     * The class keeps no instance state between calls, so this recomputes from the database and
     * matches getRecordsProcessed.
     */
    @Override
    public Map<LocalDateTime, String> refreshRecordsProcessed(String startDate, String endDate, Long userId,
            SimpleCriteriaBuilder criteria, TimeZone timeZone) {
        return computeRecordsProcessed(startDate, endDate, userId, criteria, timeZone);
    }

    /**
     * Number of hits completed per day (in the user's time zone) between the two dates, for the
     * runs of the user that match the criteria.
     */
    private Map<LocalDateTime, String> computeRecordsProcessed(String startDate, String endDate, Long userId,
            SimpleCriteriaBuilder criteria, TimeZone timeZone) {
        // A null zone falls back to the JVM default zone, which then decides where each day
        // starts. A null criteria builder is replaced by SimpleCriteriaBuilder.getInstance, so
        // buildCriteria always receives a builder.
        TimeZone zone = timeZone == null ? TimeZone.getDefault() : timeZone;
        Criteria hits = buildCriteria(criteria == null ? SimpleCriteriaBuilder.getInstance() : criteria, true);
        // Only DONE hits with a completion date are counted, and the date bounds below compare
        // against that same completionDate.
        hits.add(Restrictions.eq("processingStatus", AwsHitProcessingStatusEnum.DONE));
        hits.add(Restrictions.isNotNull("completionDate"));
        // A blank bound parses to null and leaves that side of the range open. Text that does not
        // parse throws IllegalArgumentException before any query runs.
        Date from = parseDate(startDate);
        Date to = parseDate(endDate);
        // Reading endDate here cannot hit null, because to is non-null only when endDate is
        // non-blank. A date-only end such as yyyy-MM-dd or MM/dd/yyyy parses to midnight, so it
        // becomes an exclusive bound at midnight of the next day, which keeps every hit finished
        // during that day. Epoch millis and values with a time keep an inclusive bound at that
        // exact instant.
        boolean wholeEndDay = to != null && endDate.indexOf(':') < 0 && !StringUtils.isNumeric(endDate.trim());
        if (from != null) {
            hits.add(Restrictions.ge("completionDate", from));
        }
        if (to != null) {
            hits.add(wholeEndDay ? Restrictions.lt("completionDate", DateUtils.addDays(to, 1))
                    : Restrictions.le("completionDate", to));
        }
        // With a user id, hits are further limited to runs created by that user. When the user has
        // no runs, the call returns an empty map instead of running the hit query with an empty IN
        // list.
        if (userId != null) {
            List<Long> runIds = getSession().createQuery("select r.id from Run r where r.createdBy.id = :userId",
                    Long.class).setParameter("userId", userId).list();
            if (runIds.isEmpty()) {
                return new TreeMap<>();
            }
            hits.add(Restrictions.in("run.id", runIds));
        }
        // Only the completion instants are fetched, and they are grouped by day in Java so that
        // day boundaries follow the requested zone rather than the database's.
        hits.setProjection(Projections.property("completionDate"));
        @SuppressWarnings("unchecked")
        List<Date> dates = hits.list();
        DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(zone);
        // The TreeMap keeps days in ascending order, and days with no completed hits get no entry
        // at all.
        Map<LocalDateTime, Long> counts = new TreeMap<>();
        for (Date date : dates) {
            // withMillisOfDay(0) truncates to local midnight in the zone. Example: in a zone at
            // UTC+2, a hit finished at 23:30 UTC lands on the next local day, because it is 01:30
            // there.
            LocalDateTime day = new LocalDateTime(date.getTime(), dateTimeZone).withMillisOfDay(0);
            Long count = counts.get(day);
            counts.put(day, count == null ? 1L : count + 1);
        }
        // Counts are returned as decimal strings in the same day order; three hits on one day give
        // the value "3".
        Map<LocalDateTime, String> result = new TreeMap<>();
        for (Map.Entry<LocalDateTime, Long> entry : counts.entrySet()) {
            result.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return result;
    }

    /**
     * Blank text means no bound and gives null. All-digit text is read as milliseconds since the
     * epoch, and a digit string too large for a long throws NumberFormatException. Anything else,
     * including text with a leading minus sign, is tried against DATE_PATTERNS, and a miss becomes
     * an IllegalArgumentException that carries the ParseException.
     */
    private static Date parseDate(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        if (StringUtils.isNumeric(value.trim())) {
            return new Date(Long.parseLong(value.trim()));
        }
        try {
            return DateUtils.parseDate(value.trim(), DATE_PATTERNS);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unsupported date " + value, e);
        }
    }

    /**
     * Ids of the runs whose hits match the criteria.
     */
    @SuppressWarnings("unchecked")
    private List<Long> runIds(SimpleCriteriaBuilder criteria) {
        // The distinct projection lists each run id once even when many hits of a run match.
        // Callers treat an empty result as no matching run and return zero or an empty map.
        Criteria hits = buildCriteria(criteria, true);
        hits.setProjection(Projections.distinct(Projections.property("run.id")));
        return hits.list();
    }

    /**
     * With single, only runs whose own uuid is listed are returned; otherwise runs whose
     * rootRunUUID is listed are added too. Null or empty input gives an empty list, which
     * countRecords turns into zero without a query.
     */
    private List<Long> runIdsByUuids(boolean single, String... runUUIDs) {
        if (runUUIDs == null || runUUIDs.length == 0) {
            return new ArrayList<>();
        }
        String hql = single ? "select r.id from Run r where r.uuid in (:uuids)"
                : "select r.id from Run r where r.uuid in (:uuids) or r.rootRunUUID in (:uuids)";
        return getSession().createQuery(hql, Long.class)
                .setParameterList("uuids", Arrays.asList(runUUIDs))
                .list();
    }

    @Override
    public RunStatisticDTO getRunStats(SimpleCriteriaBuilder criteria) {
        List<Long> runIds = runIds(criteria);
        // All three costs start at zero, so the DTO returned when no run matches carries zeros
        // rather than nulls.
        RunStatisticDTO dto = new RunStatisticDTO();
        dto.setReward(BigDecimal.ZERO);
        dto.setBonus(BigDecimal.ZERO);
        dto.setLiability(BigDecimal.ZERO);
        if (runIds.isEmpty()) {
            return dto;
        }
        // An aggregate without group by yields one row. When no activity row exists the sums are
        // null, and fillCosts maps each null to zero.
        Object[] sums = getSession().createQuery("select sum(a.reward), sum(a.bonus), sum(a.liability)"
                + " from WorkerDayActivity a where a.runId in (:runIds)", Object[].class)
                .setParameterList("runIds", runIds)
                .uniqueResult();
        fillCosts(dto, sums, 0);
        return dto;
    }

    /**
     * Reads reward, bonus and liability from three consecutive cells starting at offset: 0 for the
     * single sum row of getRunStats, and 1 for grouped rows whose first cell is the run key. A
     * null row sets all three to zero.
     */
    private static void fillCosts(RunStatisticDTO dto, Object[] row, int offset) {
        dto.setReward(decimal(row == null ? null : row[offset]));
        dto.setBonus(decimal(row == null ? null : row[offset + 1]));
        dto.setLiability(decimal(row == null ? null : row[offset + 2]));
    }

    private static BigDecimal decimal(Object value) {
        // The value passes through double, so its scale follows Double.toString: a sum of 12.50
        // becomes 12.5, and fractions that a double cannot hold exactly are first rounded to the
        // nearest double.
        return value == null ? BigDecimal.ZERO : BigDecimal.valueOf(((Number) value).doubleValue());
    }

    @Override
    public Double getCompletedSubmissionRatio(SimpleCriteriaBuilder criteria) {
        // The denominator is the number of distinct non-disposed hits that match the criteria. A
        // zero total returns 0 rather than dividing by zero.
        Criteria all = buildCriteria(criteria, true);
        all.add(Restrictions.eq("disposed", false));
        all.setProjection(Projections.countDistinct("id"));
        long total = ((Number) all.uniqueResult()).longValue();
        if (total == 0) {
            return 0d;
        }
        // A second criteria object is built because the first already carries its own projection.
        // The numerator is the subset of the same hits whose status is DONE. Example: 3 done out
        // of 4 gives 0.75.
        Criteria done = buildCriteria(criteria, true);
        done.add(Restrictions.eq("disposed", false));
        done.add(Restrictions.eq("processingStatus", AwsHitProcessingStatusEnum.DONE));
        done.setProjection(Projections.countDistinct("id"));
        long completed = ((Number) done.uniqueResult()).longValue();
        return (double) completed / total;
    }

    @Override
    public Long getRunRecordsCount(Boolean processed, Boolean gold, SimpleCriteriaBuilder criteria) {
        // A null flag counts as false, so a null processed or gold does not filter.
        return countRecords(Boolean.TRUE.equals(processed), Boolean.TRUE.equals(gold), runIds(criteria));
    }

    @Override
    public Long getRunRecordsCount(boolean processed, boolean gold, boolean single, String... runUUIDs) {
        return countRecords(processed, gold, runIdsByUuids(single, runUUIDs));
    }

    /**
     * Main data items of the runs; processed ones belong to completed hits, gold ones are marked gold.
     */
    private Long countRecords(boolean processed, boolean gold, Collection<Long> runIds) {
        // With no run ids the count is zero and no query runs.
        if (runIds.isEmpty()) {
            return 0L;
        }
        StringBuilder hql = new StringBuilder("select count(i.id) from HitSubmissionDataItem i"
                + " where i.runId in (:runIds) and i.type = :main");
        // The two optional clauses are appended independently, so gold and processed together
        // combine with AND.
        if (gold) {
            hql.append(" and i.markedGold = true");
        }
        if (processed) {
            hql.append(" and exists (select h.id from AwsHit h where h.id = i.hitId and h.processingStatus = :done)");
        }
        Query<Long> query = getSession().createQuery(hql.toString(), Long.class)
                .setParameterList("runIds", runIds)
                .setParameter("main", ContentItemSourceEnum.MAIN);
        // The done parameter is bound only when its clause was appended. Hibernate rejects binding
        // a name that the query text does not contain, so both checks must stay in step.
        if (processed) {
            query.setParameter("done", AwsHitProcessingStatusEnum.DONE);
        }
        // A null from the query is still turned into 0L.
        Long count = query.uniqueResult();
        return count == null ? 0L : count;
    }

    @Override
    public Long getAggregatedTotalRecordsCount(String... runUUIDs) {
        if (runUUIDs == null || runUUIDs.length == 0) {
            return 0L;
        }
        // coalesce makes a run with no recordCount add 0. When no uuid matches, sum yields null
        // and 0L is returned. A uuid listed twice still matches its run once, so its count is not
        // summed twice.
        Long total = getSession().createQuery("select sum(coalesce(r.recordCount, 0)) from Run r"
                + " where r.uuid in (:uuids)", Long.class)
                .setParameterList("uuids", Arrays.asList(runUUIDs))
                .uniqueResult();
        return total == null ? 0L : total;
    }

    @Override
    public Long getTotalRecordsCount(SimpleCriteriaBuilder criteria) {
        // Same sum as getAggregatedTotalRecordsCount, but over the runs found through the hit
        // criteria.
        List<Long> runIds = runIds(criteria);
        if (runIds.isEmpty()) {
            return 0L;
        }
        Long total = getSession().createQuery("select sum(coalesce(r.recordCount, 0)) from Run r"
                + " where r.id in (:ids)", Long.class)
                .setParameterList("ids", runIds)
                .uniqueResult();
        return total == null ? 0L : total;
    }

    @Override
    public Map<String, Long> getMultipleTotalRecordsCount(String... runUUIDs) {
        Map<String, Long> result = new HashMap<>();
        if (runUUIDs == null || runUUIDs.length == 0) {
            return result;
        }
        // Each found run maps its uuid to its record count, with a null count read as 0. Listed
        // uuids that match no run are left out of the map.
        List<Object[]> rows = getSession().createQuery("select r.uuid, coalesce(r.recordCount, 0) from Run r"
                + " where r.uuid in (:uuids)", Object[].class)
                .setParameterList("uuids", Arrays.asList(runUUIDs))
                .list();
        for (Object[] row : rows) {
            result.put((String) row[0], ((Number) row[1]).longValue());
        }
        return result;
    }

    /**
     * The approved branch adds an :approved parameter, so callers must bind it exactly when
     * answered is false.
     */
    private static String processedCondition(boolean answered) {
        // Answered assignments were submitted by a worker; accepted ones were approved.
        return answered ? " and a.submitTime is not null" : " and a.status = :approved";
    }

    @Override
    public Map<Long, Long> getProcessedAssignmentCount(boolean answered, Long... runIds) {
        if (runIds == null || runIds.length == 0) {
            return new HashMap<>();
        }
        // Grouping by run id gives one row per run with at least one counted assignment. Runs with
        // none are absent from the map rather than mapped to zero.
        Query<Object[]> query = getSession().createQuery("select h.run.id, count(a.id) from AwsHitAssignment a"
                + " join a.awsHit h where h.run.id in (:ids)" + processedCondition(answered)
                + " group by h.run.id", Object[].class)
                .setParameterList("ids", Arrays.asList(runIds));
        // Bound only in the approved case, to match the clause that processedCondition appended.
        if (!answered) {
            query.setParameter("approved", AwsHitAssignmentProcessingStatus.APPROVED);
        }
        return toLongMap(query.list());
    }

    @Override
    public Map<String, Long> getProcessedAssignmentCount(boolean answered, String... runUUIDs) {
        if (runUUIDs == null || runUUIDs.length == 0) {
            return new HashMap<>();
        }
        // Same count, keyed by run uuid through a join from the hit to its run.
        Query<Object[]> query = getSession().createQuery("select r.uuid, count(a.id) from AwsHitAssignment a"
                + " join a.awsHit h join h.run r where r.uuid in (:uuids)" + processedCondition(answered)
                + " group by r.uuid", Object[].class)
                .setParameterList("uuids", Arrays.asList(runUUIDs));
        if (!answered) {
            query.setParameter("approved", AwsHitAssignmentProcessingStatus.APPROVED);
        }
        return toStringMap(query.list());
    }

    @Override
    public Map<Long, Long> getTotalAssignmentCount(Long... runIds) {
        if (runIds == null || runIds.length == 0) {
            return new HashMap<>();
        }
        // Counts every assignment on the hits of each run, with no status condition. Runs without
        // assignments are absent.
        return toLongMap(getSession().createQuery("select h.run.id, count(a.id) from AwsHitAssignment a"
                + " join a.awsHit h where h.run.id in (:ids) group by h.run.id", Object[].class)
                .setParameterList("ids", Arrays.asList(runIds))
                .list());
    }

    @Override
    public Map<String, Long> getTotalAssignmentCount(String... runUUIDs) {
        if (runUUIDs == null || runUUIDs.length == 0) {
            return new HashMap<>();
        }
        return toStringMap(getSession().createQuery("select r.uuid, count(a.id) from AwsHitAssignment a"
                + " join a.awsHit h join h.run r where r.uuid in (:uuids) group by r.uuid", Object[].class)
                .setParameterList("uuids", Arrays.asList(runUUIDs))
                .list());
    }

    @Override
    public Map<Long, Long> getMultipleTaskProcessedRecordsCountByIds(Collection<Long> runIds) {
        if (runIds == null || runIds.isEmpty()) {
            return new HashMap<>();
        }
        // Per-run form of the processed branch of countRecords: main data items whose hit is DONE,
        // keyed by run id.
        return toLongMap(getSession().createQuery("select i.runId, count(i.id) from HitSubmissionDataItem i"
                + " where i.runId in (:ids) and i.type = :main"
                + " and exists (select h.id from AwsHit h where h.id = i.hitId and h.processingStatus = :done)"
                + " group by i.runId", Object[].class)
                .setParameterList("ids", runIds)
                .setParameter("main", ContentItemSourceEnum.MAIN)
                .setParameter("done", AwsHitProcessingStatusEnum.DONE)
                .list());
    }

    @Override
    public Map<Long, RunStatisticDTO> getMultipleRunStats(Long... runIds) {
        Map<Long, RunStatisticDTO> result = new HashMap<>();
        if (runIds == null || runIds.length == 0) {
            return result;
        }
        // Each row holds the run id followed by the three sums, so fillCosts reads from offset 1.
        // Runs with no activity rows get no entry.
        List<Object[]> rows = getSession().createQuery("select a.runId, sum(a.reward), sum(a.bonus), sum(a.liability)"
                + " from WorkerDayActivity a where a.runId in (:ids) group by a.runId", Object[].class)
                .setParameterList("ids", Arrays.asList(runIds))
                .list();
        for (Object[] row : rows) {
            RunStatisticDTO dto = new RunStatisticDTO();
            fillCosts(dto, row, 1);
            result.put((Long) row[0], dto);
        }
        return result;
    }

    @Override
    public Map<String, RunStatisticDTO> getMultipleRunStats(String... runUUIDs) {
        Map<String, RunStatisticDTO> result = new HashMap<>();
        if (runUUIDs == null || runUUIDs.length == 0) {
            return result;
        }
        // Keyed by the runUUID stored on the activity rows themselves, with no join to Run.
        List<Object[]> rows = getSession().createQuery("select a.runUUID, sum(a.reward), sum(a.bonus), sum(a.liability)"
                + " from WorkerDayActivity a where a.runUUID in (:uuids) group by a.runUUID", Object[].class)
                .setParameterList("uuids", Arrays.asList(runUUIDs))
                .list();
        for (Object[] row : rows) {
            RunStatisticDTO dto = new RunStatisticDTO();
            fillCosts(dto, row, 1);
            result.put((String) row[0], dto);
        }
        return result;
    }

    @Override
    public Map<String, Long> getMultipleRunReturnedRecords(SimpleCriteriaBuilder criteria) {
        List<Long> runIds = runIds(criteria);
        if (runIds.isEmpty()) {
            return new HashMap<>();
        }
        // count(distinct e.hit.id) counts a hit once per run even when it was returned several
        // times or by several workers.
        return toStringMap(getSession().createQuery("select r.uuid, count(distinct e.hit.id) from AwsHitEvent e"
                + " join e.hit h join h.run r where r.id in (:ids) and e.eventType = :returned group by r.uuid",
                Object[].class)
                .setParameterList("ids", runIds)
                .setParameter("returned", AwsHitEventType.RETURNED)
                .list());
    }

    @Override
    public Long getRunReturnedRecords(SimpleCriteriaBuilder criteria) {
        // No event is excluded here.
        return countReturned(criteria, null);
    }

    @Override
    public long getPreviousSubmissionReturnPercentage(Long excludedEventId, SimpleCriteriaBuilder criteria) {
        // Returns the count from countReturned with the given notification's returns left out.
        return countReturned(criteria, excludedEventId);
    }

    /**
     * Hits of the matching runs that workers returned; when a notification is given, its worker's
     * return of its hit is left out.
     */
    private Long countReturned(SimpleCriteriaBuilder criteria, Long excludedEventId) {
        List<Long> runIds = runIds(criteria);
        if (runIds.isEmpty()) {
            return 0L;
        }
        // Counts distinct hits, so a hit returned by several workers counts once.
        String hql = "select count(distinct e.hit.id) from AwsHitEvent e join e.hit h"
                + " where h.run.id in (:ids) and e.eventType = :returned";
        if (excludedEventId != null) {
            // The subquery picks every RETURNED event on the notification's hit by the
            // notification's worker. With those left out, the hit still counts only if another
            // worker returned it. Example: if workers A and B both returned a hit and the
            // notification is A's, the hit counts through B's event; if only A returned it, it
            // does not count.
            hql += " and e.id not in (select x.id from AwsHitEvent x, AwsEventNotification n where n.id = :excluded"
                    + " and x.hit = n.hit and x.workerId = n.workerId and x.eventType = :returned)";
        }
        Query<Long> query = getSession().createQuery(hql, Long.class)
                .setParameterList("ids", runIds)
                .setParameter("returned", AwsHitEventType.RETURNED);
        // Bound only when the exclusion clause was appended, for the same reason as in
        // countRecords.
        if (excludedEventId != null) {
            query.setParameter("excluded", excludedEventId);
        }
        Long count = query.uniqueResult();
        return count == null ? 0L : count;
    }

    /**
     * Expects cell 0 to hold a Long key and cell 1 a count of any numeric type.
     */
    private static Map<Long, Long> toLongMap(List<Object[]> rows) {
        Map<Long, Long> result = new HashMap<>();
        for (Object[] row : rows) {
            result.put((Long) row[0], ((Number) row[1]).longValue());
        }
        return result;
    }

    /**
     * Same as toLongMap, but cell 0 must hold a String key such as a run uuid.
     */
    private static Map<String, Long> toStringMap(List<Object[]> rows) {
        Map<String, Long> result = new HashMap<>();
        for (Object[] row : rows) {
            result.put((String) row[0], ((Number) row[1]).longValue());
        }
        return result;
    }
}
