/*
 * Carries a converted project and the data store usages resolved for it, which are fixed at
 * construction. It also carries two collections that start empty for callers to fill: the machine
 * configs included in the result and a row count for each data store name.
 */
package com.zallero.requester.service.project.dto;

import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.project.Project;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ProjectConversionResult {
	
	private final Project project;
	private final Set<DataStoreUsage> resolvedDataStoreUsages;
	private final Set<MachineConfig> includedConfigs = new HashSet<>();
	/**
	 * Keyed by data store name. getDataStoreConflicts reads a map of this shape and unboxes each
	 * lookup to int, so every packaged store needs an entry there.
	 */
	private final Map<String, Integer> dataStoresRowCount = new HashMap<>();
	
	public ProjectConversionResult(Project project, Set<DataStoreUsage> dataStoreUsages) {
		this.project = project;
		this.resolvedDataStoreUsages = dataStoreUsages;
	}

	public Project getProject() {
		return project;
	}

	public Set<DataStoreUsage> getResolvedDataStoreUsages() {
		return resolvedDataStoreUsages;
	}

	public Map<String, Integer> getDataStoresRowCount() {
		return dataStoresRowCount;
	}

	public Set<MachineConfig> getIncludedConfigs() {
		return includedConfigs;
	}
}
