/*
 * Repository contract for RunAssignment entities with Long ids, adding nothing to
 * IGenericRepository.
 */
package com.zallero.dorsadex.repository.run;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.RunAssignment;

public interface IRunAssignmentRepository extends IGenericRepository<RunAssignment, Long> {
}
