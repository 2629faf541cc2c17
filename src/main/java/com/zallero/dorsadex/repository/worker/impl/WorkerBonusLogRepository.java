/*
 * Spring repository bean for WorkerBonusLog entities that inherits all of its operations from
 * GenericRepository and declares none of its own.
 */
package com.zallero.dorsadex.repository.worker.impl;

import com.zallero.dorsadex.repository.worker.IWorkerBonusLogRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.worker.model.WorkerBonusLog;
import org.springframework.stereotype.Repository;

@Repository
public class WorkerBonusLogRepository extends GenericRepository<WorkerBonusLog, Long> implements IWorkerBonusLogRepository {
}
