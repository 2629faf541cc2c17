package com.zallero.requester.model.project;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.RecorderScript;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.usecase.CompositeWorkSetting;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A package project: the business processes, data stores and automation use cases exported together, written as
 * project.xml of a package archive. Recorder scripts travel as separate files of the archive, keyed by the uuid of
 * the machine config that uses them.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Project implements XmlExportImportObject {

	/**
	 * Bound by field name in project.xml, so renaming a field changes the packaged format.
	 */
	private Long id;

	private String name;

	private String description;

	private String author;

	private List<Run> businessProcesses = new ArrayList<>();

	private List<ProjectDataStore> projectDataStores = new ArrayList<>();

	private List<CompositeWorkSetting> automationUseCases = new ArrayList<>();

	private ProjectAutomationInfo automationInfo;

	/**
	 * Left out of project.xml. The scripts are written as separate archive files instead.
	 */
	@XmlTransient
	private Map<String, List<RecorderScript>> recorderScripts = new HashMap<>();

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public String getAuthor() {
		return author;
	}

	/**
	 * Returns the live list, so changes go straight into the project.
	 */
	public List<Run> getBusinessProcesses() {
		return businessProcesses;
	}

	public void addBusinessProcess(Run run) {
		businessProcesses.add(run);
	}

	public void clearBusinessProcesses() {
		businessProcesses.clear();
	}

	public List<ProjectDataStore> getProjectDataStores() {
		return projectDataStores;
	}

	/**
	 * Adds the data store to the project unless the project already holds it (same id, or same name when not
	 * persisted).
	 */
	public void addDataStore(ExternalDataStore dataStore) {
		for (ProjectDataStore projectDataStore : projectDataStores) {
			ExternalDataStore existing = projectDataStore.getDataStore();
			// Same instance. This also catches a null store already in the list.
			if (existing == dataStore) {
				return;
			}
			// When exactly one is null they are not duplicates, and the loop goes on.
			if (existing != null && dataStore != null) {
				// Stored id 5 and new id 5 match. Stored id null and new id 5 never match, even
				// with equal names.
				boolean sameId = existing.getId() != null && existing.getId().equals(dataStore.getId());
				// Names count only when neither store has an id, e.g. two unsaved stores both
				// named "Orders".
				boolean sameName = existing.getId() == null && dataStore.getId() == null
						&& Objects.equals(existing.getName(), dataStore.getName());
				if (sameId || sameName) {
					return;
				}
			}
		}
		// Wraps the store in a new entry with no id. A null store is added once, since a later
		// null matches it by identity.
		projectDataStores.add(new ProjectDataStore(dataStore));
	}

	public List<CompositeWorkSetting> getAutomationUseCases() {
		return automationUseCases;
	}

	public ProjectAutomationInfo getAutomationInfo() {
		return automationInfo;
	}

	public Map<String, List<RecorderScript>> getRecorderScripts() {
		return recorderScripts;
	}
}
