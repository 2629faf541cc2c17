/*
 * Reads event records through the injected repository, exposing it to the generic DataService base
 * and answering one query: the text of the event with the highest id for a given run. The lookup
 * falls back from the full description to the short one, and ends in an empty string when neither
 * has text.
 */
package com.zallero.requester.service.event.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.event.EventEntityDto;
import com.zallero.requester.service.DataService;
import com.zallero.requester.service.event.IEventEntityDtoService;
import com.zallero.dorsadex.repository.event.IEventEntityDtoRepository;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EventEntityDtoService extends DataService<EventEntityDto, Long> implements IEventEntityDtoService {

    /**
     * Property paths handed to SimpleCriteriaBuilder; RUN_ID filters events by their run and
     * EVENT_ID orders them.
     */
    public static final String RUN_ID = "r.id";
    public static final String EVENT_ID = "et.id";

    @Autowired
    private IEventEntityDtoRepository repository;

    @Override
    protected IGenericRepository<EventEntityDto, Long> getRepository() {
        // The raw cast lets the event-specific repository serve as the generic type DataService
        // needs; it is unchecked, so the repository must handle EventEntityDto with Long keys.
        return (IGenericRepository) repository;
    }

    @Override
    @Transactional(readOnly = true)
    public String getLastException(Long runId) {
        SimpleCriteriaBuilder criteria = new SimpleCriteriaBuilder();
        criteria.add(SimpleCriteriaBuilder.Expression.forName(RUN_ID).eq(runId));
        // Descending id order with first result 0 and limit 1 fetches only the event with the
        // highest id for the run.
        criteria.addOrder(SimpleCriteriaBuilder.Expression.forName(EVENT_ID).order(
                SimpleCriteriaBuilder.Order.DESCENDING));
        criteria.setFirstResult(0);
        criteria.setLimit(1);
        final List<EventEntityDto> list = repository.getByCriteria(criteria);
        if (CollectionUtils.isNotEmpty(list)) {
            EventEntityDto dto = list.get(0);
            // The full description wins over the short one; blank or whitespace-only values fall
            // through, and with no event or no text the method returns an empty string, never
            // null.
            if (!StringUtils.isBlank(dto.getFullDescription())) {
                return dto.getFullDescription();
            }
            if (!StringUtils.isBlank(dto.getDescription())) {
                return dto.getDescription();
            }
        }
        return "";
    }
}
