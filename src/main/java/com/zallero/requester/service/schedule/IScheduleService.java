/*
 * Binds the generic IBaseService contract to Schedule entities with Long ids, adding no
 * operations.
 */
package com.zallero.requester.service.schedule;

import com.zallero.requester.model.Schedule;
import com.zallero.requester.service.IBaseService;

public interface IScheduleService extends IBaseService<Schedule, Long> {

}
