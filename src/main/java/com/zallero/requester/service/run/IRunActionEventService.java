package com.zallero.requester.service.run;

import com.zallero.requester.model.event.RunActionEvent;
import com.zallero.requester.service.IBaseService;

/**
 * RunActionEvent(RAE) is a log with all opration that happen on run.<br>
 * Before creating a new record in RAE you probably will have to do additional
 * job, but anyway you need to register all achanges by using this service
 */
public interface IRunActionEventService extends IBaseService<RunActionEvent, Long> {
}
