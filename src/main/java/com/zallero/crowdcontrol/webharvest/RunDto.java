/*
 * Describes the run a bot record belongs to: identity and lineage uuids, dates, sizes, step
 * details, author, automation info and two open maps for custom attributes and parameter values.
 * Equality, hashing and toString all rest only on runId and uuid, so objects that differ in every
 * other field still count as the same run. Those two fields stay mutable, so changing either while
 * an instance sits in a HashSet or a HashMap key breaks lookups.
 */
package com.zallero.crowdcontrol.webharvest;

import com.zallero.crowdcontrol.webharvest.plugin.datastore.dto.AutomationInfoDto;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Run that bot records belong to. Two instances describe the same run when their run ids and uuids match.
 */
public class RunDto implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * runId and uuid are the identity used by equals and hashCode.
	 */
	private Long runId;
	private String uuid;
	/**
	 * Lineage fields are plain strings; nothing here checks that they point to existing runs.
	 */
	private String rootRunUuid;
	private String parentRunUuid;
	private String definitionUuid;
	private String campaignName;
	private Date startDate;
	private Date dueDate;
	private boolean sandbox;
	private Integer submissionSize;
	private String mapping;
	private String snapshotParams;
	private Integer maxProcessingCount;
	private Integer stepIdentity;
	private String stepTags;
	private String datastoreName;
	private AutomationInfoDto automationInfo;
	private String authorFullName;
	private String authorEmail;
	/**
	 * HashMap gives no order to custom attributes and allows null values.
	 */
	private Map<String, Object> customAttrMap = new HashMap<>();
	/**
	 * LinkedHashMap keeps parameters in the order they were first added.
	 */
	private Map<String, String> parameterValues = new LinkedHashMap<>();

	public Long getRunId() {
		return runId;
	}

	public void setRunId(Long runId) {
		this.runId = runId;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getRootRunUuid() {
		return rootRunUuid;
	}

	public void setRootRunUuid(String rootRunUuid) {
		this.rootRunUuid = rootRunUuid;
	}

	public String getParentRunUuid() {
		return parentRunUuid;
	}

	public void setParentRunUuid(String parentRunUuid) {
		this.parentRunUuid = parentRunUuid;
	}

	public String getDefinitionUuid() {
		return definitionUuid;
	}

	public void setDefinitionUuid(String definitionUuid) {
		this.definitionUuid = definitionUuid;
	}

	public String getCampaignName() {
		return campaignName;
	}

	public void setCampaignName(String campaignName) {
		this.campaignName = campaignName;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public boolean isSandbox() {
		return sandbox;
	}

	public void setSandbox(boolean sandbox) {
		this.sandbox = sandbox;
	}

	public Integer getSubmissionSize() {
		return submissionSize;
	}

	public void setSubmissionSize(Integer submissionSize) {
		this.submissionSize = submissionSize;
	}

	public String getMapping() {
		return mapping;
	}

	public void setMapping(String mapping) {
		this.mapping = mapping;
	}

	public String getSnapshotParams() {
		return snapshotParams;
	}

	public void setSnapshotParams(String snapshotParams) {
		this.snapshotParams = snapshotParams;
	}

	public Integer getMaxProcessingCount() {
		return maxProcessingCount;
	}

	public void setMaxProcessingCount(Integer maxProcessingCount) {
		this.maxProcessingCount = maxProcessingCount;
	}

	public Integer getStepIdentity() {
		return stepIdentity;
	}

	public void setStepIdentity(Integer stepIdentity) {
		this.stepIdentity = stepIdentity;
	}

	public String getStepTags() {
		return stepTags;
	}

	public void setStepTags(String stepTags) {
		this.stepTags = stepTags;
	}

	public String getDatastoreName() {
		return datastoreName;
	}

	public void setDatastoreName(String datastoreName) {
		this.datastoreName = datastoreName;
	}

	public AutomationInfoDto getAutomationInfo() {
		return automationInfo;
	}

	public void setAutomationInfo(AutomationInfoDto automationInfo) {
		this.automationInfo = automationInfo;
	}

	public String getAuthorFullName() {
		return authorFullName;
	}

	public void setAuthorFullName(String authorFullName) {
		this.authorFullName = authorFullName;
	}

	public String getAuthorEmail() {
		return authorEmail;
	}

	public void setAuthorEmail(String authorEmail) {
		this.authorEmail = authorEmail;
	}

	public Map<String, Object> getCustomAttrMap() {
		return customAttrMap;
	}

	public void setCustomAttrMap(Map<String, Object> customAttrMap) {
		this.customAttrMap = customAttrMap;
	}

	public Map<String, String> getParameterValues() {
		return parameterValues;
	}

	public void setParameterValues(Map<String, String> parameterValues) {
		this.parameterValues = parameterValues;
	}

	/**
	 * Builds the name from trimmed parts. First "  Ann " and last " Lee" give "Ann Lee". A null
	 * first name with last "Lee" gives "Lee" with no leading space. A blank last name is skipped.
	 * A blank first name trims to empty, so no space is added. Both null gives "", not null.
	 */
	public void setAuthorFullName(String firstName, String lastName) {
		StringBuilder sb = new StringBuilder();
		if (firstName != null) {
			sb.append(firstName.trim());
		}
		if (lastName != null && !lastName.trim().isEmpty()) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(lastName.trim());
		}
		this.authorFullName = sb.toString();
	}

	/**
	 * Writes into the current map. A second value for the same name replaces the first but keeps
	 * its position. The map must not have been set to null.
	 */
	public void addParameterValue(String name, String value) {
		parameterValues.put(name, value);
	}

	/**
	 * Two instances with both ids null are equal, so two new objects compare equal until one of
	 * them gets an id.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// instanceof rather than a class check, so a subclass instance with the same runId and
		// uuid compares equal.
		if (!(obj instanceof RunDto)) {
			return false;
		}
		RunDto other = (RunDto) obj;
		return Objects.equals(runId, other.runId) && Objects.equals(uuid, other.uuid);
	}

	/**
	 * Uses the same two fields as equals, so equal runs hash the same.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(runId, uuid);
	}

	/**
	 * Shows only the identity fields and leaves out author and parameter data.
	 */
	@Override
	public String toString() {
		return "RunDto [runId=" + runId + ", uuid=" + uuid + "]";
	}

}
