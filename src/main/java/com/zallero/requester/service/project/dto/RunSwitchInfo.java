/*
 * Immutable record of one run moving from an old campaign to a new one, fixed in the constructor.
 * Equality and hash cover all three ids, so it can serve as a set element or map key.
 */
package com.zallero.requester.service.project.dto;

import java.util.Objects;

/**
 * A run that an overwrite moves from one campaign to another.
 */
public class RunSwitchInfo {

    private final Long runId;
    private final Long oldCampaignId;
    private final Long newCampaignId;

    public RunSwitchInfo(Long runId, Long oldCampaignId, Long newCampaignId) {
        this.runId = runId;
        this.oldCampaignId = oldCampaignId;
        this.newCampaignId = newCampaignId;
    }

    public Long getRunId() {
        return runId;
    }

    public Long getOldCampaignId() {
        return oldCampaignId;
    }

    public Long getNewCampaignId() {
        return newCampaignId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RunSwitchInfo that = (RunSwitchInfo) o;
        // Two switches of the same run between different campaigns are unequal, and a null id
        // equals only a null id.
        return Objects.equals(runId, that.runId) && Objects.equals(oldCampaignId, that.oldCampaignId)
                && Objects.equals(newCampaignId, that.newCampaignId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(runId, oldCampaignId, newCampaignId);
    }

    @Override
    public String toString() {
        return "RunSwitchInfo [runId=" + runId + ", oldCampaignId=" + oldCampaignId + ", newCampaignId="
                + newCampaignId + "]";
    }
}
