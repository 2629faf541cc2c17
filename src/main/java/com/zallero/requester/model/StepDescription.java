/*
 * Mutable bean holding the settings of one step, such as campaign, workforce, due date, bonus,
 * preview, priority and tag display. The static fromJson and toJson methods turn a whole map of
 * these beans into one JSON string and back through the shared Gson instance. Crowd prices are
 * kept in this bean only as a JSON string, and CrowdPrices converts them on each get and set.
 */
package com.zallero.requester.model;

import com.google.gson.reflect.TypeToken;
import com.zallero.dorsadex.model.task.CrowdPrice;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Per-step settings of a composite run, kept as JSON.
 */
public class StepDescription {

	/**
	 * Crowd prices are kept here only in encoded form. The getter decodes this string and the
	 * setter re-encodes it, so a changed price set reaches this field only through setCrowdPrices.
	 */
	private String crowdPricesJson;

	private String campaignUUID;

	private String workforceUUID;

	private Date dueDate;

	private String bonusRule;

	private String bonusTemplate;

	private Long workSpacePreviewSchemeId;

	private String workSpacePreviewData;

	private Long taskPriority;

	private Boolean showSuggestedTags;

	/**
	 * The TypeToken keeps the generic map type at runtime, so Gson builds StepDescription values
	 * rather than untyped maps.
	 */
	private static final Type MAP_TYPE = new TypeToken<Map<String, StepDescription>>() {
	}.getType();

	/**
	 * Reads a map of step descriptions keyed by campaign uuid from its JSON form.
	 */
	public static Map<String, StepDescription> fromJson(String json) {
		// A null, empty or whitespace-only string such as "  " yields a new empty map without
		// calling Gson.
		if (json == null || json.trim().isEmpty()) {
			return new HashMap<>();
		}
		Map<String, StepDescription> result = GsonUtils.GSON.fromJson(json, MAP_TYPE);
		// Gson can still yield null, for example for the JSON literal null, so callers always get
		// a map and never null.
		return result == null ? new HashMap<String, StepDescription>() : result;
	}

	public static String toJson(Map<String, StepDescription> stepDescriptions) {
		// A null map maps to null, not to an empty JSON object.
		return stepDescriptions == null ? null : GsonUtils.GSON.toJson(stepDescriptions, MAP_TYPE);
	}

	/**
	 * Decodes a fresh result from the stored JSON on every call.
	 */
	public Set<CrowdPrice> getCrowdPrices() {
		return CrowdPrices.fromJson(crowdPricesJson);
	}

	public void setCrowdPrices(Set<CrowdPrice> crowdPrices) {
		this.crowdPricesJson = CrowdPrices.toJson(crowdPrices);
	}

	public StepDescription() {
	}

	/**
	 * Only the campaign uuid is set; every other field stays null.
	 */
	public StepDescription(String campaignUUID) {
		this.campaignUUID = campaignUUID;
	}

	public String getCampaignUUID() {
		return campaignUUID;
	}

	public void setCampaignUUID(String campaignUUID) {
		this.campaignUUID = campaignUUID;
	}

	public String getWorkforceUUID() {
		return workforceUUID;
	}

	public void setWorkforceUUID(String workforceUUID) {
		this.workforceUUID = workforceUUID;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public String getBonusRule() {
		return bonusRule;
	}

	public void setBonusRule(String bonusRule) {
		this.bonusRule = bonusRule;
	}

	public String getBonusTemplate() {
		return bonusTemplate;
	}

	public void setBonusTemplate(String bonusTemplate) {
		this.bonusTemplate = bonusTemplate;
	}

	public Long getWorkSpacePreviewSchemeId() {
		return workSpacePreviewSchemeId;
	}

	public void setWorkSpacePreviewSchemeId(Long workSpacePreviewSchemeId) {
		this.workSpacePreviewSchemeId = workSpacePreviewSchemeId;
	}

	public String getWorkSpacePreviewData() {
		return workSpacePreviewData;
	}

	public void setWorkSpacePreviewData(String workSpacePreviewData) {
		this.workSpacePreviewData = workSpacePreviewData;
	}

	public Long getTaskPriority() {
		return taskPriority;
	}

	public void setTaskPriority(Long taskPriority) {
		this.taskPriority = taskPriority;
	}

	public Boolean getShowSuggestedTags() {
		return showSuggestedTags;
	}

	public void setShowSuggestedTags(Boolean showSuggestedTags) {
		this.showSuggestedTags = showSuggestedTags;
	}
}
