/*
 * Contract for assigning a HIT for a given task to a worker.
 */
package com.zallero.appliance.servlet;

import com.zallero.requester.model.AwsHit;

public interface IWorkerTaskAssigner {

	public AwsHit assignTask(String hitUuid, String taskNativeId, String workerId, String assignmentId);

}
