/*
 * Declares storage for endpoint task assignments plus a bulk delete of expired ones that returns
 * an int count.
 */
package com.zallero.dorsadex.repository.task;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.EndpointTaskAssignment;

public interface IEndpointTaskAssignmentRepository extends IGenericRepository<EndpointTaskAssignment, Long> {

    int deleteExpiredAssignments();
}
