/*
 * Represents one submitted result row: the hit and data item it belongs to, assignment and worker
 * details, status strings, flags and the row's column values. The hit id and item id are set
 * together by the two-argument constructor, and the values are added through putData. The data map
 * keeps columns in insertion order, so values read back in the order they were first put.
 */
package com.zallero.requester.dto;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One submitted result row: the HIT and assignment it comes from and its data by column name.
 */
public class SubmissionResultDTO {

    private String hitId;
    private Long questionId;
    private Long originalQuestion;
    private String assignmentId;
    private String assignmentStatus;
    private String submissionStatus;
    private String retractionStatus;
    private String workerId;
    private String externalUrl;
    /**
     * The three flags are primitive booleans and read false until set.
     */
    private boolean rejected;
    private Date submissionTimestamp;
    private boolean mergeRecord;
    private boolean splitted;
    /**
     * The map is final: it can only be filled through putData or the map returned by getData,
     * never replaced, so it is never null.
     */
    private final Map<String, String> data = new LinkedHashMap<>();

    /**
     * With this constructor, questionId and originalQuestion stay null, because the class has no
     * setters for them.
     */
    public SubmissionResultDTO() {
    }

    /**
     * A result of the HIT for the data item; the data item is also the original item the result comes from.
     */
    public SubmissionResultDTO(String hitId, Long itemId) {
        // The same item id goes into both questionId and originalQuestion, so for a row built here
        // the two are always equal.
        this.hitId = hitId;
        this.questionId = itemId;
        this.originalQuestion = itemId;
    }

    /**
     * Putting a key that is already present replaces its value but keeps its first position in the
     * order.
     */
    public void putData(String key, String value) {
        data.put(key, value);
    }

    public void putData(Map<String, String> values) {
        // A null map is ignored, and keys already present are overwritten by the new values.
        if (values != null) {
            data.putAll(values);
        }
    }

    /**
     * This returns the live map, so changes made through it are visible to every other holder of
     * this object.
     */
    public Map<String, String> getData() {
        return data;
    }

    public String getHitId() {
        return hitId;
    }

    public void setHitId(String hitId) {
        this.hitId = hitId;
    }

    public Long getQuestionId() {
        return questionId;
    }

    public Long getOriginalQuestion() {
        return originalQuestion;
    }

    public String getAssignmentId() {
        return assignmentId;
    }

    public void setAssignmentId(String assignmentId) {
        this.assignmentId = assignmentId;
    }

    public String getAssignmentStatus() {
        return assignmentStatus;
    }

    public void setAssignmentStatus(String assignmentStatus) {
        this.assignmentStatus = assignmentStatus;
    }

    public String getSubmissionStatus() {
        return submissionStatus;
    }

    public void setSubmissionStatus(String submissionStatus) {
        this.submissionStatus = submissionStatus;
    }

    public String getRetractionStatus() {
        return retractionStatus;
    }

    public void setRetractionStatus(String retractionStatus) {
        this.retractionStatus = retractionStatus;
    }

    public String getWorkerId() {
        return workerId;
    }

    public void setWorkerId(String workerId) {
        this.workerId = workerId;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }

    public boolean isRejected() {
        return rejected;
    }

    public void setRejected(boolean rejected) {
        this.rejected = rejected;
    }

    public Date getSubmissionTimestamp() {
        return submissionTimestamp;
    }

    public void setSubmissionTimestamp(Date submissionTimestamp) {
        this.submissionTimestamp = submissionTimestamp;
    }

    public boolean isMergeRecord() {
        return mergeRecord;
    }

    public void setMergeRecord(boolean mergeRecord) {
        this.mergeRecord = mergeRecord;
    }

    public boolean isSplitted() {
        return splitted;
    }

    public void setSplitted(boolean splitted) {
        this.splitted = splitted;
    }
}
