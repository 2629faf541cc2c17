/*
 * Monitoring entry for one record, naming its task and its business process, with an optional hit
 * UUID and queue and execution times in milliseconds. JSON properties are written in a fixed order
 * and nulls are omitted.
 */
package com.dorsadex.service.monitoring;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;

@JsonPropertyOrder({
		"taskUuid",
		"businessProcessUuid",
		"hitUuid",
		"executionTime",
		"queueTime",
})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BotTaskMonitoringInfoDTO implements Serializable {

	private final String taskUuid;
	private final String businessProcessUuid;
	private String hitUuid;
	// Long wrappers let unset durations stay null so NON_NULL drops them; a record that has not
	// started has no executionTime in JSON.
	private Long executionTime;
	private Long queueTime;

	public BotTaskMonitoringInfoDTO(String taskUuid, String processUuid) {
		this.taskUuid = taskUuid;
		this.businessProcessUuid = processUuid;
	}

	public String getTaskUuid() {
		return taskUuid;
	}

	public String getBusinessProcessUuid() {
		return businessProcessUuid;
	}

	public String getHitUuid() {
		return hitUuid;
	}

	public void setHitUuid(String hitUuid) {
		this.hitUuid = hitUuid;
	}

	public Long getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(Long executionTime) {
		this.executionTime = executionTime;
	}

	public Long getQueueTime() {
		return queueTime;
	}

	public void setQueueTime(Long queueTime) {
		this.queueTime = queueTime;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

}
