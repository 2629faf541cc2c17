/*
 * A plain holder of one HIT's listing values with no persistence mapping or logic. Whoever builds
 * the list fills every field.
 */
package com.zallero.worker.model;

import java.util.Date;

/**
 * One HIT a worker worked on, as listed and exported for the worker.
 */
public class WorkerHitsDto {

    private String hitId;

    private String runUUID;

    private String campaignName;

    /**
     * Kept as a String here, while the activity entities hold campaign ids as Long. Any conversion
     * happens where the value is filled.
     */
    private String stepCampaignId;

    private String stepCampaignName;

    /**
     * A mutable Date shared by reference. Changing the returned object changes this holder.
     */
    private Date submitTime;

    private String hitStatus;

    /**
     * Kept as text, so the format is decided by whoever fills it.
     */
    private String majorityPercentInfo;

    /**
     * Primitive with a default of 0.0, so an unset accuracy cannot be told apart from a real zero.
     */
    private double goldAccuracy;

    /**
     * Also primitive: 0 means either no time spent or never set.
     */
    private long spendTime;

    public String getHitId() {
        return hitId;
    }

    public void setHitId(String hitId) {
        this.hitId = hitId;
    }

    public String getRunUUID() {
        return runUUID;
    }

    public void setRunUUID(String runUUID) {
        this.runUUID = runUUID;
    }

    public String getCampaignName() {
        return campaignName;
    }

    public void setCampaignName(String campaignName) {
        this.campaignName = campaignName;
    }

    public String getStepCampaignId() {
        return stepCampaignId;
    }

    public void setStepCampaignId(String stepCampaignId) {
        this.stepCampaignId = stepCampaignId;
    }

    public String getStepCampaignName() {
        return stepCampaignName;
    }

    public void setStepCampaignName(String stepCampaignName) {
        this.stepCampaignName = stepCampaignName;
    }

    public Date getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(Date submitTime) {
        this.submitTime = submitTime;
    }

    public String getHitStatus() {
        return hitStatus;
    }

    public void setHitStatus(String hitStatus) {
        this.hitStatus = hitStatus;
    }

    public String getMajorityPercentInfo() {
        return majorityPercentInfo;
    }

    public void setMajorityPercentInfo(String majorityPercentInfo) {
        this.majorityPercentInfo = majorityPercentInfo;
    }

    public double getGoldAccuracy() {
        return goldAccuracy;
    }

    public void setGoldAccuracy(double goldAccuracy) {
        this.goldAccuracy = goldAccuracy;
    }

    public long getSpendTime() {
        return spendTime;
    }

    public void setSpendTime(long spendTime) {
        this.spendTime = spendTime;
    }
}
