/*
 * Serializable record of one HIT within a run: the run's identity and executing type, workforce
 * and crowd, posting and completion times, and the assignment records under it. Callers fill the
 * assignment list through getAssignmentLogs, and getTotalCost and getDuration derive their totals
 * from the stored values. HitDataItemTotalLogDTO in turn aggregates a list of these records.
 */
package com.zallero.crowdcontrol.task.dto;

import com.zallero.requester.model.enums.ExecutingTypeEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HitDataItemLogDTO implements Serializable {

    private static final long serialVersionUID = 5053912891550883416L;

    private String runUUID;

    private String runName;

    private ExecutingTypeEnum runExecutingType;

    private Date postedTime;

    private Long workforceId;

    private String workforceName;

    private String crowdName;

    private Date completedTime;

    private String hitUUID;

    /**
     * Final and never replaced; the getter hands out this live list, so callers add entries to it
     * directly.
     */
    private final List<HitDataItemAssignmentLogDTO> assignmentLogs = new ArrayList<HitDataItemAssignmentLogDTO>();

    public String getRunUUID() {
        return runUUID;
    }

    public void setRunUUID(String runUUID) {
        this.runUUID = runUUID;
    }

    public String getRunName() {
        return runName;
    }

    public void setRunName(String runName) {
        this.runName = runName;
    }

    public Date getPostedTime() {
        return postedTime;
    }

    public void setPostedTime(Date postedTime) {
        this.postedTime = postedTime;
    }

    public Long getWorkforceId() {
        return workforceId;
    }

    public void setWorkforceId(Long workforceId) {
        this.workforceId = workforceId;
    }

    public String getWorkforceName() {
        return workforceName;
    }

    public void setWorkforceName(String workforceName) {
        this.workforceName = workforceName;
    }

    public String getCrowdName() {
        return crowdName;
    }

    public void setCrowdName(String crowdName) {
        this.crowdName = crowdName;
    }

    public Date getCompletedTime() {
        return completedTime;
    }

    public void setCompletedTime(Date completedTime) {
        this.completedTime = completedTime;
    }
    
    /**
     * Sums only non-null paid amounts and returns null when there are none, including for an empty
     * list. The sum is rounded to cents: 0.25 and 0.126 give 0.376, times 100 is 37.6, which
     * rounds to 38 and divides back to 0.38.
     */
    public Double getTotalCost() {
        Double result = null;
        for (HitDataItemAssignmentLogDTO a : assignmentLogs) {
            if (a.getPaidAmount() != null) {
                if (result == null) result = 0D;
                result += a.getPaidAmount();
            }
        }

        return result == null ? null : Math.round(result * 100.00) / 100.00;
    }
    
    /**
     * Whole seconds from posting to completion; null while there is no completion time, and
     * postedTime must be set once completedTime is.
     */
    public Long getDuration() {
    	Long duration = null;
    	if(completedTime != null) {
    		duration = (completedTime.getTime() - postedTime.getTime()) / 1000;
    	}
		return duration;
    }

    public String getHitUUID() {
        return hitUUID;
    }

    public void setHitUUID(String hitUUID) {
        this.hitUUID = hitUUID;
    }

    public List<HitDataItemAssignmentLogDTO> getAssignmentLogs() {
        return assignmentLogs;
    }

    public ExecutingTypeEnum getRunExecutingType() {
        return runExecutingType;
    }

    public void setRunExecutingType(ExecutingTypeEnum runExecutingType) {
        this.runExecutingType = runExecutingType;
    }
}
