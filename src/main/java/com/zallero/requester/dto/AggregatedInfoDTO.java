/*
 * Plain data holder with fields and paired getters and setters only; no method derives or checks a
 * value, so every figure is whatever the code filling it stored. Primitive fields read zero or
 * false when never set, while the object-typed ones read null.
 */
package com.zallero.requester.dto;

import java.math.BigDecimal;
import java.util.Date;
import com.zallero.requester.model.enums.RunStatusEnum;

/**
 * Figures of a composite run gathered over all its steps, shown with the root run.
 */
public class AggregatedInfoDTO {

    private String author;
    /**
     * Both step ids are Long and may be null; nothing here ties them to each other or to a step.
     */
    private Long latestStepId;
    private Long finalStepId;
    /**
     * The Date getters and setters hand over the stored instance itself, so changing a returned
     * Date changes this object too.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Reads 0 when never set, as do the other int counts.
     */
    private int unreadFeedbackCount;
    /**
     * False by default, like the processing-issues flag; no date field is consulted to compute it.
     */
    private boolean expiredSoon;
    private Date estimatedCompletion;
    private Date expirationDate;
    private int expiredTaskCount;
    /**
     * Null until set; the status is not derived from the dates or counts.
     */
    private RunStatusEnum status;
    private boolean hasProcessingIssues;
    /**
     * Declared long, unlike the int counts beside it.
     */
    private long totalWorkers;
    /**
     * BigDecimal keeps the spent amount as an exact decimal; it is null when never set.
     */
    private BigDecimal totalSpent;
    /**
     * Integer, not int, so unlike the submission counts it reads null rather than 0 when never
     * set.
     */
    private Integer totalRecordsCount;
    private int totalCompletedSubmissions;
    private int totalSubmissionSize;
    /**
     * Both averages are held as strings, so no numeric format or range is enforced here.
     */
    private String avgAutomationLevel;
    private String avgAutomationRisk;

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Long getLatestStepId() {
        return latestStepId;
    }

    public void setLatestStepId(Long latestStepId) {
        this.latestStepId = latestStepId;
    }

    public Long getFinalStepId() {
        return finalStepId;
    }

    public void setFinalStepId(Long finalStepId) {
        this.finalStepId = finalStepId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getUnreadFeedbackCount() {
        return unreadFeedbackCount;
    }

    public void setUnreadFeedbackCount(int unreadFeedbackCount) {
        this.unreadFeedbackCount = unreadFeedbackCount;
    }

    public boolean isExpiredSoon() {
        return expiredSoon;
    }

    public void setExpiredSoon(boolean expiredSoon) {
        this.expiredSoon = expiredSoon;
    }

    public Date getEstimatedCompletion() {
        return estimatedCompletion;
    }

    public void setEstimatedCompletion(Date estimatedCompletion) {
        this.estimatedCompletion = estimatedCompletion;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public int getExpiredTaskCount() {
        return expiredTaskCount;
    }

    public void setExpiredTaskCount(int expiredTaskCount) {
        this.expiredTaskCount = expiredTaskCount;
    }

    public RunStatusEnum getStatus() {
        return status;
    }

    public void setStatus(RunStatusEnum status) {
        this.status = status;
    }

    /**
     * Named with an is prefix before the field name, so bean tools see the property as
     * hasProcessingIssues.
     */
    public boolean isHasProcessingIssues() {
        return hasProcessingIssues;
    }

    public void setHasProcessingIssues(boolean hasProcessingIssues) {
        this.hasProcessingIssues = hasProcessingIssues;
    }

    public long getTotalWorkers() {
        return totalWorkers;
    }

    public void setTotalWorkers(long totalWorkers) {
        this.totalWorkers = totalWorkers;
    }

    public BigDecimal getTotalSpent() {
        return totalSpent;
    }

    public void setTotalSpent(BigDecimal totalSpent) {
        this.totalSpent = totalSpent;
    }

    public Integer getTotalRecordsCount() {
        return totalRecordsCount;
    }

    public void setTotalRecordsCount(Integer totalRecordsCount) {
        this.totalRecordsCount = totalRecordsCount;
    }

    public int getTotalCompletedSubmissions() {
        return totalCompletedSubmissions;
    }

    public void setTotalCompletedSubmissions(int totalCompletedSubmissions) {
        this.totalCompletedSubmissions = totalCompletedSubmissions;
    }

    public int getTotalSubmissionSize() {
        return totalSubmissionSize;
    }

    public void setTotalSubmissionSize(int totalSubmissionSize) {
        this.totalSubmissionSize = totalSubmissionSize;
    }

    public String getAvgAutomationLevel() {
        return avgAutomationLevel;
    }

    public void setAvgAutomationLevel(String avgAutomationLevel) {
        this.avgAutomationLevel = avgAutomationLevel;
    }

    public String getAvgAutomationRisk() {
        return avgAutomationRisk;
    }

    /**
     * Stores the string as given, with no trimming or validation.
     */
    public void setAvgAutomationRisk(String avgAutomationRisk) {
        this.avgAutomationRisk = avgAutomationRisk;
    }
}
