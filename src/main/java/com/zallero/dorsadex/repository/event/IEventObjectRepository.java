package com.zallero.dorsadex.repository.event;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.EventObjectEntity;

public interface IEventObjectRepository extends IGenericRepository<EventObjectEntity, Long> {
}
