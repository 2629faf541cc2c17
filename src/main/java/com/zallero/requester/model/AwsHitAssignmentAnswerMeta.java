/*
 * Gives typed property paths over AwsHitAssignmentAnswer; each call builds a new path for its
 * awsHitAssignment field.
 */
package com.zallero.requester.model;

/**
 * Property paths of {@link AwsHitAssignmentAnswer}.
 */
public final class AwsHitAssignmentAnswerMeta {

	private AwsHitAssignmentAnswerMeta() {
	}

	public static MetaPath.AwsHitAssignmentPath awsHitAssignment() {
		return new MetaPath.AwsHitAssignmentPath("awsHitAssignment");
	}
}
