package com.zallero.requester.export.pdf.model.campaign;

import org.xml.sax.InputSource;

/**
 * Helper object for the SAX framework
 *
 */
public class CampaignProfileInputSource extends InputSource {

    /**
     * The model is carried by reference, so the reader sees whatever state the model has when
     * parsing runs, not when this source was built.
     */
    private CampaignProfileModel campaignProfileModel;

    /**
     * Convenience constructor
     */
    public CampaignProfileInputSource(CampaignProfileModel campaignProfileModel) {

        this.campaignProfileModel = campaignProfileModel;
    }

    /**
     * Returns the campaignProfileModel
     * @return CampaignProfileModel
     */
    public CampaignProfileModel getCampaignProfileModel() {
        return campaignProfileModel;
    }

    /**
     * Sets the campaignProfileModel
     * @param campaignProfileModel the model
     */
    public void setCampaignProfileModel(CampaignProfileModel campaignProfileModel) {
        this.campaignProfileModel = campaignProfileModel;
    }
}
