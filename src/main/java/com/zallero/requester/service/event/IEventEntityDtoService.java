/*
 * Extends the generic data service for EventEntityDto with one query that returns a String for a
 * hit id.
 */
package com.zallero.requester.service.event;

import com.zallero.requester.model.event.EventEntityDto;
import com.zallero.requester.service.IDataService;

public interface IEventEntityDtoService extends IDataService<EventEntityDto> {

    String getLastException(Long hitId);

}
