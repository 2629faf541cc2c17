/*
 * Spring repository for EventEntity that adds one query: the events flagged for email, oldest
 * first by id.
 */
package com.zallero.dorsadex.repository.event.impl;

import com.zallero.dorsadex.repository.event.IEventTrackingRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.EventEntity;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class EventTrackingRepository extends GenericRepository<EventEntity, Long> implements IEventTrackingRepository {

    @Override
    public List<EventEntity> getEmailEvents() {
        // Unlike the read methods elsewhere, this carries no @Transactional of its own; the flag
        // is bound as a parameter.
        return getSession().createQuery("from EventEntity e where e.emailEvent = :emailEvent order by e.id", EventEntity.class)
                .setParameter("emailEvent", Boolean.TRUE).list();
    }
}
