package com.zallero.dorsadex.repository.event;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.EventEntity;

import java.util.List;

public interface IEventTrackingRepository extends IGenericRepository<EventEntity, Long> {

    /**
     * Events registered for mail notification, oldest first.
     */
    List<EventEntity> getEmailEvents();
}
