/*
 * Declares storage for hit processing events, with one aggregated event for a run uuid and the
 * uuids of streamable runs under a maximum processing count.
 */
package com.zallero.dorsadex.repository.task;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.AwsHitProcessingEvent;
import java.util.List;

public interface ITaskProcessingEventRepository extends IGenericRepository<AwsHitProcessingEvent, Long> {

    AwsHitProcessingEvent aggregateRunEvents(String runUuid);

    List<String> getStreamableRunUuids(int maxProcessingCount);
}
