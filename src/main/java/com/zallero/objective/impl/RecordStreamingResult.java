package com.zallero.objective.impl;

import com.zallero.dorsadex.repository.task.dto.StreamableAwsHitDto;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds the hits streamed in one pass and the per-step stream results built from them.
 */
public class RecordStreamingResult {
	private Set<StreamableAwsHitDto> streamedHits;
	/**
	 * Stream results keyed by target step uuid.
	 */
	private Map<String, TargetStepStreamResults> streamingResultsIndex = new HashMap<>();

	public RecordStreamingResult(final Set<StreamableAwsHitDto> streamedHits) {
		super();
		this.streamedHits = streamedHits;
	}

	public Set<StreamableAwsHitDto> getStreamedHits() {
		return streamedHits;
	}

	public Map<String, TargetStepStreamResults> getStreamingResultsIndex() {
		return streamingResultsIndex;
	}

	/**
	 * Adds the results of a step, replacing earlier results of the same step.
	 *
	 * @param stepResults
	 */
	public void addStepResults(final TargetStepStreamResults stepResults) {
		// Keyed by target step uuid: a second result for the same step replaces the first.
		streamingResultsIndex.put(stepResults.getTargetStep().getUuid(), stepResults);
	}

	@Override
	public String toString() {
		return "RecordStreamingResult [targetStepStreamIndex=" + streamingResultsIndex + "]";
	}
}
