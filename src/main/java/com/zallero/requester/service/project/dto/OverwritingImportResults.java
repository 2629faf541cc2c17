/*
 * Mutable holder for what an overwriting import touched: the existing campaigns it overwrote,
 * three lists of process UUIDs (active, business and task), and two step counters. Every
 * collection starts as an empty list, so a getter returns null only after a setter stored null.
 * Getters hand out the live collections, so callers can add to them in place instead of replacing
 * them through the setters.
 */
package com.zallero.requester.service.project.dto;

import com.zallero.requester.model.Campaign;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OverwritingImportResults {
	private Collection<Campaign> overwrittenExistingCampaigns = new ArrayList<>();
	private List<String> activeOverwrittenProcessUuids = new ArrayList<>();
	private List<String> affectedBusinessProcessUuids = new ArrayList<>();
	private List<String> affectedTaskProcessUuids = new ArrayList<>();
	/**
	 * Both counters start at zero and change only through their setters. Nothing here ties them to
	 * the sizes of the UUID lists.
	 */
	private int processAffectingSteps;
	private int taskAffectingSteps;
	public Collection<Campaign> getOverwrittenExistingCampaigns() {
		return overwrittenExistingCampaigns;
	}
	public void setOverwrittenExistingCampaigns(Collection<Campaign> overwrittenExistingCampaigns) {
		this.overwrittenExistingCampaigns = overwrittenExistingCampaigns;
	}
	public List<String> getActiveOverwrittenProcessUuids() {
		return activeOverwrittenProcessUuids;
	}
	public void setActiveOverwrittenProcessUuids(List<String> activeOverwrittenProcessUuids) {
		this.activeOverwrittenProcessUuids = activeOverwrittenProcessUuids;
	}
	public List<String> getAffectedBusinessProcessUuids() {
		return affectedBusinessProcessUuids;
	}
	public void setAffectedBusinessProcessUuids(List<String> affectedBusinessProcessUuids) {
		this.affectedBusinessProcessUuids = affectedBusinessProcessUuids;
	}
	public List<String> getAffectedTaskProcessUuids() {
		return affectedTaskProcessUuids;
	}
	public void setAffectedTaskProcessUuids(List<String> affectedTaskProcessUuids) {
		this.affectedTaskProcessUuids = affectedTaskProcessUuids;
	}
	public int getProcessAffectingSteps() {
		return processAffectingSteps;
	}
	public void setProcessAffectingSteps(int processAffectingSteps) {
		this.processAffectingSteps = processAffectingSteps;
	}
	public int getTaskAffectingSteps() {
		return taskAffectingSteps;
	}
	public void setTaskAffectingSteps(int taskAffectingSteps) {
		this.taskAffectingSteps = taskAffectingSteps;
	}
	@Override
	public String toString() {
		// Prints every field, with each collection rendered by its own toString.
		return "OverwritingImportResults [overwrittenExistingCampaigns=" + overwrittenExistingCampaigns
				+ ", activeOverwrittenProcessUuids=" + activeOverwrittenProcessUuids + ", affectedBusinessProcessUuids="
				+ affectedBusinessProcessUuids + ", affectedTaskProcessUuids=" + affectedTaskProcessUuids
				+ ", processAffectingSteps=" + processAffectingSteps + ", taskAffectingSteps=" + taskAffectingSteps
				+ "]";
	}
	
}
