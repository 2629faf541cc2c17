/*
 * Stores assignment prices keyed by the String assignment id, so a price lookup is a plain
 * primary-key lookup.
 */
package com.zallero.dorsadex.repository.task.impl;

import com.zallero.dorsadex.repository.task.IEndpointTaskAssignmentPriceRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.EndpointTaskAssignmentPrice;
import org.springframework.stereotype.Repository;

@Repository
public class EndpointTaskAssignmentPriceRepository extends GenericRepository<EndpointTaskAssignmentPrice, String> implements IEndpointTaskAssignmentPriceRepository {

    @Override
    public EndpointTaskAssignmentPrice getAssignmentPrice(String assignmentId) {
        // Delegates to the inherited lookup by id, so its behavior for an unknown id is whatever
        // getById does.
        return getById(assignmentId);
    }
}
