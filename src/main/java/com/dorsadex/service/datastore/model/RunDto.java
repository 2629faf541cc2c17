/*
 * Carries one run's identity, root-run link, title, start time, run and business-process statuses,
 * record count, sandbox flag and campaign as a serializable value object. Each setter returns the
 * same instance so calls can be chained, and equality and hashing rest on the id alone.
 */
package com.dorsadex.service.datastore.model;

import com.zallero.requester.model.enums.BusinessProcessStatusEnum;
import com.zallero.requester.model.enums.RunStatusEnum;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * {@link com.zallero.requester.model.Run Run} DTO
 *
 */
public class RunDto implements Serializable {

    /**
     * The only field read by equals and hashCode, so it has to be set before the DTO is compared
     * or put in a hash-based collection.
     */
    private Long id;
    private String uuid;
    private String rootRunUuid;
    private String title;
    private Timestamp startDate;
    private RunStatusEnum status;
    private BusinessProcessStatusEnum bpStatus;
    /**
     * Primitive fields: recordCount reads 0 and sandboxInd reads false when never set, unlike the
     * object fields, which stay null.
     */
    private int recordCount;
    private boolean sandboxInd;
    private CampaignDto campaign;

    public Long getId() {
        return id;
    }

    /**
     * Returns this rather than void so setters chain, e.g. new RunDto().setId(1L).setTitle("x").
     */
    public RunDto setId(final Long id) {
        this.id = id;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public RunDto setUuid(final String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getRootRunUuid() {
        return rootRunUuid;
    }

    public RunDto setRootRunUuid(final String rootRunUuid) {
        this.rootRunUuid = rootRunUuid;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public RunDto setTitle(final String title) {
        this.title = title;
        return this;
    }

    public Timestamp getStartDate() {
        return startDate;
    }

    public RunDto setStartDate(final Timestamp startDate) {
        this.startDate = startDate;
        return this;
    }

    public RunStatusEnum getStatus() {
        return status;
    }

    public RunDto setStatus(final RunStatusEnum status) {
        this.status = status;
        return this;
    }

    public BusinessProcessStatusEnum getBpStatus() {
        return bpStatus;
    }

    public RunDto setBpStatus(final BusinessProcessStatusEnum bpStatus) {
        this.bpStatus = bpStatus;
        return this;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public RunDto setRecordCount(final int recordCount) {
        this.recordCount = recordCount;
        return this;
    }

    public boolean isSandboxInd() {
        return sandboxInd;
    }

    public RunDto setSandboxInd(final boolean sandboxInd) {
        this.sandboxInd = sandboxInd;
        return this;
    }

    public CampaignDto getCampaign() {
        return campaign;
    }

    public RunDto setCampaign(final CampaignDto campaign) {
        this.campaign = campaign;
        return this;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // An exact class match rather than instanceof, so an instance of a subclass is never equal
        // to a RunDto, even with the same id.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final RunDto runDto = (RunDto) o;

        // All other fields are ignored: two DTOs with id 7 are equal even if their titles or
        // statuses differ.
        return id.equals(runDto.id);
    }

    @Override
    public int hashCode() {
        // Hashes only the id, matching equals, so equal DTOs share a hash code.
        return id.hashCode();
    }
}
