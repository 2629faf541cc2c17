/*
 * Stands in for the assignment status enum of the retired crowd marketplace SDK
 * (com.amazonaws.mturk.requester.doc._2012_03_25.AssignmentStatus), which no registry serves any more.
 */
package com.amazonaws.mturk.requester.doc._2012_03_25;

public enum AssignmentStatus {

	SUBMITTED("Submitted"),
	APPROVED("Approved"),
	REJECTED("Rejected");

	private final String value;

	AssignmentStatus(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

	public static AssignmentStatus fromValue(String value) {
		for (AssignmentStatus status : values()) {
			if (status.value.equals(value)) {
				return status;
			}
		}
		throw new IllegalArgumentException(value);
	}
}
