/*
 * Carries an assignment job id, parameter data that maps each name to a collection of values, and
 * assignment data that maps each name to one value. It is assembled through the nested Builder.
 * The private constructor copies the builder's three fields once, and with no setters the
 * context's fields are only read through its getters afterwards.
 */
package com.dorsadex.service.hit.model;

import java.util.Collection;
import java.util.Map;

public class AssignmentForHitProcessingContext {
	private Long assignmentForHitJobId;
	private Map<String, Collection<String>> paramData;
	private Map<String, String> assignmentData;

	private AssignmentForHitProcessingContext(Builder builder) {
		assignmentForHitJobId = builder.assignmentForHitJobId;
		paramData = builder.paramData;
		assignmentData = builder.assignmentData;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public Map<String, Collection<String>> getParamData() {
		return paramData;
	}

	public Map<String, String> getAssignmentData() {
		return assignmentData;
	}


	public Long getAssignmentForHitJobId() {
		return assignmentForHitJobId;
	}


	/**
	 * Each setter returns the builder, so calls can be chained. Fields left unset are null in the
	 * built context. build can be called repeatedly, and each call makes a new context from the
	 * builder's current values.
	 */
	public static final class Builder {
		private Map<String, Collection<String>> paramData;
		private Map<String, String> assignmentData;
		private Long assignmentForHitJobId;

		private Builder() {
		}

		public Builder paramData(Map<String, Collection<String>> val) {
			paramData = val;
			return this;
		}

		public Builder assignmentData(Map<String, String> val) {
			assignmentData = val;
			return this;
		}

		public AssignmentForHitProcessingContext build() {
			return new AssignmentForHitProcessingContext(this);
		}

		public Builder assignmentForHitJobId(Long assignmentForHitJobId) {
			this.assignmentForHitJobId = assignmentForHitJobId;
			return this;
		}
	}
}
