/*
 * Persistence contract for RunDescription entities keyed by Long, adding one lookup that returns a
 * description with its related data.
 */
package com.zallero.requester.service.run;

import com.zallero.requester.model.RunDescription;
import com.zallero.requester.service.IBaseService;

public interface IRunDescriptionService extends IBaseService<RunDescription, Long> {

	RunDescription getByIdWithDependencies(Long runDescriptionId);
}
