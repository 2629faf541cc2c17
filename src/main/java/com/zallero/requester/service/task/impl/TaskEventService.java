/*
 * Persists and loads HIT event records through the generic operations of BaseService, supplying
 * only the repository those operations use.
 */
package com.zallero.requester.service.task.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.AwsHitEvent;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.task.ITaskEventService;
import com.zallero.dorsadex.repository.task.ITaskEventRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * AWS HIT event service implementation that handles persisting and retrieving AWS HIT events
 * 
 */

@Repository
public class TaskEventService extends BaseService<AwsHitEvent, Long> implements ITaskEventService {

    @Autowired
    private ITaskEventRepository repository;

    @Override
    protected IGenericRepository<AwsHitEvent, Long> getRepository() {
        // The raw cast adapts the event repository to the generic type the base class requires.
        return (IGenericRepository) repository;
    }
}
