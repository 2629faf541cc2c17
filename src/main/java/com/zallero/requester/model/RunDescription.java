/*
 * JPA entity holding a run's settings, many of them as JSON text columns that the helper methods
 * parse again on every call instead of caching. Step descriptions and crowd prices round-trip
 * through the StepDescription and CrowdPrices converters. Step mappings are read by stepMap, which
 * accepts either a per-campaign object or one flat map. Gold files accept either a JSON object of
 * step-to-file-id or an array of AdditionalDataDescr. computeStreamingValue turns the stored
 * streaming setting, or an overriding one, into a record count. clone copies every field except
 * id.
 */
package com.zallero.requester.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.dorsadex.model.task.CrowdPrice;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.zallero.requester.model.enums.FileSeparatorEnum;
import com.zallero.requester.model.enums.RunAutomationType;
import com.zallero.requester.model.enums.ScheduleDateType;
import com.zallero.requester.model.enums.SnapshotType;
import com.zallero.requester.model.json.RunEstimatesModel;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

/**
 * Settings of a run: mappings, gold files, prices, streaming and step descriptions.
 */
@Entity
public class RunDescription implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * JSON form of the crowd prices. It has no raw accessor, so it changes only through
	 * setCrowdPrices or clone.
	 */
	@Lob
	private String crowdPricesJson;

	/**
	 * Same JSON format as crowdPricesJson, kept as a separate set that is read and written through
	 * the current-price accessors.
	 */
	@Lob
	private String currentCrowdPricesJson;

	/**
	 * In computeStreamingValue, Percents makes streamingValue a percentage of the total; any other
	 * value, or null, makes it a plain count.
	 */
	@Enumerated(EnumType.STRING)
	private StreamDescription.ValueType streamingType;

	private Boolean uploadResults;

	@Enumerated(EnumType.STRING)
	private UploadResultsType uploadResultsType;

	@Enumerated(EnumType.STRING)
	private RunAutomationType automationType;

	private String automationEstimation;

	/**
	 * New instances start at false, but the column is a Boolean, so a loaded row can still give
	 * null.
	 */
	private Boolean goldRun = false;

	/**
	 * Not persisted, so a freshly loaded entity has null here until something sets it.
	 */
	@Transient
	private RunEstimatesModel runEstimates;

	@Enumerated(EnumType.STRING)
	private FileSeparatorEnum fileSeparator;

	private boolean snapshotIncludeApprovedAnswer;

	private boolean dynamicTaskRenderingDisabled;

	/**
	 * Holds either a JSON object mapping step numbers (as strings) to file ids, or a JSON array of
	 * AdditionalDataDescr. The first non-blank character, { or [, decides which reader applies in
	 * getGoldFileId and getAdditionalData.
	 */
	@Lob
	private String goldFiles;

	@Lob
	private String stepDescription;

	/**
	 * JSON read by stepMap: either an object keyed by campaign uuid whose values are field maps,
	 * or one flat map of string values.
	 */
	@Lob
	private String mapping;

	@Lob
	private String goldMapping;

	private boolean qualificationTraining;

	private String subject;

	@ManyToOne(fetch = FetchType.LAZY)
	private Workforce workforce;

	@ManyToOne(fetch = FetchType.LAZY)
	private RunAttribute mvelAttribute;

	@Lob
	private String jsonRunEstimates;

	private Integer maximumProcessingCount;

	@Enumerated(EnumType.STRING)
	private ScheduleDateType scheduleDateType;

	private Long dueDatePeriod;

	@Column(columnDefinition = "LONGTEXT")
	private String snapshotParams;

	/**
	 * Inverse side of RunAttribute.description. JPA stores the link only from the attribute side,
	 * so adding an attribute here without setting its description does not persist the
	 * association.
	 */
	@OneToMany(mappedBy = "description")
	private Set<RunAttribute> attributes = new HashSet<>();

	@ManyToOne(fetch = FetchType.LAZY)
	private FieldSchema workSpacePreviewScheme;

	private boolean paused;

	private Byte taskDisplayPriority;

	private Boolean snapshotRoot;

	@Enumerated(EnumType.STRING)
	private SnapshotType snapshotType;

	@Column(columnDefinition = "LONGTEXT")
	private String taskParams;

	@Lob
	private String workSpacePreviewData;

	/**
	 * A task count, or a percentage when streamingType is Percents.
	 */
	private int streamingValue;

	/**
	 * How results are written to the upload target.
	 */
	public enum UploadResultsType {
		CREATE, APPEND
	}

	/**
	 * Parses stepDescription on every call, so edits to the returned map are kept only by passing
	 * the map back to setStepDescriptionMap.
	 */
	public Map<String, StepDescription> getStepDescriptionMap() {
		return StepDescription.fromJson(stepDescription);
	}

	public void setStepDescriptionMap(Map<String, StepDescription> stepDescriptionMap) {
		this.stepDescription = StepDescription.toJson(stepDescriptionMap);
	}

	/**
	 * Parses the whole JSON for a single lookup; the map's get gives null when the uuid has no
	 * entry.
	 */
	public StepDescription getStepDescription(String campaignUuid) {
		return getStepDescriptionMap().get(campaignUuid);
	}

	/**
	 * The active campaign's entry takes precedence over campaignUuid's; the lookup rules are in
	 * stepMap.
	 */
	public Map<String, String> getStepMapping(String campaignUuid, String activeCampaignUuid) {
		return stepMap(mapping, campaignUuid, activeCampaignUuid);
	}

	/**
	 * Same lookup as getStepMapping, applied to goldMapping.
	 */
	public Map<String, String> getStepGoldMapping(String campaignUuid, String activeCampaignUuid) {
		return stepMap(goldMapping, campaignUuid, activeCampaignUuid);
	}

	/**
	 * The additional (gold) data description of the given step.
	 */
	public AdditionalDataDescr getAddData(Integer step) {
		// getAdditionalData gives an empty list for null or object-format goldFiles, so the method
		// then returns null.
		for (AdditionalDataDescr descr : getAdditionalData()) {
			// A null step never matches, so it returns null without comparing anything.
			if (step != null && step.equals(descr.getStep())) {
				return descr;
			}
		}
		return null;
	}

	/**
	 * The id of the gold file of the given step, or null when the step has none.
	 */
	public Long getGoldFileId(int step) {
		// Null or blank goldFiles means the run has no gold files.
		if (goldFiles == null || goldFiles.trim().isEmpty()) {
			return null;
		}
		// Object format, with step numbers as string keys: {"2": 17} gives 17 for step 2 and null
		// for step 3.
		if (goldFiles.trim().startsWith("{")) {
			Map<String, Long> files = GsonUtils.GSON.fromJson(goldFiles, GsonUtils.TYPE_MAP_STRING_LONG);
			return files == null ? null : files.get(String.valueOf(step));
		}
		// Array format: a file id below zero counts as no file, so a descriptor with fileId -1
		// yields null.
		AdditionalDataDescr descr = getAddData(step);
		return descr == null || descr.getFileId() < 0 ? null : descr.getFileId();
	}

	/**
	 * Linear scan by key; a null name or a null set gives null. If two attributes share a key,
	 * which one is returned depends on set iteration order.
	 */
	public RunAttribute getAttribute(String name) {
		if (attributes != null && name != null) {
			for (RunAttribute attribute : attributes) {
				if (name.equals(attribute.getAttrKey())) {
					return attribute;
				}
			}
		}
		return null;
	}

	private List<AdditionalDataDescr> getAdditionalData() {
		// Reads only the array format; a null or object-format string gives an empty list.
		if (goldFiles == null || !goldFiles.trim().startsWith("[")) {
			return Collections.emptyList();
		}
		AdditionalDataDescr[] descrs = GsonUtils.GSON.fromJson(goldFiles, AdditionalDataDescr[].class);
		// Arrays.asList returns a fixed-size list backed by the parsed array, so callers cannot
		// add to it.
		return descrs == null ? Collections.<AdditionalDataDescr>emptyList() : Arrays.asList(descrs);
	}

	/**
	 * Resolves one step's field map from either mapping format. A blank input gives a new empty
	 * map. getAsJsonObject throws IllegalStateException when the JSON is not an object.
	 */
	private static Map<String, String> stepMap(String json, String campaignUuid, String activeCampaignUuid) {
		if (json == null || json.trim().isEmpty()) {
			return new HashMap<>();
		}
		JsonObject object = new JsonParser().parse(json).getAsJsonObject();
		// Checks the active uuid first, then the campaign uuid, skipping null keys. With
		// {"a":{...},"b":{...}} and active uuid "b", b's map is returned even if campaignUuid is
		// "a".
		for (String key : Arrays.asList(activeCampaignUuid, campaignUuid)) {
			if (key != null && object.has(key) && object.get(key).isJsonObject()) {
				return GsonUtils.GSON.fromJson(object.get(key), GsonUtils.TYPE_MAP_STRING_STRING);
			}
		}
		// When no preferred key matched but some value is an object, the JSON is per-campaign for
		// other campaigns. Returning an empty map here avoids reading nested objects as strings.
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			if (entry.getValue().isJsonObject()) {
				return new HashMap<>();
			}
		}
		// Flat format, where every value is a primitive: {"col":"field"} is returned whatever the
		// campaign uuids are.
		return GsonUtils.GSON.fromJson(object, GsonUtils.TYPE_MAP_STRING_STRING);
	}

	public Set<CrowdPrice> getCrowdPrices() {
		return CrowdPrices.fromJson(crowdPricesJson);
	}

	public void setCrowdPrices(Set<CrowdPrice> crowdPrices) {
		this.crowdPricesJson = CrowdPrices.toJson(crowdPrices);
	}

	/**
	 * Replaces all prices with the set that CrowdPrices.single builds from one number.
	 */
	public void setCrowdPrices(double price) {
		setCrowdPrices(CrowdPrices.single(price));
	}

	public Set<CrowdPrice> getCurrentCrowdPrices() {
		return CrowdPrices.fromJson(currentCrowdPricesJson);
	}

	public void setCurrentCrowdPrices(Set<CrowdPrice> crowdPrices) {
		this.currentCrowdPricesJson = CrowdPrices.toJson(crowdPrices);
	}

	public void setCurrentCrowdPrices(double price) {
		setCurrentCrowdPrices(CrowdPrices.single(price));
	}

	/**
	 * Parses the prices afresh and returns whatever CrowdPrices.findPrice gives for the crowd.
	 */
	public Double getCrowdPrice(Crowd crowd) {
		return CrowdPrices.findPrice(getCrowdPrices(), crowd);
	}

	/**
	 * Same as getCrowdPrice, but read from the current-price JSON.
	 */
	public Double getCurrentCrowdPrice(Crowd crowd) {
		return CrowdPrices.findPrice(getCurrentCrowdPrices(), crowd);
	}

	/**
	 * The number of records to stream at once out of the total: the streaming value as a number of
	 * tasks, or as a percentage of the total.
	 */
	public int computeStreamingValue(int totalSubmission) {
		return computeStreamingValue(totalSubmission, null);
	}

	/**
	 * When settings is given, it replaces both the value and the type, and the stored fields are
	 * ignored. For percentages the result is ceil(total * value / 100) with a floor of 1: total
	 * 250 at 10 gives 25, total 5 at 10 gives ceil(0.5) = 1, and total 0 still gives 1.
	 */
	public int computeStreamingValue(int totalSubmission, StreamingSettings settings) {
		int value = settings != null ? settings.getValue() : streamingValue;
		StreamDescription.ValueType type = settings != null ? settings.getStreamingType() : streamingType;
		// Any other type, including null, returns the value unchanged, with no minimum applied.
		if (type == StreamDescription.ValueType.Percents) {
			return Math.max(1, (int) Math.ceil(totalSubmission * value / 100.0));
		}
		return value;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public StreamDescription.ValueType getStreamingType() {
		return streamingType;
	}

	public void setStreamingType(StreamDescription.ValueType streamingType) {
		this.streamingType = streamingType;
	}

	public Boolean getUploadResults() {
		return uploadResults;
	}

	public void setUploadResults(Boolean uploadResults) {
		this.uploadResults = uploadResults;
	}

	public UploadResultsType getUploadResultsType() {
		return uploadResultsType;
	}

	public void setUploadResultsType(UploadResultsType uploadResultsType) {
		this.uploadResultsType = uploadResultsType;
	}

	public RunAutomationType getAutomationType() {
		return automationType;
	}

	public void setAutomationType(RunAutomationType automationType) {
		this.automationType = automationType;
	}

	public String getAutomationEstimation() {
		return automationEstimation;
	}

	public void setAutomationEstimation(String automationEstimation) {
		this.automationEstimation = automationEstimation;
	}

	public Boolean getGoldRun() {
		return goldRun;
	}

	public void setGoldRun(Boolean goldRun) {
		this.goldRun = goldRun;
	}

	public RunEstimatesModel getRunEstimates() {
		return runEstimates;
	}

	public void setRunEstimates(RunEstimatesModel runEstimates) {
		this.runEstimates = runEstimates;
	}

	public FileSeparatorEnum getFileSeparator() {
		return fileSeparator;
	}

	public void setFileSeparator(FileSeparatorEnum fileSeparator) {
		this.fileSeparator = fileSeparator;
	}

	public boolean isSnapshotIncludeApprovedAnswer() {
		return snapshotIncludeApprovedAnswer;
	}

	public boolean getSnapshotIncludeApprovedAnswer() {
		return snapshotIncludeApprovedAnswer;
	}

	public void setSnapshotIncludeApprovedAnswer(boolean snapshotIncludeApprovedAnswer) {
		this.snapshotIncludeApprovedAnswer = snapshotIncludeApprovedAnswer;
	}

	public boolean isDynamicTaskRenderingDisabled() {
		return dynamicTaskRenderingDisabled;
	}

	public void setDynamicTaskRenderingDisabled(boolean dynamicTaskRenderingDisabled) {
		this.dynamicTaskRenderingDisabled = dynamicTaskRenderingDisabled;
	}

	public String getGoldFiles() {
		return goldFiles;
	}

	public void setGoldFiles(String goldFiles) {
		this.goldFiles = goldFiles;
	}

	public String getStepDescription() {
		return stepDescription;
	}

	public void setStepDescription(String stepDescription) {
		this.stepDescription = stepDescription;
	}

	public String getMapping() {
		return mapping;
	}

	public void setMapping(String mapping) {
		this.mapping = mapping;
	}

	public String getGoldMapping() {
		return goldMapping;
	}

	public void setGoldMapping(String goldMapping) {
		this.goldMapping = goldMapping;
	}

	public boolean isQualificationTraining() {
		return qualificationTraining;
	}

	public void setQualificationTraining(boolean qualificationTraining) {
		this.qualificationTraining = qualificationTraining;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Workforce getWorkforce() {
		return workforce;
	}

	public void setWorkforce(Workforce workforce) {
		this.workforce = workforce;
	}

	public RunAttribute getMvelAttribute() {
		return mvelAttribute;
	}

	public void setMvelAttribute(RunAttribute mvelAttribute) {
		this.mvelAttribute = mvelAttribute;
	}

	public String getJsonRunEstimates() {
		return jsonRunEstimates;
	}

	public void setJsonRunEstimates(String jsonRunEstimates) {
		this.jsonRunEstimates = jsonRunEstimates;
	}

	public Integer getMaximumProcessingCount() {
		return maximumProcessingCount;
	}

	public void setMaximumProcessingCount(Integer maximumProcessingCount) {
		this.maximumProcessingCount = maximumProcessingCount;
	}

	public ScheduleDateType getScheduleDateType() {
		return scheduleDateType;
	}

	public void setScheduleDateType(ScheduleDateType scheduleDateType) {
		this.scheduleDateType = scheduleDateType;
	}

	public Long getDueDatePeriod() {
		return dueDatePeriod;
	}

	public void setDueDatePeriod(Long dueDatePeriod) {
		this.dueDatePeriod = dueDatePeriod;
	}

	public String getSnapshotParams() {
		return snapshotParams;
	}

	public void setSnapshotParams(String snapshotParams) {
		this.snapshotParams = snapshotParams;
	}

	public Set<RunAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(Set<RunAttribute> attributes) {
		this.attributes = attributes;
	}

	public FieldSchema getWorkSpacePreviewScheme() {
		return workSpacePreviewScheme;
	}

	public void setWorkSpacePreviewScheme(FieldSchema workSpacePreviewScheme) {
		this.workSpacePreviewScheme = workSpacePreviewScheme;
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean getPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public Byte getTaskDisplayPriority() {
		return taskDisplayPriority;
	}

	public void setTaskDisplayPriority(Byte taskDisplayPriority) {
		this.taskDisplayPriority = taskDisplayPriority;
	}

	public Boolean getSnapshotRoot() {
		return snapshotRoot;
	}

	public void setSnapshotRoot(Boolean snapshotRoot) {
		this.snapshotRoot = snapshotRoot;
	}

	public SnapshotType getSnapshotType() {
		return snapshotType;
	}

	public void setSnapshotType(SnapshotType snapshotType) {
		this.snapshotType = snapshotType;
	}

	public String getTaskParams() {
		return taskParams;
	}

	public void setTaskParams(String taskParams) {
		this.taskParams = taskParams;
	}

	public String getWorkSpacePreviewData() {
		return workSpacePreviewData;
	}

	public void setWorkSpacePreviewData(String workSpacePreviewData) {
		this.workSpacePreviewData = workSpacePreviewData;
	}

	public int getStreamingValue() {
		return streamingValue;
	}

	public void setStreamingValue(int streamingValue) {
		this.streamingValue = streamingValue;
	}

	/**
	 * Builds a new instance instead of calling super.clone and leaves id null, so the copy is a
	 * new entity. Referenced entities such as workforce, mvelAttribute and workSpacePreviewScheme
	 * are shared, not duplicated.
	 */
	@Override
	public RunDescription clone() {
		RunDescription copy = new RunDescription();
		copy.crowdPricesJson = crowdPricesJson;
		copy.currentCrowdPricesJson = currentCrowdPricesJson;
		copy.streamingType = streamingType;
		copy.uploadResults = uploadResults;
		copy.uploadResultsType = uploadResultsType;
		copy.automationType = automationType;
		copy.automationEstimation = automationEstimation;
		copy.goldRun = goldRun;
		// The transient estimates object is shared between the copy and this instance.
		copy.runEstimates = runEstimates;
		copy.fileSeparator = fileSeparator;
		copy.snapshotIncludeApprovedAnswer = snapshotIncludeApprovedAnswer;
		copy.dynamicTaskRenderingDisabled = dynamicTaskRenderingDisabled;
		copy.goldFiles = goldFiles;
		copy.stepDescription = stepDescription;
		copy.mapping = mapping;
		copy.goldMapping = goldMapping;
		copy.qualificationTraining = qualificationTraining;
		copy.subject = subject;
		copy.workforce = workforce;
		copy.mvelAttribute = mvelAttribute;
		copy.jsonRunEstimates = jsonRunEstimates;
		copy.maximumProcessingCount = maximumProcessingCount;
		copy.scheduleDateType = scheduleDateType;
		copy.dueDatePeriod = dueDatePeriod;
		copy.snapshotParams = snapshotParams;
		// A new set, so adding to or removing from the copy's set leaves this one unchanged. The
		// RunAttribute objects themselves are shared, and their description still refers to this
		// instance. A null set stays null.
		copy.attributes = attributes == null ? null : new HashSet<>(attributes);
		copy.workSpacePreviewScheme = workSpacePreviewScheme;
		copy.paused = paused;
		copy.taskDisplayPriority = taskDisplayPriority;
		copy.snapshotRoot = snapshotRoot;
		copy.snapshotType = snapshotType;
		copy.taskParams = taskParams;
		copy.workSpacePreviewData = workSpacePreviewData;
		copy.streamingValue = streamingValue;
		return copy;
	}
}
