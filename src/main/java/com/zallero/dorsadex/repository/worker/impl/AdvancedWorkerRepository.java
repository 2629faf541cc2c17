package com.zallero.dorsadex.repository.worker.impl;

import com.zallero.dorsadex.repository.worker.IAdvancedWorkerRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.workers.BaseWorkerStatistics;
import com.zallero.worker.model.Worker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class AdvancedWorkerRepository extends GenericRepository<Worker, Long> implements IAdvancedWorkerRepository {

    /**
     * Criteria name the worker "w" (its properties by default) and its daily activity "l".
     */
    private static final String FROM = " from WorkerDayActivity l, Worker w where w.nativeWorkerId = l.nativeWorkerId";

    private static HqlCriteria where(SimpleCriteriaBuilder criteria) {
        return HqlCriteria.forAlias("w").alias("l").rename("question_type", "l.questionType.id").with(criteria);
    }

    @Override
    public List<BaseWorkerStatistics> getWorkerStatistics(SimpleCriteriaBuilder criteria) {
        List<BaseWorkerStatistics> result = statistics(FROM, where(criteria), criteria);
        Map<String, Worker> workers = new HashMap<>();
        if (!result.isEmpty()) {
            List<String> ids = new ArrayList<>();
            for (BaseWorkerStatistics item : result) {
                ids.add(item.getNativeWorkerId());
            }
            for (Worker worker : getSession().createQuery("from Worker w where w.nativeWorkerId in (:ids)", Worker.class)
                    .setParameterList("ids", ids).list()) {
                workers.put(worker.getNativeWorkerId(), worker);
            }
        }
        for (BaseWorkerStatistics item : result) {
            Worker worker = workers.get(item.getNativeWorkerId());
            if (worker != null) {
                item.setDisplayName(worker.getDisplayName());
                item.setCountryCode(worker.getCountry() == null ? null : worker.getCountry().getId());
            }
        }
        return result;
    }

    @Override
    public int getWorkerStatisticsCount(SimpleCriteriaBuilder criteria) {
        return count(FROM, where(criteria));
    }

    private List<BaseWorkerStatistics> statistics(String from, HqlCriteria where, SimpleCriteriaBuilder criteria) {
        Query<Object[]> query = where.bind(getSession().createQuery("select w.nativeWorkerId, max(l.runUUID),"
                + " max(l.campaignUUID), " + WorkerDayActivityRepository.SUMS + from + where.and()
                + " group by w.nativeWorkerId order by w.nativeWorkerId", Object[].class));
        if (criteria != null && criteria.getFirstResult() != null) {
            query.setFirstResult(criteria.getFirstResult());
        }
        if (criteria != null && criteria.getLimit() != null) {
            query.setMaxResults(criteria.getLimit());
        }
        List<BaseWorkerStatistics> result = new ArrayList<>();
        for (Object[] row : query.list()) {
            BaseWorkerStatistics statistics = WorkerDayActivityRepository.fill(new BaseWorkerStatistics(), row, 3);
            statistics.setNativeWorkerId((String) row[0]);
            statistics.setRunUUID((String) row[1]);
            statistics.setCampaignUUID((String) row[2]);
            result.add(statistics);
        }
        WorkerDayActivityRepository.rank(result);
        return result;
    }

    private int count(String from, HqlCriteria where) {
        Long count = where.bind(getSession().createQuery("select count(distinct w.nativeWorkerId)" + from
                + where.and(), Long.class)).uniqueResult();
        return count == null ? 0 : count.intValue();
    }
}
