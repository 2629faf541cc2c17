/*
 * Repository contract for RunActionEvent entities with Long ids, adding nothing to
 * IGenericRepository.
 */
package com.zallero.dorsadex.repository.run;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.event.RunActionEvent;

public interface IRunActionEventRepository extends IGenericRepository<RunActionEvent, Long> {
}
