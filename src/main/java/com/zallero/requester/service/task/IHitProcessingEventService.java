/*
 * Declares creation, count increase and per-run aggregation of AwsHitProcessingEvent records keyed
 * by Long, addressed by run UUID, plus a list of streamable run UUIDs.
 */
package com.zallero.requester.service.task;

import com.zallero.requester.model.AwsHitProcessingEvent;
import com.zallero.requester.service.IBaseService;

import java.util.List;

public interface IHitProcessingEventService extends IBaseService<AwsHitProcessingEvent, Long> {

    void create(String runUuid);

    public AwsHitProcessingEvent increaseProcessingCount(AwsHitProcessingEvent hitEvent);

    AwsHitProcessingEvent aggregateRunEvents(String runUuid);

    List<String> getStreamableRunUuids();

}
