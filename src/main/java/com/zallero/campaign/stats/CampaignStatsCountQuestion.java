/*
 * Plain holder of the filters for counting the questions of campaign runs, built through the
 * seven-argument constructor and adjusted through setters. The constructor fills every field
 * except tags and userId, which stay null until their setters are called, and there is no
 * no-argument constructor. Unlike the Boolean options, gold is a primitive, so it is always either
 * true or false.
 */
package com.zallero.campaign.stats;

import java.util.Date;
import java.util.List;

/**
 * What to count the questions of campaign runs by: gold or regular questions, campaigns, run
 * types, environment, optional period, tags and user.
 */
public class CampaignStatsCountQuestion {

    private boolean gold;

    /**
     * Stored by reference: the list passed in or set is the one returned, so later changes to it
     * show here.
     */
    private List<Long> campaignIds;

    private Boolean includeDeletedRuns;

    private String runTypes;

    private Boolean onlySandboxData;

    private Date startDate;

    private Date endDate;

    private String tags;

    private Long userId;

    public boolean isGold() {
        return gold;
    }

    public void setGold(boolean gold) {
        this.gold = gold;
    }

    public List<Long> getCampaignIds() {
        return campaignIds;
    }

    public void setCampaignIds(List<Long> campaignIds) {
        this.campaignIds = campaignIds;
    }

    public Boolean getIncludeDeletedRuns() {
        return includeDeletedRuns;
    }

    public void setIncludeDeletedRuns(Boolean includeDeletedRuns) {
        this.includeDeletedRuns = includeDeletedRuns;
    }

    public String getRunTypes() {
        return runTypes;
    }

    public void setRunTypes(String runTypes) {
        this.runTypes = runTypes;
    }

    public Boolean getOnlySandboxData() {
        return onlySandboxData;
    }

    public void setOnlySandboxData(Boolean onlySandboxData) {
        this.onlySandboxData = onlySandboxData;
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

    /**
     * Takes startDate and endDate as given, so a null bound stays null, and nothing checks that
     * startDate comes before endDate.
     */
    public CampaignStatsCountQuestion(boolean gold, List<Long> campaignIds, Boolean includeDeletedRuns, String runTypes,
            Boolean onlySandboxData, Date startDate, Date endDate) {
        this.gold = gold;
        this.campaignIds = campaignIds;
        this.includeDeletedRuns = includeDeletedRuns;
        this.runTypes = runTypes;
        this.onlySandboxData = onlySandboxData;
        this.startDate = startDate;
        this.endDate = endDate;
    }
}
