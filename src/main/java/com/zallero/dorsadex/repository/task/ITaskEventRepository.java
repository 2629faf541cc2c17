/*
 * Declares plain generic storage for hit events, keyed by Long id, with no extra queries.
 */
package com.zallero.dorsadex.repository.task;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.AwsHitEvent;

public interface ITaskEventRepository extends IGenericRepository<AwsHitEvent, Long> {
}
