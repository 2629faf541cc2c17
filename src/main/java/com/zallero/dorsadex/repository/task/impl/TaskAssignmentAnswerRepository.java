/*
 * Aggregates checked assignment answers: correctness per worker and answer code, value frequencies
 * per form field over a set of hits, and a single worker's answer count under a work setting. Each
 * method runs one grouped or counting HQL query and converts the numeric rows, treating a null
 * aggregate as zero. Only answers flagged toCheckAnswer are counted in any of them.
 */
package com.zallero.dorsadex.repository.task.impl;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.zallero.dorsadex.repository.task.ITaskAssignmentAnswerRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.worker.model.WorkerCorrectnessStatistics;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class TaskAssignmentAnswerRepository extends GenericRepository<AwsHitAssignmentAnswer, Long> implements ITaskAssignmentAnswerRepository {

    @Override
    public Table<String, String, WorkerCorrectnessStatistics> calculateWorkerAccuraciesByAnswerCodeAndUseCase(
            Long useCaseId, Set<String> workerNativeIds, Set<String> answerCodes) {
        Table<String, String, WorkerCorrectnessStatistics> result = HashBasedTable.create();
        // If either filter set is empty, an empty table is returned without querying. Table rows
        // are worker ids and columns are answer codes.
        if (workerNativeIds == null || workerNativeIds.isEmpty() || answerCodes == null || answerCodes.isEmpty()) {
            return result;
        }
        // Answers are reached through assignment, hit, run and question so they can be filtered by
        // work setting. Only worker and code pairs with at least one checked answer produce a
        // cell.
        List<Object[]> rows = getSession().createQuery("select a.workerNativeId, ans.answerCode, count(ans.id),"
                + " sum(case when ans.correct = true then 1 else 0 end)"
                + " from AwsHitAssignmentAnswer ans join ans.awsHitAssignment a join a.awsHit h join h.run r"
                + " join r.question q where q.workSetting.id = :useCaseId and a.workerNativeId in (:workerIds)"
                + " and ans.answerCode in (:codes) and ans.toCheckAnswer = true"
                + " group by a.workerNativeId, ans.answerCode", Object[].class)
                .setParameter("useCaseId", useCaseId)
                .setParameterList("workerIds", workerNativeIds)
                .setParameterList("codes", answerCodes)
                .list();
        for (Object[] row : rows) {
            long total = ((Number) row[2]).longValue();
            // The sum can be null, so it defaults to zero. A worker with 4 checked answers for a
            // code, 3 of them correct, gets statistics built from 4 and 3.
            long correct = row[3] == null ? 0L : ((Number) row[3]).longValue();
            result.put((String) row[0], (String) row[1], new WorkerCorrectnessStatistics(total, correct));
        }
        return result;
    }

    /**
     * For the answers to be checked in the hits: by field name, how many times each value was given.
     */
    @Override
    public Map<String, Map<String, Integer>> findToCheckValuesByHitIds(Set<Long> hitIds) {
        Map<String, Map<String, Integer>> result = new HashMap<>();
        if (hitIds == null || hitIds.isEmpty()) {
            return result;
        }
        List<Object[]> rows = getSession().createQuery("select ans.formInputName, ans.formInputValue, count(ans.id)"
                + " from AwsHitAssignmentAnswer ans join ans.awsHitAssignment a"
                + " where a.awsHit.id in (:hitIds) and ans.toCheckAnswer = true"
                + " group by ans.formInputName, ans.formInputValue", Object[].class)
                .setParameterList("hitIds", hitIds)
                .list();
        for (Object[] row : rows) {
            // Two answers red and one blue in field color give {color={red=2, blue=1}}; counts are
            // narrowed to int.
            result.computeIfAbsent((String) row[0], k -> new HashMap<>())
                    .put((String) row[1], ((Number) row[2]).intValue());
        }
        return result;
    }

    /**
     * Checked answers with the code that the worker gave in tasks of the work setting before the
     * date; only the correct ones when asked.
     */
    @Override
    public int getAnswersCountForWorker(String answerCode, String workerNativeId, Long workSettingId,
            Date processingDate, boolean correctOnly) {
        String hql = "select count(ans.id) from AwsHitAssignmentAnswer ans join ans.awsHitAssignment a"
                + " join a.awsHit h join h.run r join r.question q"
                + " where ans.answerCode = :code and a.workerNativeId = :workerId and q.workSetting.id = :workSettingId"
                + " and ans.toCheckAnswer = true";
        // Optional clauses are appended to the query text, and the date parameter is bound below
        // only under the same condition, because binding a name the query lacks fails.
        if (correctOnly) {
            hql += " and ans.correct = true";
        }
        // The comparison is strict, so an assignment submitted exactly at the date is not counted;
        // a null date removes the limit.
        if (processingDate != null) {
            hql += " and a.submitTime < :date";
        }
        Query<Long> query = getSession().createQuery(hql, Long.class)
                .setParameter("code", answerCode)
                .setParameter("workerId", workerNativeId)
                .setParameter("workSettingId", workSettingId);
        if (processingDate != null) {
            query.setParameter("date", processingDate);
        }
        Long count = query.uniqueResult();
        // A null count reads as zero.
        return count == null ? 0 : count.intValue();
    }
}
