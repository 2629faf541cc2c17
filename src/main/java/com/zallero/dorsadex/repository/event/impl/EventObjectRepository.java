package com.zallero.dorsadex.repository.event.impl;

import com.zallero.dorsadex.repository.event.IEventObjectRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.EventObjectEntity;

import org.springframework.stereotype.Repository;

@Repository
public class EventObjectRepository extends GenericRepository<EventObjectEntity, Long> implements IEventObjectRepository {
}
