package com.zallero.dorsadex.repository.event;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.event.EventEntityDto;

public interface IEventEntityDtoRepository extends IGenericRepository<EventEntityDto, Long> {
}
