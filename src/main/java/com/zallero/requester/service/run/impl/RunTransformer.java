package com.zallero.requester.service.run.impl;

import com.zallero.requester.model.Run;
import com.zallero.requester.model.predicates.RunPredicates;
import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides transform methods, that convert original
 * Runs to consistently ordered results, with calculated indentation levels
 * 
 */
public class RunTransformer {
	
	/**
	 * Decides whether the top-level run ends up last (DIRECT) or first (REVERSE) in the traversal
	 * result.
	 */
	public enum TransformOrder{
		DIRECT,		// Direct:	Last run to parent
		REVERSE     // Reverse: Parent run to last
	};
	
	private final Map<String, Run> campaignRunMap = new HashMap<String, Run>();
	private boolean includeEmptyRuns = false;
	private TransformOrder transformOrder = TransformOrder.REVERSE;

	public RunTransformer(List<Run> allRuns, TransformOrder transformOrder) {
		for (Run aRun : allRuns) {
			campaignRunMap.put(aRun.getUuid(), aRun);
		}
		this.transformOrder = transformOrder;
	}

	/**
	 * Reorder Runs according to requiredOrder
	 * With some additional info being added to original Run
	 * This method expects to get one Top-level Run, e.g. if one of the sub-sub-sub-run is in the list 
	 * it will be interpreted as the topmost Run
	 * 
	 * Levels are calculated during a depth-first traversal of the child runs.
	 */
	private Run reorder(final Run sourceRun, TransformOrder transformOrder) {
		Set<String> visited = new HashSet<>();
		List<Run> result = new ArrayList<Run>();

		// dfsVisit adds children before their parent (post-order), so the source run, if visible,
		// is the last element.
		dfsVisit(sourceRun, visited, result, 0);

		if(result.isEmpty()){ // all runs filtered
			return null;
		}
		
		Run parent = null;
		switch (transformOrder) {
		case DIRECT:
			// In DIRECT order the last element is the parent and keeps level 0; every earlier
			// element becomes its child.
			parent = result.get(result.size() - 1);
			parent.setChildren(new ArrayList<Run>(result.subList(0, result.size() - 1)));
			break;
		case REVERSE:

			// The post-order result is reversed so the top run comes first at level 0: with depths
			// 2,1,0 the result becomes 0,1,2.
			Collections.reverse(result);
			
			parent = result.get(0);
			parent.setChildren(new ArrayList<Run>(result.subList(1, result.size())));
			break;
		default:
			throw new IllegalArgumentException("Invalid transform order");
		}
		return parent;
	}
	
	/**
	 * The visited set guards against cycles and shared children in the comma-separated child list;
	 * hidden runs pass their level through unchanged so visible descendants are not over-indented.
	 */
	private void dfsVisit(Run run, Set<String> visited, List<Run> result, int level){
		if (run == null)
			return;

		// If node is visited, then there is no need to go there anymore
		if (visited.contains(run.getUuid())) {
			return;
		}

		visited.add(run.getUuid());

		Predicate<Run> predicate = includeEmptyRuns ? RunPredicates.VISIBLE_STATUS_PREDICATE
				: RunPredicates.VISIBLE_PREDICATE;
		boolean isDisplay = predicate.apply(run);

		// Visit children ordered by descending step index
		if (run.getChildrenRunUUID() != null) {
			String[] childUuids = run.getChildrenRunUUID().split(",");
			List<Run> childRuns = new ArrayList<Run>();
			for (String uuid : childUuids) {
				// Unknown UUIDs, including the empty string from a trailing comma, are dropped
				// because only runs passed to the constructor are in the map.
				if (campaignRunMap.get(uuid) != null) {
					childRuns.add(campaignRunMap.get(uuid));
				}
			}
			Collections.sort(childRuns, Run.DESC_STEP_INDEX_COMPARATOR);
			
			for (Run childRun : childRuns) {
				if (childRun == null)
					continue;

				dfsVisit(campaignRunMap.get(childRun.getUuid()), visited, result, (isDisplay) ? level + 1 : level);
			}
		}

		if (isDisplay) {
			// Set run's level
			run.setLevel(level);
			result.add(run);
		}
	}

	public List<Run> reorderAll(List<Run> runs) {
		List<Run> newList = new ArrayList<Run>();
		for (Run run : runs) {
			Run topRun = this.reorder(run, transformOrder);
			if (topRun != null) {
				newList.add(topRun);
			}
		}
		return newList;
	}

	public boolean isIncludeEmptyRuns() {
		return includeEmptyRuns;
	}

	public void setIncludeEmptyRuns(boolean includeEmptyRuns) {
		this.includeEmptyRuns = includeEmptyRuns;
	}
	
	
}
