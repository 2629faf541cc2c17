/*
 * Reads and changes the records of workers viewing hits: deleting a worker's records for some
 * runs, listing records or picking the latest one, counting active ones, and expiring the open
 * views of a hit. Each method issues its own HQL statement on the inherited session. The bulk
 * delete and update bypass the entities already loaded in the session, so records loaded there
 * keep their old state.
 */
package com.zallero.dorsadex.repository.task.impl;

import com.zallero.dorsadex.repository.task.IHitViewHistoryRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.AwsHitViewHistory;
import com.zallero.requester.model.enums.AwsHitViewHistoryStatus;
import java.util.Date;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class HitViewHistoryRepository extends GenericRepository<AwsHitViewHistory, Long> implements IHitViewHistoryRepository {

    @Override
    public void cleanViewedHistoryForWorkerAndRuns(String workerId, List<Long> runIds) {
        // No runs means nothing to delete, and returning early avoids binding an empty in-list.
        if (runIds == null || runIds.isEmpty()) {
            return;
        }
        getSession().createQuery("delete from AwsHitViewHistory v where v.nativeWorkerId = :workerId"
                + " and v.hit.id in (select h.id from AwsHit h where h.run.id in (:runIds))")
                .setParameter("workerId", workerId)
                .setParameterList("runIds", runIds)
                .executeUpdate();
    }

    @Override
    public List<AwsHitViewHistory> findAllHistoryRecordsForRealHit(Long hitId) {
        return getSession().createQuery("from AwsHitViewHistory v where v.hit.id = :hitId order by v.id",
                AwsHitViewHistory.class)
                .setParameter("hitId", hitId)
                .list();
    }

    @Override
    public AwsHitViewHistory findLastHistoryRecordForWorker(String hitUuid, String workerId) {
        // Descending id with a single row picks the newest record, and join fetch loads its hit in
        // the same query.
        List<AwsHitViewHistory> result = getSession().createQuery("select v from AwsHitViewHistory v join fetch v.hit"
                + " where v.hitUuidForWorker = :hitUuid and v.nativeWorkerId = :workerId order by v.id desc",
                AwsHitViewHistory.class)
                .setParameter("hitUuid", hitUuid)
                .setParameter("workerId", workerId)
                .setMaxResults(1)
                .list();
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    public Integer getActiveWorkerViewedRecordsCount(String workerId, List<Long> runIds) {
        if (runIds == null || runIds.isEmpty()) {
            return 0;
        }
        Long count = getSession().createQuery("select count(v.id) from AwsHitViewHistory v join v.hit h"
                + " where v.nativeWorkerId = :workerId and v.status = :active and h.run.id in (:runIds)", Long.class)
                .setParameter("workerId", workerId)
                .setParameter("active", AwsHitViewHistoryStatus.ACTIVE)
                .setParameterList("runIds", runIds)
                .uniqueResult();
        // The count is narrowed to int, and a null result reads as zero.
        return count == null ? 0 : count.intValue();
    }

    /**
     * The views of the hit end now, so the hit is free for other workers.
     */
    @Override
    public void updateForHitId(Long hitId) {
        // The same timestamp is bound for both uses of now. Views that already expired in the past
        // keep their date, while views with no expiration or a later one are cut to now.
        getSession().createQuery("update AwsHitViewHistory v set v.expirationDate = :now"
                + " where v.hit.id = :hitId and (v.expirationDate is null or v.expirationDate > :now)")
                .setParameter("now", new Date())
                .setParameter("hitId", hitId)
                .executeUpdate();
    }
}
