/*
 * Spring repository for HitDataItemLog entities keyed by Long; it adds no queries of its own and
 * relies entirely on the inherited generic persistence operations.
 */
package com.zallero.dorsadex.repository.task.impl;

import com.zallero.dorsadex.repository.task.IHitDataItemLogRepository;
import com.zallero.model.HitDataItemLog;
import com.zallero.repository.GenericRepository;
import org.springframework.stereotype.Repository;

@Repository
public class HitDataItemLogRepository extends GenericRepository<HitDataItemLog, Long> implements IHitDataItemLogRepository {
}
