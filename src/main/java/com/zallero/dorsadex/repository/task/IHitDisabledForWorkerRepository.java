/*
 * Declares storage for records that disable a hit for a worker, with a lookup by hit id and native
 * worker id.
 */
package com.zallero.dorsadex.repository.task;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.HitDisabledForWorker;

public interface IHitDisabledForWorkerRepository extends IGenericRepository<HitDisabledForWorker, Long> {

    HitDisabledForWorker getByHitAndWorker(Long hitId, String nativeWorkerId);
}
