package com.dorsadex.service.monitoring;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.Member;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class BotTaskMonitoringService {

	private static final Logger logger = LoggerFactory.getLogger(BotTaskMonitoringService.class);

	/**
	 * Gathers up-to-date bot source stats.
	 *
	 * @return cluster member tag and list of bot source stats
	 */
	public Map<String, List<BotSourceMonitoringInfoDTO>> getAllSourcesInfo() {

		// Null filter with no task lists keeps the overview light.
		final Callable<List<BotSourceMonitoringInfoDTO>> task = new BotSourcesOverviewRetrievalTask(null, false);

		return getClusterResults(task);
	}

	/**
	 * Gathers detailed bot source stats with running task information.
	 *
	 * @param sourceUuid
	 *            bot source unique identifier
	 * @return cluster member tag and list of bot source stats
	 */
	public Map<String, List<BotSourceMonitoringInfoDTO>> getDetailedSourceInfo(String sourceUuid) {
		final Callable<List<BotSourceMonitoringInfoDTO>> task = new BotSourcesOverviewRetrievalTask(sourceUuid, true);

		return getClusterResults(task);
	}

	/**
	 * Gathers stack traces of running bot tasks.
	 *
	 * @param processUuid
	 *            business process (root run) uuid
	 * @return cluster member tag and business process stack traces
	 */
	public Map<String, List<BusinessProcessStacktracesDTO>> getRunningBotTasksStackTraces(String processUuid) {
		final Callable<List<BusinessProcessStacktracesDTO>> task = new BotThreadDumpRetrievalTask(processUuid);

		return getClusterResults(task);
	}

	/**
	 * Runs the task on every member of every local Hazelcast instance and keys results by the
	 * member's toString.
	 */
	private <T> Map<String, T> getClusterResults(Callable<T> task) {
		final Set<HazelcastInstance> instances = Hazelcast.getAllHazelcastInstances();
		final Map<String, T> res = new HashMap<>();

		for (HazelcastInstance instance : instances) {
			final Set<Member> members = instance.getCluster().getMembers();
			// All calls share this named executor on each member.
			final IExecutorService executorService = instance.getExecutorService("cluster-stats-gathering");
			final Map<Member, Future<T>> futures = executorService.submitToMembers(task, members);

			for (Entry<Member, Future<T>> entry : futures.entrySet()) {
				try {
					String memberName = entry.getKey().toString();
					// Blocks without timeout until each member answers; a failed member is logged
					// and skipped.
					res.put(memberName, entry.getValue().get());
				} catch (InterruptedException | ExecutionException e) {
					logger.error("Failed to retrieve data from {}", entry.getKey(), e);
				}
			}
		}

		// Partial results are returned, but all members failing is an error; with no instances an
		// empty map is returned.
		if (!instances.isEmpty() && res.isEmpty()) {
			throw new IllegalStateException("Failed to retrieve any monitoring results");
		}

		return res;
	}
}
