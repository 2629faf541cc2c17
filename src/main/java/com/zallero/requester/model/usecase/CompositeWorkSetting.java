package com.zallero.requester.model.usecase;

import com.zallero.requester.model.Campaign;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;

/**
 * Composite work setting (automation use case): a business process campaign used as template.
 */
@Entity
public class CompositeWorkSetting extends AbstractWorkSetting implements Cloneable {

    /**
     * Loaded lazily, so the campaign is only fetched when first read, which needs an open
     * persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Campaign campaign;

    /**
     * Integer, so the threshold can be left unset as null.
     */
    private Integer automationQualityThreshold;

    public Campaign getCampaign() {
        return campaign;
    }

    public void setCampaign(Campaign campaign) {
        this.campaign = campaign;
    }

    public Integer getAutomationQualityThreshold() {
        return automationQualityThreshold;
    }

    public void setAutomationQualityThreshold(Integer automationQualityThreshold) {
        this.automationQualityThreshold = automationQualityThreshold;
    }

    /**
     * The use case is identified across packages by its public id.
     */
    public String getUuid() {
        return getPublicId();
    }

    /**
     * A new, unsaved copy with the same settings and a copy of its campaign.
     */
    @Override
    public CompositeWorkSetting clone() {
        CompositeWorkSetting copy = copyInto(new CompositeWorkSetting());
        // The copy gets its own campaign from campaign.clone() instead of sharing this one;
        // without a campaign the copy has none either.
        copy.setCampaign(campaign == null ? null : campaign.clone());
        copy.setAutomationQualityThreshold(automationQualityThreshold);
        return copy;
    }
}
