/*
 * Declares storage for records of hits viewed by workers: a cleanup per worker and runs, a lookup
 * of one hit's records, a lookup of a worker's last record for a hit uuid, a count of a worker's
 * active viewed records, and an update for one hit.
 */
package com.zallero.dorsadex.repository.task;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.AwsHitViewHistory;
import java.util.List;

public interface IHitViewHistoryRepository extends IGenericRepository<AwsHitViewHistory, Long> {

    void cleanViewedHistoryForWorkerAndRuns(String workerId, List<Long> runIds);

    List<AwsHitViewHistory> findAllHistoryRecordsForRealHit(Long hitId);

    AwsHitViewHistory findLastHistoryRecordForWorker(String hitUuid, String workerId);

    Integer getActiveWorkerViewedRecordsCount(String workerId, List<Long> runIds);

    void updateForHitId(Long hitId);
}
