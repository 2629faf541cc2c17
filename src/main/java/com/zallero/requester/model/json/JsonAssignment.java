/*
 * Copies selected fields of an assignment and of its hit into final fields at construction, so the
 * payload keeps the values as they were when it was built. It declares no getters, so only
 * field-based serialization sees its values.
 */
package com.zallero.requester.model.json;

import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import java.util.Date;

/**
 * Audit payload of a removed assignment: its identity, worker, hit and state.
 */
public class JsonAssignment {

	private final Long id;

	private final String assignmentId;

	private final String workerNativeId;

	private final Long hitId;

	private final String hitUuid;

	private final AwsHitAssignmentProcessingStatus status;

	private final Date acceptTime;

	private final Date submitTime;

	public JsonAssignment(AwsHitAssignment assignment) {
		this.id = assignment.getId();
		this.assignmentId = assignment.getAssignmentId();
		this.workerNativeId = assignment.getWorkerNativeId();
		AwsHit hit = assignment.getAwsHit();
		// A missing hit leaves both hitId and hitUuid null instead of throwing; a null assignment
		// still throws NullPointerException on the first read.
		this.hitId = hit == null ? null : hit.getId();
		this.hitUuid = hit == null ? null : hit.getUuid();
		this.status = assignment.getStatus();
		this.acceptTime = assignment.getAcceptTime();
		this.submitTime = assignment.getSubmitTime();
	}
}
