/*
 * Finds a HIT for a worker on a task and, if the worker's limits allow it, records the assignment,
 * all within one Spring transaction. The task is looked up by native id and a HIT is sought
 * through the hit service. The external service then checks limits for the HIT's run. Only after
 * that are the task linked to the HIT, the assignment saved and the HIT's view history updated.
 */
package com.zallero.appliance.servlet;

import com.zallero.appliance.IExternalService;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.service.task.IEndpointTaskAssignmentService;
import com.zallero.requester.service.task.IEndpointTaskService;
import com.zallero.requester.service.task.IHitService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("taskAssigner")
@Transactional
public class WorkerTaskAssigner implements IWorkerTaskAssigner {

	private static final Logger logger = LoggerFactory.getLogger(WorkerTaskAssigner.class);

	@Autowired
	private IExternalService externalService;

	@Autowired
	private IEndpointTaskService endpointTaskService;

	@Autowired
	private IHitService hitService;

	@Autowired
	private IEndpointTaskAssignmentService taskAssignmentService;

	@Override
	public AwsHit assignTask(String hitUuid, String taskNativeId, String workerId, String assignmentId) {
		EndpointTask et = endpointTaskService.getByNativeId(taskNativeId);
		if (et == null) {
			logger.warn("Task #{} was not found in DB", taskNativeId);
			// Null is returned here, when no HIT is found, and on a limit refusal, so the return
			// value alone does not tell callers which case occurred.
			return null;
		}
		AwsHit res = hitService.findHitForWorker(et, workerId, hitUuid, assignmentId, true);
		if (res != null) {
			if (externalService.isHitAvailableByLimits(workerId, res.getRun().getId(), res.getUuid())) {
				endpointTaskService.linkWithHit(et, res);
				taskAssignmentService.saveOrUpdateTaskAssignment(et, assignmentId);
				hitService.updateViewHistoryForHitId(res.getId());

				logger.debug("Hit #{} was assigned to worker #{}", res.getId(), workerId);
			} else {
				logger.warn("Hit from run '{}' is not available for worker '{}' because of limits", res.getRun().getUuid(),
						workerId);
				// Clearing the result here means a refused HIT is never returned, even though it
				// was found.
				res = null;
			}
		} else {
			logger.debug("Failed to find available HIT for worker #{} and task #{}", workerId, taskNativeId);
		}
		return res;
	}

}
