package com.zallero.requester.export.pdf.model.campaign;

import com.zallero.requester.export.pdf.model.IPdfModel;
import com.zallero.requester.model.CampaignStatisticsReport;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

/**
 * Model class that represents the objects which would be used as data source
 * objects to build a Campaign Profile Report (PDF).
 *
 */
public class CampaignProfileModel implements IPdfModel {

    /**
     * Must be set before the source is parsed; the reader dereferences it without a null check.
     */
    private CampaignStatisticsReport campaignStatistics;

    /**
     * Gets the campaignStatistics
     * @return CampaignStatisticsReport
     */
    public CampaignStatisticsReport getCampaignStatistics() {
        return campaignStatistics;
    }

    /**
     * Sets the campaignStatistics
     * @param campaignStatistics
     */
    public void setCampaignStatistics(
            CampaignStatisticsReport campaignStatistics) {
        this.campaignStatistics = campaignStatistics;
    }

    /**
     * @see IPdfModel#getSource()
     */
    public Source getSource() {
        // Always returns a new instance.
        return new SAXSource(new CampaignProfileXMLReader(), new CampaignProfileInputSource(this));
    }
}
