/*
 * Spring repository bean for RunAssignment entities with Long ids. It inherits its operations from
 * GenericRepository and adds no methods of its own.
 */
package com.zallero.dorsadex.repository.run.impl;

import com.zallero.dorsadex.repository.run.IRunAssignmentRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.RunAssignment;
import org.springframework.stereotype.Repository;

@Repository
public class RunAssignmentRepository extends GenericRepository<RunAssignment, Long> implements IRunAssignmentRepository {
}
