/*
 * Repository of worker fitness history records keyed by Long, with one extra query giving an int
 * iteration number for an AwsHit.
 */
package com.zallero.dorsadex.repository.worker;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.worker.fitness.WorkerFitnessHistory;

public interface IWorkerFitnessRepository extends IGenericRepository<WorkerFitnessHistory, Long> {

    int getIterationNumForHit(AwsHit hit);
}
