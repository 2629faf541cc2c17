/*
 * Declares price storage for endpoint task assignments, keyed by the String assignment id, with a
 * lookup of one assignment's price.
 */
package com.zallero.dorsadex.repository.task;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.EndpointTaskAssignmentPrice;

public interface IEndpointTaskAssignmentPriceRepository extends IGenericRepository<EndpointTaskAssignmentPrice, String> {

    EndpointTaskAssignmentPrice getAssignmentPrice(String assignmentId);
}
