/*
 * Result of matching one process graph against another. It holds a one-to-one map between campaign
 * map identifiers, the steps found on only one side, and a weight for each graph edge. A match is
 * full only when no steps were added or removed; the mapping and the edge weights play no part in
 * that test.
 */
package com.zallero.requester.service.project.dto;

import com.zallero.requester.service.project.impl.matching.GraphWeight;
import com.zallero.requester.service.project.impl.matching.MxCellEdge;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ProcessMatch
{
	/**
	 * Final, with no setter, so callers fill this map in place. Guava's BiMap put rejects a value
	 * that is already mapped from another key, which keeps each identifier paired with at most one
	 * counterpart.
	 */
	private final BiMap<String, String> campaignMapMapping = HashBiMap.create();
	private Set<String> removedSteps = new HashSet<String>();
	private Set<String> addedSteps = new HashSet<String>();
	
	private Map<MxCellEdge, GraphWeight> edgeToGraphWeightMapping = new HashMap<>();

	public Map<MxCellEdge, GraphWeight> getEdgeToGraphWeightMapping()
	{
		return edgeToGraphWeightMapping;
	}

	public BiMap<String, String> getCampaignMapMapping()
	{
		return campaignMapMapping;
	}

	public void setRemovedSteps(Set<String> removedSteps)
	{
		this.removedSteps = removedSteps;
	}

	public Set<String> getRemovedSteps()
	{
		return removedSteps;
	}

	public Set<String> getAddedSteps()
	{
		return addedSteps;
	}

	public void setAddedSteps(Set<String> addedSteps)
	{
		this.addedSteps = addedSteps;
	}
	
	/**
	 * Example: with removed {a} and added {} the result is false; it is true only when both sets
	 * are empty.
	 */
	public boolean isFullMatch() {
		return removedSteps.isEmpty() && addedSteps.isEmpty();
	}

	@Override
	public String toString()
	{
		return "ProcessMatch [campaignMapMapping=" + campaignMapMapping + ", removedSteps=" + removedSteps
						+ ", addedSteps=" + addedSteps + "]";
	}
}
