/*
 * Repository contract for RunWorkerStatistics entities, adding lookups of one run's statistics for
 * a single native worker id or for several.
 */
package com.zallero.dorsadex.repository.run;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.RunWorkerStatistics;
import java.util.List;

public interface IRunWorkerStatisticsRepository extends IGenericRepository<RunWorkerStatistics, Long> {

    RunWorkerStatistics getByRunAndWorker(Long runId, String nativeWorkerId);

    List<RunWorkerStatistics> getByRunAndWorkers(Long runId, String... nativeWorkerIds);
}
