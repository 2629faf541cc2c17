/*
 * Repository of WorkerBonusLog entities keyed by Long that adds nothing to the generic operations.
 */
package com.zallero.dorsadex.repository.worker;

import com.zallero.repository.IGenericRepository;
import com.zallero.worker.model.WorkerBonusLog;

public interface IWorkerBonusLogRepository extends IGenericRepository<WorkerBonusLog, Long> {
}
