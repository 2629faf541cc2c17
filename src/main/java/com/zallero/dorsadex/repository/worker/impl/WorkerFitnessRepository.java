/*
 * Reads the fitness history of a hit to work out which iteration number the next history record
 * should carry.
 */
package com.zallero.dorsadex.repository.worker.impl;

import com.zallero.dorsadex.repository.worker.IWorkerFitnessRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.worker.fitness.WorkerFitnessHistory;
import org.springframework.stereotype.Repository;

@Repository
public class WorkerFitnessRepository extends GenericRepository<WorkerFitnessHistory, Long> implements IWorkerFitnessRepository {

    /**
     * The iteration number of the next fitness record of the hit: one after the last one.
     */
    @Override
    public int getIterationNumForHit(AwsHit hit) {
        Integer last = getSession().createQuery("select max(f.iteration) from WorkerFitnessHistory f"
                + " where f.hit.id = :hitId", Integer.class)
                .setParameter("hitId", hit.getId())
                .uniqueResult();
        // When the hit has no records, max returns null and numbering starts at 1. When the
        // highest stored iteration is 3, the result is 4.
        return last == null ? 1 : last + 1;
    }
}
