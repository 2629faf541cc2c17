/*
 * Serializable record of one worker's assignment: who took it, when it was accepted, submitted,
 * returned and approved, whether it was approved and what was paid. Only getDuration computes
 * anything; every other method is a plain accessor.
 */
package com.zallero.crowdcontrol.task.dto;

import java.io.Serializable;
import java.util.Date;

public class HitDataItemAssignmentLogDTO implements Serializable {
    
    private static final long serialVersionUID = -7053762060708850220L;

    private String workerNativeId;

    private String workerDisplayName;

    private Date acceptedTime;

    private Date submittedTime;

    private Date returnedTime;

    private Date approvedTime;

    private boolean approved;
    
    /**
     * Nullable; HitDataItemLogDTO.getTotalCost skips null amounts, so a null adds nothing to the
     * cost rather than counting as zero paid.
     */
    private Double paidAmount;

    public String getWorkerNativeId() {
        return workerNativeId;
    }

    public void setWorkerNativeId(String workerNativeId) {
        this.workerNativeId = workerNativeId;
    }

    public String getWorkerDisplayName() {
        return workerDisplayName;
    }

    public void setWorkerDisplayName(String workerDisplayName) {
        this.workerDisplayName = workerDisplayName;
    }

    public Date getAcceptedTime() {
        return acceptedTime;
    }

    public void setAcceptedTime(Date acceptedTime) {
        this.acceptedTime = acceptedTime;
    }

    public Date getSubmittedTime() {
        return submittedTime;
    }

    public void setSubmittedTime(Date submittedTime) {
        this.submittedTime = submittedTime;
    }

    public Date getReturnedTime() {
        return returnedTime;
    }

    public void setReturnedTime(Date returnedTime) {
        this.returnedTime = returnedTime;
    }

    public Date getApprovedTime() {
        return approvedTime;
    }

    public void setApprovedTime(Date approvedTime) {
        this.approvedTime = approvedTime;
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public Double getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(Double paidAmount) {
        this.paidAmount = paidAmount;
    }

    /**
     * Whole seconds from acceptance to approval, truncated by integer division: an approval 90,500
     * ms after acceptance gives 90. The result is null until approvedTime is set, and acceptedTime
     * must be set by then as well.
     */
    public Long getDuration() {
    	Long duration = null;
    	if(approvedTime != null) {
    		duration = (approvedTime.getTime() - acceptedTime.getTime()) / 1000;
    	}
		return duration;
    }
}
