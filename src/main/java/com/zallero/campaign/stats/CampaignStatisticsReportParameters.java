/*
 * Plain holder of the options a campaign statistics report is built from, set through setters and
 * read back unchanged, with no defaults or checks. Every field starts out null, and the Boolean
 * flags are object types, so each one can be true, false or unset; a reader has to handle null on
 * its own rather than treat it as false.
 */
package com.zallero.campaign.stats;

import com.zallero.requester.model.enums.CampaignStatisticsReportType;

import java.util.Date;

/**
 * What a campaign statistics report covers: period, environment, run types, tags and user.
 */
public class CampaignStatisticsReportParameters {

    private CampaignStatisticsReportType reportType;

    /**
     * The getter hands back the same Date object the setter stored, so changing that object later
     * also changes these parameters; the same holds for endDate.
     */
    private Date startDate;

    private Date endDate;

    /**
     * Null here means the option was never set, which is not the same as false.
     */
    private Boolean onlySandboxData;

    private String runTypes;

    private Boolean includeDeletedRuns;

    private String tags;

    private Long userId;

    private Boolean currentDaily;

    public CampaignStatisticsReportType getReportType() {
        return reportType;
    }

    public void setReportType(CampaignStatisticsReportType reportType) {
        this.reportType = reportType;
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

    public Boolean getOnlySandboxData() {
        return onlySandboxData;
    }

    public void setOnlySandboxData(Boolean onlySandboxData) {
        this.onlySandboxData = onlySandboxData;
    }

    public String getRunTypes() {
        return runTypes;
    }

    public void setRunTypes(String runTypes) {
        this.runTypes = runTypes;
    }

    public Boolean getIncludeDeletedRuns() {
        return includeDeletedRuns;
    }

    public void setIncludeDeletedRuns(Boolean includeDeletedRuns) {
        this.includeDeletedRuns = includeDeletedRuns;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Boolean getCurrentDaily() {
        return currentDaily;
    }

    public void setCurrentDaily(Boolean currentDaily) {
        this.currentDaily = currentDaily;
    }
}
