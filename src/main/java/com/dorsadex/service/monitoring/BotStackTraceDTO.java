/*
 * Snapshot of one thread's stack: its name, state, trace text, execution time and a settable task
 * UUID. Equality and hashing leave out the trace text and execution time. As a result, snapshots
 * of the same thread in the same state for the same task are equal even when their stacks differ.
 */
package com.dorsadex.service.monitoring;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BotStackTraceDTO implements Serializable {
	/**
	 * taskUuid is the only mutable field and takes part in equals and hashCode, so changing it
	 * while the object sits in a hash-based collection changes its hash.
	 */
	private String taskUuid;
	private final String threadName;
	private final String threadState;
	private final String stacktrace;
	private final long executionTime;

	public BotStackTraceDTO(String threadName, String threadState, String stacktrace, long executionTime) {
		this.threadName = threadName;
		this.threadState = threadState;
		this.stacktrace = stacktrace;
		this.executionTime = executionTime;
	}

	public String getThreadName() {
		return threadName;
	}

	public String getThreadState() {
		return threadState;
	}

	public String getStacktrace() {
		return stacktrace;
	}

	public long getExecutionTime() {
		return executionTime;
	}

	public String getTaskUuid() {
		return taskUuid;
	}

	public void setTaskUuid(String taskUuid) {
		this.taskUuid = taskUuid;
	}

	@Override
	public String toString() {
		// The text leaves out taskUuid and executionTime.
		return "BotStackTraceDTO [threadName=" + threadName + ", threadState=" + threadState + ", stacktrace="
				+ stacktrace + "]";
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this, "stacktrace", "executionTime");
	}

	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj, "stacktrace", "executionTime");
	}

}
