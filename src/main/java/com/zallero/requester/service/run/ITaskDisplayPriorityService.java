package com.zallero.requester.service.run;

import com.zallero.requester.model.TaskDisplayPriority;
import com.zallero.requester.service.IBaseService;

/**
 * Service for task display priorities.
 */
public interface ITaskDisplayPriorityService extends IBaseService<TaskDisplayPriority, Long> {

	/**
	 * True when a priority is still referenced, so it should not be removed.
	 */
	boolean isUsed(Long priorityId);

	/**To make logic shorter than we always return priority even for null, as default*/
	TaskDisplayPriority getByName(String name);

	/**To make logic shorter than we always return priority even for null, as default*/
	TaskDisplayPriority getByValue(Byte value);

	/**
	 * Returns the priority used as the normal default.
	 */
	TaskDisplayPriority getNormal();

}
