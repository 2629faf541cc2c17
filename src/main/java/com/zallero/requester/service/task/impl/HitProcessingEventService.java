/*
 * Records and reads processing events for runs, using one task processing event repository both
 * for its own queries and, through getRepository, for the generic operations inherited from
 * BaseService. A run UUID enters through create as a new event of type CREATED_BY_HIT. Callers can
 * then raise an event's attempt counter, ask which run UUIDs are ready to stream, or combine a
 * run's events into one. Every public method runs inside the class-level Spring transaction.
 */
package com.zallero.requester.service.task.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.AwsHitProcessingEvent;
import com.zallero.requester.model.enums.AwsHitProcessingEventType;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.task.IHitProcessingEventService;
import com.zallero.dorsadex.repository.task.ITaskProcessingEventRepository;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class HitProcessingEventService extends BaseService<AwsHitProcessingEvent, Long> implements IHitProcessingEventService {

    private static final Logger logger = LoggerFactory.getLogger(HitProcessingEventService.class);

    /**
     * Maximum number of attempts to process an event
     */
    private static final int MAX_PROCESSING_COUNT = 20;

    @Autowired
    private ITaskProcessingEventRepository repository;

    @Override
    public void create(String runUuid) {
        // Only the run UUID and the type are set here; other fields such as the processing count
        // keep whatever defaults the entity gives them.
        AwsHitProcessingEvent event = new AwsHitProcessingEvent();
        event.setRunUUID(runUuid);
        event.setType(AwsHitProcessingEventType.CREATED_BY_HIT);
        repository.merge(event);
        logger.debug("Created new stream event for run #{}", runUuid);
    }

    @Override
    protected IGenericRepository<AwsHitProcessingEvent, Long> getRepository() {
        // The raw cast lets BaseService run its generic operations on the same repository instance
        // that the rest of this class uses.
        return (IGenericRepository) repository;
    }

    @Override
    public AwsHitProcessingEvent increaseProcessingCount(AwsHitProcessingEvent event) {
        // The count rises by exactly one per call, so an event at 19 reaches 20, the value of
        // MAX_PROCESSING_COUNT. The merged instance is returned, not the argument.
        event.setProcessingCount(event.getProcessingCount() + 1);
        return repository.merge(event);
    }

    @Override
    public List<String> getStreamableRunUuids() {
        // The cap of 20 is passed to the repository query, which decides how it limits the UUIDs
        // it returns.
        return repository.getStreamableRunUuids(MAX_PROCESSING_COUNT);
    }

    @Override
    public AwsHitProcessingEvent aggregateRunEvents(String runUuid) {
        return repository.aggregateRunEvents(runUuid);
    }

}
