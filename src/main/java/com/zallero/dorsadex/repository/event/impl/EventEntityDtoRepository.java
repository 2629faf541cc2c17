package com.zallero.dorsadex.repository.event.impl;

import com.zallero.dorsadex.repository.event.IEventEntityDtoRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.event.EventEntityDto;

import org.springframework.stereotype.Repository;

@Repository
public class EventEntityDtoRepository extends GenericRepository<EventEntityDto, Long> implements IEventEntityDtoRepository {
}
