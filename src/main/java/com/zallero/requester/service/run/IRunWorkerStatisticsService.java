/*
 * Persistence contract for per-run, per-worker statistics keyed by Long, with a single lookup by
 * run and worker and a varargs batch lookup.
 */
package com.zallero.requester.service.run;

import com.zallero.requester.model.RunWorkerStatistics;
import com.zallero.requester.service.IBaseService;

import java.util.List;

public interface IRunWorkerStatisticsService extends IBaseService<RunWorkerStatistics, Long> {

  RunWorkerStatistics getByRunAndWorker(Long runId, String workerId);

  /**
   * Worker ids are varargs, so one query can cover several workers of the same run.
   */
  List<RunWorkerStatistics> findByRunAndWorkers(Long runId, String... workerIds);
}
