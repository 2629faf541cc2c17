/*
 * Data-service contract for RunAssignment records; it inherits every operation from IDataService
 * and declares none of its own.
 */
package com.zallero.requester.service.run;

import com.zallero.requester.model.RunAssignment;
import com.zallero.requester.service.IDataService;

public interface IRunAssignmentService extends IDataService<RunAssignment> {
}
