/*
 * Reads the worker statistics rows of one run, either for a single worker or for several workers,
 * matched by native worker id. Both lookups order rows by id.
 */
package com.zallero.dorsadex.repository.run.impl;

import com.zallero.dorsadex.repository.run.IRunWorkerStatisticsRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.RunWorkerStatistics;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class RunWorkerStatisticsRepository extends GenericRepository<RunWorkerStatistics, Long> implements IRunWorkerStatisticsRepository {

    @Override
    public RunWorkerStatistics getByRunAndWorker(Long runId, String nativeWorkerId) {
        // Ordering by id with a limit of one picks the earliest row when several rows match the
        // same run and worker.
        List<RunWorkerStatistics> result = getSession().createQuery("from RunWorkerStatistics s"
                + " where s.run.id = :runId and s.worker.nativeWorkerId = :workerId order by s.id", RunWorkerStatistics.class)
                .setParameter("runId", runId)
                .setParameter("workerId", nativeWorkerId)
                .setMaxResults(1)
                .list();
        // Returns null instead of throwing when no row matches.
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    public List<RunWorkerStatistics> getByRunAndWorkers(Long runId, String... nativeWorkerIds) {
        // A null or empty id array returns a new empty list at once, so the query never runs with
        // an empty IN list.
        if (nativeWorkerIds == null || nativeWorkerIds.length == 0) {
            return new ArrayList<>();
        }
        // The join fetch loads each row's worker in the same query.
        return getSession().createQuery("select s from RunWorkerStatistics s join fetch s.worker w"
                + " where s.run.id = :runId and w.nativeWorkerId in (:workerIds) order by s.id", RunWorkerStatistics.class)
                .setParameter("runId", runId)
                .setParameterList("workerIds", Arrays.asList(nativeWorkerIds))
                .list();
    }
}
