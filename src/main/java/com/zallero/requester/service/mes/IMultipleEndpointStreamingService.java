package com.zallero.requester.service.mes;

import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.Run;
import com.zallero.worker.model.Worker;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.task.CreateEndpointTaskResult;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Multiple-endpoint-streaming operations: creating, reviewing, disposing and redistributing
 * endpoint tasks and handling assignments, bonuses and blocks.
 */
public interface IMultipleEndpointStreamingService
{
	/**
	 * Provides MES specific logic to create endpoint tasks for the provided hits on the given crowd.
	 */
	public abstract CreateEndpointTaskResult createEndpointTasksForHits(List<AwsHit> awsHits, Crowd crowd);

	/**
	 * Creates a message in queue for worker daemon to calculate number of assignment right before run
	 */
	void createTaskNotifications(Run run);

	/**
	 * deletes task (HIT) on mTurk requested by interpreter.
	 */
	boolean disposeEndpointTasks(final Collection<EndpointTask> endpointTaskSet, String commitmentUuid, boolean force);

	/**
	 * The stopUnreviewed flag recurs across these operations; the service comments describe it as
	 * marking a user-initiated call.
	 */
	boolean reviewingEndpointTask(EndpointTask task, boolean stopUnreviewed);

	/**
	 * Results are keyed by string per assignment, each with a success flag.
	 */
	Map<String, Boolean> approveAssignments(Map<AwsHitAssignment, String> assignments, boolean stopUnreviewed);

	Map<String, Boolean> rejectAssignments(Map<AwsHitAssignment, String> assignments, boolean stopUnreviewed);

	boolean blockWorkers(Map<String, String> blocks, boolean stopUnreviewed);

	boolean giveBonus(Run run, Worker worker, String assignmentId, Double amount, String message, boolean stopUnreviewed);

	String awardWorkerForAssignment(String uuid, Worker worker, String qualificationTypeId, Double awardLevel, String name, boolean stopUnreviewed, String description, Long runId);

	/**
	 * clean assignments for specific run
	 */
	public void cleanRunAssignments(Long runId, boolean stopUnreviewed);

	void processTaskRedistribution(boolean stopUnreviewed);

	/**
	 * Creates a replacement task with new maximum duration and work time limits.
	 */
	EndpointTask recreateEndpointTask(EndpointTask endpointTask, long newMaxDuration, long workTimeLimit);

	List<EndpointTask> submitHitBatch(Long runId, Crowd crowd, List<AwsHit> list);

	/**
	 * Splits a run's hits across crowds, bounded by the given capacity.
	 */
	Map<Crowd, List<AwsHit>> distributeRunTasksForCreation(Long id, int capacity);

	void markInconsistentAssignmentsAsNeedSync(AwsHit awsHit, Set<String> assignmentIds);

	EndpointTask recreateLinkedEndpointTask(Long endpointTaskId);
}
