/*
 * Immutable pair of a streaming amount and whether it counts tasks or percents. Both values are
 * fixed in the constructor, and no setters exist.
 */
package com.zallero.requester.model;

/**
 * Streaming value and measure read from a rule.
 */
public class StreamingSettings {

	private int value;

	private StreamDescription.ValueType streamingType;

	public StreamingSettings(int value, StreamDescription.ValueType streamingType) {
		this.value = value;
		this.streamingType = streamingType;
	}

	public int getValue() {
		return value;
	}

	public StreamDescription.ValueType getStreamingType() {
		return streamingType;
	}
}
