/*
 * Per-worker statistics over daily activity, restricted through the workers' qualifications.
 * Criteria address the qualification as "q", with bare names meaning its properties, its worker as
 * "w" and the activity as "l". getWorkerStatistics hands grouping, paging and accuracy ranking to
 * WorkerDayActivityRepository.statistics and fills in display name and country. It then runs a
 * second query for each listed worker's highest matching qualification score.
 * getWorkerStatisticsCount counts distinct workers over the same join and condition, so it equals
 * the unpaged length of the list.
 */
package com.zallero.dorsadex.repository.worker.impl;

import com.zallero.dorsadex.repository.worker.IAdvancedQualificationWorkerRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.workers.BaseWorkerStatistics;
import com.zallero.worker.model.WorkerQualification;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Repository;

@Repository
public class AdvancedQualificationWorkerRepository extends GenericRepository<WorkerQualification, Long> implements IAdvancedQualificationWorkerRepository {

    /**
     * Criteria name the worker qualification "q" (its properties by default), its worker "w" and
     * the worker's daily activity "l".
     */
    private static final String FROM = " from WorkerDayActivity l, WorkerQualification q join q.worker w"
            + " where w.nativeWorkerId = l.nativeWorkerId";

    private static HqlCriteria where(SimpleCriteriaBuilder criteria) {
        // "question_type" is renamed so criteria written with that column-style name reach the
        // activity's question type id rather than a "q" property.
        return HqlCriteria.forAlias("q").alias("w").alias("l").rename("question_type", "l.questionType.id")
                .with(criteria);
    }

    @Override
    public List<BaseWorkerStatistics> getWorkerStatistics(SimpleCriteriaBuilder criteria) {
        // The join pairs every matching qualification with every activity row of its worker, so
        // the sums grow with the number of matching qualifications per worker.
        HqlCriteria where = where(criteria);
        List<BaseWorkerStatistics> result = WorkerDayActivityRepository.statistics(getSession(), "w.nativeWorkerId",
                FROM, where, criteria, BaseWorkerStatistics::new);
        WorkerDayActivityRepository.fillWorkerDetails(getSession(), result);
        if (!result.isEmpty()) {
            // The score is the best score of the worker among the matching qualifications.
            HqlCriteria scores = where(criteria);
            Map<String, Integer> best = new HashMap<>();
            for (Object[] row : scores.bind(getSession().createQuery("select w.nativeWorkerId, max(q.score)" + FROM
                    + scores.and() + " group by w.nativeWorkerId", Object[].class)).list()) {
                // max over only null scores is null and stays null here rather than becoming 0.
                best.put((String) row[0], row[1] == null ? null : ((Number) row[1]).intValue());
            }
            for (BaseWorkerStatistics item : result) {
                // Workers missing from the score query get a null score.
                item.setScore(best.get(item.getNativeWorkerId()));
            }
        }
        return result;
    }

    @Override
    public int getWorkerStatisticsCount(SimpleCriteriaBuilder criteria) {
        // Passes FROM, which binds the "w" alias that the shared count query selects on.
        return WorkerDayActivityRepository.count(getSession(), FROM, where(criteria));
    }
}
