package com.zallero.requester.service.mes;

import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.EndpointTask;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.mes.Workforce;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Distributes hits and endpoint tasks across crowds of a workforce, and expires, extends or
 * recreates tasks.
 */
public interface ITaskDistributionService
{
	/**
	 * Builds the context that strategies read workloads, availability and hit levels from.
	 */
	TaskDistributionStrategyContext createDistributionContext(List<AwsHit> hits, Workforce workforce);

	/**
	 * Calculates redistribution of EndpointTasks for specified Workforce
	 *
	 * @param workforce workforce for which redistribution should be calculated
	 * @param stopUnreviewed is this execution initiated by user click
	 *
	 * @return new distribution of endpoint tasks
	 */
	Map<Crowd, List<EndpointTask>> calculateTaskRedistribution(Workforce workforce, boolean stopUnreviewed);

	/**
	 * Goes throw hits and either re-time to them or dispose them (if they were last time timed and end_time is passed)
	 *
	 * @param stopUnreviewed optional parameter to create dispose/extend messages free from commitment duration limits (i.e. if this method should be called after user click on some button about how method is called from service)
	 */
	void disposeOrExtendExpiredTasks(boolean stopUnreviewed);

	/**
	 * recreate disabled tasks for all runs for workforces that were added to distribution but refer to runs with no disabled task redistribution
	 *
	 * @param stopUnreviewed optional parameter to create dispose/extend messages free from commitment duration limits (i.e. if this method should be called after user click on some button about how method is called from service)
	 */
	void recreateDisabledTasks(boolean stopUnreviewed);

	/**
	 * Sets minTimeout = 0 for tasks that needs to be disposed
	 * @param endpointTaskIds corresponding endpoint task ids
	 * @param defaultCrowd crowd for which tasks will be recreated if needed
	 * @param stopUnreviewed optional parameter to create dispose/extend messages free from commitment duration limits (i.e. if this method should be called after user click on some button about how method is called from service)
	 */
	void forceExpireTasksOnEndpoint(List<Long> endpointTaskIds, Crowd defaultCrowd, boolean stopUnreviewed);

    /**
     * requested for all endpoint tasks their status, if completed sets to DISPOSING, if possibly expired or failed sets EXPIRY
     */
    int forceMove(List<EndpointTask> endpointTasks, Long runId);

    /**
     * Computes how far to extend a task from a date and assignment duration.
     */
    int calculateExtendIncrementTime(Date date, long assignmentDuration);
}
