/*
 * Holds one worker's qualification as plain values: a qualification type id, a worker id, an
 * integer value and a grant time, all null until set.
 */
package com.zallero.requester.dto;

import java.util.Date;

/**
 * A qualification granted to a worker on the crowd marketplace.
 */
public class QualificationDTO {

    private String qualificationTypeId;
    private String workerId;
    /**
     * value is boxed, so it reads null rather than 0 when unset.
     */
    private Integer value;
    /**
     * The grant time Date is stored by reference, so mutating the passed Date changes it here as
     * well.
     */
    private Date grantTime;

    public String getQualificationTypeId() {
        return qualificationTypeId;
    }

    public void setQualificationTypeId(String qualificationTypeId) {
        this.qualificationTypeId = qualificationTypeId;
    }

    public String getWorkerId() {
        return workerId;
    }

    public void setWorkerId(String workerId) {
        this.workerId = workerId;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public Date getGrantTime() {
        return grantTime;
    }

    public void setGrantTime(Date grantTime) {
        this.grantTime = grantTime;
    }
}
