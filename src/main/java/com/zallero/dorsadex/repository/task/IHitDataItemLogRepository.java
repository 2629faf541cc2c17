/*
 * Declares plain generic storage for hit data item log records, keyed by Long id, with no extra
 * queries.
 */
package com.zallero.dorsadex.repository.task;

import com.zallero.model.HitDataItemLog;
import com.zallero.repository.IGenericRepository;

public interface IHitDataItemLogRepository extends IGenericRepository<HitDataItemLog, Long> {
}
