/*
 * JPA entity for one assignment queued for processing. It holds the assignment, worker, submission
 * and license identifiers, the accept time as text, a lazily loaded link to its HIT, and free-form
 * parameter data in a long text column. Getters and setters carry all of the state. The two string
 * forms differ only in how much they print: toString shows id, assignment and worker, while
 * toTraceString adds every other field.
 */
package com.zallero.dorsadex.model.hit;

import com.zallero.requester.model.AwsHit;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A submitted assignment waiting to be processed for its HIT.
 */
@Entity
public class AssignmentForHitJob {

    /**
     * The database identity column assigns the id on insert, so it stays null until the entity is
     * persisted and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String assignmentId;

    private String workerId;

    private String submissionUUID;

    /**
     * Kept as a plain string; nothing here parses, validates or orders it as a time.
     */
    private String assignmentAcceptTime;

    private String licenseUUID;

    /**
     * Loaded on first access, so reading it needs a persistence context that is still open.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private AwsHit awsHit;

    /**
     * The column definition goes into generated DDL as written, so the parameter payload is not
     * held to a default string column length.
     */
    @Column(columnDefinition = "LONGTEXT")
    private String paramData;

    public String getAssignmentId() {
        return assignmentId;
    }

    public void setAssignmentId(String assignmentId) {
        this.assignmentId = assignmentId;
    }

    public String getWorkerId() {
        return workerId;
    }

    public void setWorkerId(String workerId) {
        this.workerId = workerId;
    }

    public String getSubmissionUUID() {
        return submissionUUID;
    }

    public void setSubmissionUUID(String submissionUUID) {
        this.submissionUUID = submissionUUID;
    }

    public String getAssignmentAcceptTime() {
        return assignmentAcceptTime;
    }

    public void setAssignmentAcceptTime(String assignmentAcceptTime) {
        this.assignmentAcceptTime = assignmentAcceptTime;
    }

    public String getLicenseUUID() {
        return licenseUUID;
    }

    public void setLicenseUUID(String licenseUUID) {
        this.licenseUUID = licenseUUID;
    }

    public AwsHit getAwsHit() {
        return awsHit;
    }

    public void setAwsHit(AwsHit awsHit) {
        this.awsHit = awsHit;
    }

    public String getParamData() {
        return paramData;
    }

    public void setParamData(String paramData) {
        this.paramData = paramData;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Reads neither awsHit nor paramData, so printing never triggers the lazy HIT load and
        // keeps the parameters out of ordinary logs.
        return "AssignmentForHitJob{id=" + id + ", assignmentId='" + assignmentId + "', workerId='" + workerId + "'}";
    }

    /**
     * @return all values including the parameters, for trace logging
     */
    public String toTraceString() {
        // paramData is appended without quotes, unlike the other strings, and any null field
        // prints as "null".
        return "AssignmentForHitJob{id=" + id + ", assignmentId='" + assignmentId + "', workerId='" + workerId
                + "', submissionUUID='" + submissionUUID + "', assignmentAcceptTime='" + assignmentAcceptTime
                + "', licenseUUID='" + licenseUUID + "', paramData=" + paramData + "}";
    }
}
