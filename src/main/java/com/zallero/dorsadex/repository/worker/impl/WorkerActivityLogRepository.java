/*
 * Reads and updates per-task worker activity logs, which carry run and campaign ids and UUIDs, the
 * worker's native id, an assignment id and accept and submit times. Each method runs direct HQL on
 * the current session. The queries cover the accept and submit pairs used for spent time on one
 * day of a worker's run, latest submission times per run with or without the steps rooted in it,
 * task counts, the latest assignment and per-task response times. switchCampaign moves all logs of
 * a run to another campaign the same way WorkerDayActivityRepository.switchCampaign does for daily
 * activity.
 */
package com.zallero.dorsadex.repository.worker.impl;

import com.zallero.dorsadex.repository.worker.IWorkerActivityLogRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.Run;
import com.zallero.worker.model.WorkerActivityLog;
import com.zallero.worker.model.WorkerDayActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class WorkerActivityLogRepository extends GenericRepository<WorkerActivityLog, Long> implements IWorkerActivityLogRepository {

    /**
     * Accept and submit times of the worker's submitted logs of the activity's run and day, after
     * the given log.
     */
    @Override
    public Map<Long, Pair<Date, Date>> getActivityLogDatesForSpentTimeCalculation(WorkerDayActivity wda,
            Long latestActivityLogId) {
        // A missing creation date means today. The window runs from midnight of that day, in the
        // default time zone, up to but excluding the next midnight; a 14:30 creation time gives
        // 00:00 of that day through 00:00 of the next.
        Date day = wda.getCreationDate() == null ? new Date() : wda.getCreationDate();
        Date dayStart = DateUtils.truncate(day, Calendar.DAY_OF_MONTH);
        Date dayEnd = DateUtils.addDays(dayStart, 1);
        // Only logs with an id above latestActivityLogId are read, so a caller can pass the last
        // id it already counted; null means from 0. Both timestamps must be present and the submit
        // time must fall in the day.
        List<Object[]> rows = getSession().createQuery("select w.id, w.acceptTime, w.submitTime from WorkerActivityLog w"
                + " where w.nativeWorkerId = :workerId and w.runUUID = :runUuid and w.id > :lastId"
                + " and w.acceptTime is not null and w.submitTime is not null"
                + " and w.submitTime >= :dayStart and w.submitTime < :dayEnd order by w.id", Object[].class)
                .setParameter("workerId", wda.getNativeWorkerId())
                .setParameter("runUuid", wda.getRunUUID())
                .setParameter("lastId", latestActivityLogId == null ? 0L : latestActivityLogId)
                .setParameter("dayStart", dayStart)
                .setParameter("dayEnd", dayEnd)
                .list();
        // LinkedHashMap keeps the ascending id order of the query.
        Map<Long, Pair<Date, Date>> result = new LinkedHashMap<>();
        for (Object[] row : rows) {
            result.put((Long) row[0], Pair.of((Date) row[1], (Date) row[2]));
        }
        return result;
    }

    @Override
    public void switchCampaign(Long runId, Long targetCampaignId, String targetCampaignUuid) {
        // A bulk HQL update goes straight to the database; entities already loaded in the session
        // keep their old campaign values.
        getSession().createQuery("update WorkerActivityLog w set w.campaignId = :campaignId,"
                + " w.campaignUUID = :campaignUuid where w.runId = :runId")
                .setParameter("campaignId", targetCampaignId)
                .setParameter("campaignUuid", targetCampaignUuid)
                .setParameter("runId", runId)
                .executeUpdate();
    }

    /**
     * Latest submission among the runs and the steps of the processes they are the root of.
     */
    @Override
    public Date getLatestActivityDateForMultipleRuns(String... runUUIDs) {
        // An empty array returns null before the query, which also keeps "in ()" out of the HQL.
        if (runUUIDs == null || runUUIDs.length == 0) {
            return null;
        }
        // Matches logs of the given runs and of runs whose root is among them; max over no
        // submitted logs gives null.
        return getSession().createQuery("select max(w.submitTime) from WorkerActivityLog w, Run r"
                + " where w.runUUID = r.uuid and (r.uuid in (:uuids) or r.rootRunUUID in (:uuids))", Date.class)
                .setParameterList("uuids", Arrays.asList(runUUIDs))
                .uniqueResult();
    }

    /**
     * Latest submission per given run, counting the steps of the processes it is the root of.
     */
    @Override
    public Map<String, Date> getLatestActivityDateForRuns(String... runUUIDs) {
        Map<String, Date> result = new HashMap<>();
        if (runUUIDs == null || runUUIDs.length == 0) {
            return result;
        }
        // Groups by run and its root, so a step's row carries its root UUID for the mapping below.
        List<Object[]> rows = getSession().createQuery("select r.uuid, r.rootRunUUID, max(w.submitTime)"
                + " from WorkerActivityLog w, Run r where w.runUUID = r.uuid"
                + " and (r.uuid in (:uuids) or r.rootRunUUID in (:uuids)) group by r.uuid, r.rootRunUUID", Object[].class)
                .setParameterList("uuids", Arrays.asList(runUUIDs))
                .list();
        List<String> requested = Arrays.asList(runUUIDs);
        for (Object[] row : rows) {
            // A row counts under its own run when that run was requested, otherwise under its
            // root. Example: R's own latest submission is 10:00 and step S (root R) is 11:00;
            // requesting [R] gives {R: 11:00}, while requesting [R, S] gives {R: 10:00, S: 11:00}.
            String key = requested.contains(row[0]) ? (String) row[0] : (String) row[1];
            Date date = (Date) row[2];
            Date known = result.get(key);
            // Several rows can map to one key, so the latest non-null date wins; runs with no
            // submission are absent.
            if (date != null && (known == null || date.after(known))) {
                result.put(key, date);
            }
        }
        return result;
    }

    /**
     * Latest submission of each given run itself.
     */
    @Override
    public Map<String, Date> getLatestActivityDatesForRuns(String... runUUIDs) {
        Map<String, Date> result = new HashMap<>();
        if (runUUIDs == null || runUUIDs.length == 0) {
            return result;
        }
        // Only the runs themselves count, not their steps.
        List<Object[]> rows = getSession().createQuery("select w.runUUID, max(w.submitTime) from WorkerActivityLog w"
                + " where w.runUUID in (:uuids) group by w.runUUID", Object[].class)
                .setParameterList("uuids", Arrays.asList(runUUIDs))
                .list();
        for (Object[] row : rows) {
            // Runs whose logs all lack a submit time give a null max and are left out, as are runs
            // with no logs.
            if (row[1] != null) {
                result.put((String) row[0], (Date) row[1]);
            }
        }
        return result;
    }

    @Override
    public String getLatestAssignmentId(Run run, String nativeWorkerId) {
        // "Latest" means the highest log id, not the latest time; run must not be null, and with
        // no matching log the result is null.
        List<String> result = getSession().createQuery("select w.assignmentId from WorkerActivityLog w"
                + " where w.runUUID = :runUuid and w.nativeWorkerId = :workerId order by w.id desc", String.class)
                .setParameter("runUuid", run.getUuid())
                .setParameter("workerId", nativeWorkerId)
                .setMaxResults(1)
                .list();
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    public Long getNumberOfProcessedTasksForPeriod(String runUUID, Date endDate) {
        // Counts submitted logs of the run; endDate is inclusive, and null means no upper bound.
        String hql = "select count(w.id) from WorkerActivityLog w where w.runUUID = :runUuid and w.submitTime is not null";
        if (endDate != null) {
            hql += " and w.submitTime <= :endDate";
        }
        Query<Long> query = getSession().createQuery(hql, Long.class).setParameter("runUuid", runUUID);
        // The parameter is set only when it is in the text, since Hibernate rejects setting a
        // parameter the query does not declare.
        if (endDate != null) {
            query.setParameter("endDate", endDate);
        }
        return query.uniqueResult();
    }

    @Override
    public Long getNumberOfTasksExcludingAssignment(String runUUID, String nativeWorkerId, String assignmentId) {
        // Counts the worker's submitted logs in the run outside the given assignment, logs with no
        // assignment included.
        return getSession().createQuery("select count(w.id) from WorkerActivityLog w where w.runUUID = :runUuid"
                + " and w.nativeWorkerId = :workerId and w.submitTime is not null"
                + " and (w.assignmentId is null or w.assignmentId <> :assignmentId)", Long.class)
                .setParameter("runUuid", runUUID)
                .setParameter("workerId", nativeWorkerId)
                .setParameter("assignmentId", assignmentId == null ? "" : assignmentId)
                .uniqueResult();
    }

    @Override
    public Integer getRowCount(SimpleCriteriaBuilder criteria) {
        // Delegates to the generic count by criteria inherited from GenericRepository.
        return getCountByCriteria(criteria);
    }

    /**
     * Seconds from accept to submit of each task the worker submitted in the run.
     */
    @Override
    public List<Integer> getTaskResponseTimes(String runUUID, String nativeWorkerId) {
        // Ordered by submit time, so the list follows the order the worker submitted in.
        List<Object[]> rows = getSession().createQuery("select w.acceptTime, w.submitTime from WorkerActivityLog w"
                + " where w.runUUID = :runUuid and w.nativeWorkerId = :workerId and w.acceptTime is not null"
                + " and w.submitTime is not null order by w.submitTime", Object[].class)
                .setParameter("runUuid", runUUID)
                .setParameter("workerId", nativeWorkerId)
                .list();
        List<Integer> result = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // Whole seconds truncated, so 1999 ms gives 1; a submit before accept is clamped to 0,
            // and the long is cast to int.
            long millis = ((Date) row[1]).getTime() - ((Date) row[0]).getTime();
            result.add((int) Math.max(0L, millis / 1000L));
        }
        return result;
    }
}
