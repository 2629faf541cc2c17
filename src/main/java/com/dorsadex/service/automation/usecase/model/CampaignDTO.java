/*
 * Carries a wide set of settings as mutable fields with accessor pairs. Library enums cover
 * status, type, gold, origination and streaming; Integer, Long and Boolean wrappers hold values
 * that may be absent; primitive booleans hold the other flags. Nothing is validated or derived,
 * and no field depends on another inside this class. A new instance has every wrapper and enum
 * null and every primitive flag false.
 */
package com.dorsadex.service.automation.usecase.model;

import com.zallero.requester.model.StreamDescription;
import com.zallero.requester.model.enums.CampaignStatus;
import com.zallero.requester.model.enums.CampaignType;
import com.zallero.requester.model.enums.CompositeCampaignVersion;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.GoldSource;
import com.zallero.requester.model.enums.GoldType;
import com.zallero.requester.model.enums.Origination;

public class CampaignDTO {

    /**
     * Because the field is named isActive, the accessors are isActive() and setActive(boolean), so
     * bean introspection exposes a property called active rather than isActive; isModeration
     * follows the same pattern.
     */
    private boolean isActive;
    private String title;
    private CompositeCampaignVersion compositeCampaignVersion;
    private String description;

    private String uuid;
    private ExecutingTypeEnum executingType;
    /**
     * goldRatio and goldBucketBlockSize are Integer wrappers, so null means not set and is
     * distinct from 0, and auto-unboxing a null into an int throws NullPointerException. No range
     * is enforced, so zero or negative values pass through unchanged.
     */
    private Integer goldRatio;
    private Integer goldBucketBlockSize;
    /**
     * A Boolean wrapper with a get-prefixed getter, so it has three states: true, false and null.
     * A condition such as if (getRepeatedGoldBucket()) throws NullPointerException when it is
     * null.
     */
    private Boolean repeatedGoldBucket;
    private GoldSource goldSource;
    private GoldType goldType;
    private boolean isModeration;
    private Origination origination;
    private boolean requiresData;
    private CampaignStatus status;
    /**
     * Likewise nullable and unchecked.
     */
    private Integer streamComplexRunThreshold;

    /**
     * streamTimeIntervalValue and streamTimeInterval are stored apart and nothing pairs them, so
     * either can be set without the other; for example, a value of 5 with a null interval is
     * accepted as is.
     */
    private Long streamTimeIntervalValue;
    private StreamDescription.TimeInterval streamTimeInterval;
    private StreamDescription.ValueType streamValueType;
    /**
     * A stored flag, not computed from the other fields, so it stays whatever the last setter call
     * made it.
     */
    private boolean validWorkflow;
    private boolean workSettingBase;
    private CampaignType type;

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public CompositeCampaignVersion getCompositeCampaignVersion() {
        return compositeCampaignVersion;
    }

    public void setCompositeCampaignVersion(CompositeCampaignVersion compositeCampaignVersion) {
        this.compositeCampaignVersion = compositeCampaignVersion;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public ExecutingTypeEnum getExecutingType() {
        return executingType;
    }

    public void setExecutingType(ExecutingTypeEnum executingType) {
        this.executingType = executingType;
    }

    public Integer getGoldRatio() {
        return goldRatio;
    }

    public void setGoldRatio(Integer goldRatio) {
        this.goldRatio = goldRatio;
    }

    public Integer getGoldBucketBlockSize() {
        return goldBucketBlockSize;
    }

    public void setGoldBucketBlockSize(Integer goldBucketBlockSize) {
        this.goldBucketBlockSize = goldBucketBlockSize;
    }

    public Boolean getRepeatedGoldBucket() {
        return repeatedGoldBucket;
    }

    public void setRepeatedGoldBucket(Boolean repeatedGoldBucket) {
        this.repeatedGoldBucket = repeatedGoldBucket;
    }

    public GoldSource getGoldSource() {
        return goldSource;
    }

    public void setGoldSource(GoldSource goldSource) {
        this.goldSource = goldSource;
    }

    public GoldType getGoldType() {
        return goldType;
    }

    public void setGoldType(GoldType goldType) {
        this.goldType = goldType;
    }

    public boolean isModeration() {
        return isModeration;
    }

    public void setModeration(boolean moderation) {
        isModeration = moderation;
    }

    public Origination getOrigination() {
        return origination;
    }

    public void setOrigination(Origination origination) {
        this.origination = origination;
    }

    public boolean isRequiresData() {
        return requiresData;
    }

    public void setRequiresData(boolean requiresData) {
        this.requiresData = requiresData;
    }

    public CampaignStatus getStatus() {
        return status;
    }

    public void setStatus(CampaignStatus status) {
        this.status = status;
    }

    public Integer getStreamComplexRunThreshold() {
        return streamComplexRunThreshold;
    }

    public void setStreamComplexRunThreshold(Integer streamComplexRunThreshold) {
        this.streamComplexRunThreshold = streamComplexRunThreshold;
    }

    public Long getStreamTimeIntervalValue() {
        return streamTimeIntervalValue;
    }

    public void setStreamTimeIntervalValue(Long streamTimeIntervalValue) {
        this.streamTimeIntervalValue = streamTimeIntervalValue;
    }

    public StreamDescription.TimeInterval getStreamTimeInterval() {
        return streamTimeInterval;
    }

    public void setStreamTimeInterval(StreamDescription.TimeInterval streamTimeInterval) {
        this.streamTimeInterval = streamTimeInterval;
    }

    public StreamDescription.ValueType getStreamValueType() {
        return streamValueType;
    }

    public void setStreamValueType(StreamDescription.ValueType streamValueType) {
        this.streamValueType = streamValueType;
    }

    /**
     * Returns the CampaignType enum, which is kept separately from executingType and
     * compositeCampaignVersion; nothing here forces the three to agree.
     */
    public CampaignType getType() {
        return type;
    }

    public void setType(CampaignType type) {
        this.type = type;
    }

    public boolean isValidWorkflow() {
        return validWorkflow;
    }

    public void setValidWorkflow(boolean validWorkflow) {
        this.validWorkflow = validWorkflow;
    }

    public boolean isWorkSettingBase() {
        return workSettingBase;
    }

    public void setWorkSettingBase(boolean workSettingBase) {
        this.workSettingBase = workSettingBase;
    }
}
