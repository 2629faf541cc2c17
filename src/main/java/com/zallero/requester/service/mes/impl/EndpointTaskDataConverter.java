package com.zallero.requester.service.mes.impl;

import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.enums.EndpointTaskStatusEnum;
import com.zallero.dorsadex.model.mes.Crowd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Static helpers that group, key or filter endpoint tasks; each returns a new collection.
 */
public class EndpointTaskDataConverter {

	/**
	 * Groups {@link EndpointTask} native ids by crowd.
	 *
	 * @param endpointTasks
	 *            endpointTask collection to be mapped.
	 * @return map from crowd to list of {@link EndpointTask} native ids.
	 */
	public static Map<Crowd, List<String>> toCrowdEndpointTaskNativeIdsMap(Collection<EndpointTask> endpointTasks) {
		Map<Crowd, List<String>> result = new HashMap<>();
		for (EndpointTask et : endpointTasks) {
			// A null crowd becomes a valid HashMap key, so tasks without a crowd are grouped under
			// null.
			if (result.get(et.getCrowd()) == null) {
				result.put(et.getCrowd(), new ArrayList<>());
			}
			result.get(et.getCrowd()).add(et.getNativeId());
		}
		return result;
	}

	/**
	 * Maps crowd to endpoint tasks keyed by their native ids.
	 *
	 * @param endpointTasks
	 *            endpoint tasks to be mapped.
	 * @return map from crowd to map of native id and endpoint task.
	 */
	public static Map<Crowd, Map<String, EndpointTask>> toCrowdEndpointTaskNativeIdsAndExtendTokenMap(
			Collection<EndpointTask> endpointTasks) {
		// Insertion order keeps crowds in the order they are first met in the input.
		Map<Crowd, Map<String, EndpointTask>> result = new LinkedHashMap<>();
		for (EndpointTask et : endpointTasks) {
			Map<String, EndpointTask> map = result.get(et.getCrowd());
			if (map == null) {
				map = new HashMap<>();
				result.put(et.getCrowd(), map);
			}
			// A repeated native id within one crowd keeps only the last task.
			map.put(et.getNativeId(), et);
		}
		return result;
	}

	/**
	 * Maps {@link EndpointTask} to crowd.
	 *
	 * @param endpointTasks
	 *            endpoint tasks list.
	 * @return map from crowd to endpoint task list.
	 */
	public static Map<Crowd, List<EndpointTask>> toCrowdEndpointTasksMap(Collection<EndpointTask> endpointTasks) {
		return toCrowdEndpointTasksMap(endpointTasks, EndpointTask::getCrowd);
	}

	/**
	 * Map endpoint tasks to the distribution crowd.
	 *
	 * @param endpointTasks endpoint tasks.
	 * @return map from the distribution crowd to list of the endpoint tasks.
	 */
	public static Map<Crowd, List<EndpointTask>> toDistributionCrowdEndpointTasksMap(
			Collection<EndpointTask> endpointTasks) {
		return toCrowdEndpointTasksMap(endpointTasks, EndpointTask::getDistributionCrowd);
	}

	/**
	 * Maps {@link EndpointTask} to the crowd.
	 */
	private static Map<Crowd, List<EndpointTask>> toCrowdEndpointTasksMap(Collection<EndpointTask> endpointTasks,
			Function<EndpointTask, Crowd> crowdFunction) {
		// groupingBy throws a NullPointerException if any task yields a null crowd, unlike the
		// hand-written loops in this class.
		return endpointTasks.stream().collect(Collectors.groupingBy(crowdFunction, Collectors.toList()));
	}

	/**
	 * Maps {@link EndpointTask} to run id.
	 *
	 * @param endpointTasks
	 *            endpoint tasks to be mapped.
	 * @return endpoint task grouped by run ids.
	 */
	public static Map<Long, List<EndpointTask>> toRunIdEndpointTasksMap(Collection<EndpointTask> endpointTasks) {
		Map<Long, List<EndpointTask>> result = new HashMap<>();
		for (EndpointTask et : endpointTasks) {
			// Every task must be linked to a hit with a run; unlinked tasks make this throw, so
			// split them off with getNotLinked first.
			AwsHit hit = et.getAwsHit();
			Long runId = hit.getRun().getId();
			if (result.get(runId) == null) {
				result.put(runId, new ArrayList<>());
			}
			result.get(runId).add(et);
		}
		return result;
	}

	/**
	 * Maps {@link EndpointTask} to native ID.
	 *
	 * @param endpointTasks
	 *            endpoint tasks to be mapped.
	 * @return endpoint tasks keyed by native id.
	 */
	public static Map<String, EndpointTask> toNativeIdEnpointTakMap(Collection<EndpointTask> endpointTasks) {
		Map<String, EndpointTask> result = new HashMap<>();
		for (EndpointTask et : endpointTasks) {
			// A native id seen twice keeps only the last task, even across crowds.
			result.put(et.getNativeId(), et);
		}
		return result;
	}

	/**
	 * Filters the given collection of end point tasks using the passed status.
	 *
	 * @param endpointTasks
	 *            a collection of end point tasks to filter.
	 * @param status
	 *            a status to filter by.
	 * @return a filtered collection of end-point tasks.
	 */
	public static List<EndpointTask> filterByStatus(List<EndpointTask> endpointTasks, EndpointTaskStatusEnum status) {
		List<EndpointTask> result = new ArrayList<>();
		for (EndpointTask et : endpointTasks) {
			// Enum identity comparison; a null status matches tasks whose status is null.
			if (et.getStatus() == status) {
				result.add(et);
			}
		}
		return result;
	}

	/**
	 * Filters collection of endpoint tasks, finds out the ones that are not linked
	 * to {@link AwsHit}s.
	 *
	 * @param endpointTasks
	 *            endpoint tasks list to filter.
	 * @return endpoint tasks that are not linked to {@link AwsHit}s.
	 */
	public static List<EndpointTask> getNotLinked(List<EndpointTask> endpointTasks) {
		List<EndpointTask> result = new ArrayList<>();
		for (EndpointTask et : endpointTasks) {
			if (et.getAwsHit() == null) {
				result.add(et);
			}
		}
		return result;
	}

	/**
	 * Filters collection of endpoint tasks, finds out the ones that are linked to
	 * {@link AwsHit}s.
	 *
	 * @param endpointTasks
	 *            endpoint tasks list to filter.
	 * @return endpoint tasks that are linked to {@link AwsHit}s.
	 */
	public static List<EndpointTask> getLinked(List<EndpointTask> endpointTasks) {
		List<EndpointTask> result = new ArrayList<>();
		for (EndpointTask et : endpointTasks) {
			if (et.getAwsHit() != null) {
				result.add(et);
			}
		}
		return result;
	}

}
