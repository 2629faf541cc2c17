/*
 * Declares storage and lookup of assignment prices as EndpointTaskAssignmentPrice records keyed by
 * String. Storing takes a boxed Double, while reading returns a primitive double.
 */
package com.zallero.requester.service.task;

import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.EndpointTaskAssignmentPrice;
import com.zallero.requester.service.IBaseService;

public interface IEndpointTaskAssignmentPriceService extends IBaseService<EndpointTaskAssignmentPrice, String> {

    void storeAssignmentPrice(String assignmentId, Double price);

    double getAssingmentPrice(AwsHitAssignment assignment);
}
