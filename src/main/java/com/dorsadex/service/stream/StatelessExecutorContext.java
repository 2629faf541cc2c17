package com.dorsadex.service.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * A record moving through the stateless steps of a business process in memory: the step it is at,
 * its input and the output the step's rules pass on.
 */
public class StatelessExecutorContext {

	/**
	 * Not final: it moves to the next step as the record passes through the process, while run and
	 * item stay fixed.
	 */
	private Long campaignMapId;

	private final Long runId;

	private final Long itemId;

	private Long originalHitId;

	private boolean splitted;

	private Map<String, String> inputData = new HashMap<>();

	/**
	 * Final and never replaced; steps fill it through getOutputData.
	 */
	private final Map<String, String> outputData = new HashMap<>();

	public StatelessExecutorContext(Long campaignMapId, Long runId, Long itemId) {
		this.campaignMapId = campaignMapId;
		this.runId = runId;
		this.itemId = itemId;
	}

	public Long getCampaignMapId() {
		return campaignMapId;
	}

	public void setCampaignMapId(Long campaignMapId) {
		this.campaignMapId = campaignMapId;
	}

	public Long getRunId() {
		return runId;
	}

	public Long getItemId() {
		return itemId;
	}

	public Long getOriginalHitId() {
		return originalHitId;
	}

	public void setOriginalHitId(Long originalHitId) {
		this.originalHitId = originalHitId;
	}

	public boolean isSplitted() {
		return splitted;
	}

	public void setSplitted(boolean splitted) {
		this.splitted = splitted;
	}

	/**
	 * The live map, so changes made through it are seen here. It is never null, since the setter
	 * turns null into an empty map.
	 */
	public Map<String, String> getInputData() {
		return inputData;
	}

	/**
	 * Keeps its own copy, so clearing the input here leaves the given map as it is.
	 */
	public void setInputData(Map<String, String> inputData) {
		// Null becomes an empty map.
		this.inputData = inputData != null ? new HashMap<>(inputData) : new HashMap<String, String>();
	}

	public Map<String, String> getOutputData() {
		return outputData;
	}
}
