/*
 * Looks up whether a worker, given by native worker id, has a disabled-for-worker record for a
 * hit, using an HQL query on the session supplied by the inherited generic repository.
 */
package com.zallero.dorsadex.repository.task.impl;

import com.zallero.dorsadex.repository.task.IHitDisabledForWorkerRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.HitDisabledForWorker;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class HitDisabledForWorkerRepository extends GenericRepository<HitDisabledForWorker, Long> implements IHitDisabledForWorkerRepository {

    @Override
    public HitDisabledForWorker getByHitAndWorker(Long hitId, String nativeWorkerId) {
        List<HitDisabledForWorker> result = getSession().createQuery("from HitDisabledForWorker d"
                + " where d.hitId = :hitId and d.nativeWorkerId = :workerId", HitDisabledForWorker.class)
                .setParameter("hitId", hitId)
                .setParameter("workerId", nativeWorkerId)
                .setMaxResults(1)
                .list();
        // At most one row is fetched, and no match yields null rather than an exception, so
        // callers must test for null.
        return result.isEmpty() ? null : result.get(0);
    }
}
