/*
 * Produces a campaign profile PDF: transform must receive a CampaignStatisticsReport, which is
 * wrapped in a CampaignProfileModel and rendered with the campaign-profile stylesheet from the
 * classpath.
 */
package com.zallero.requester.export.pdf.exporter;

import com.zallero.requester.export.pdf.model.campaign.CampaignProfileModel;
import com.zallero.requester.model.CampaignStatisticsReport;

import org.springframework.stereotype.Service;

@Service
public class CampaignProfileExporter extends PdfExporter {
    private static final String CAMPAIGN_FILE_TEMPLATE = "classpath:/templates/pdf/campaign-profile.xsl";

    @Override
    protected void setModel(Object obj) {
        model = new CampaignProfileModel();
        ((CampaignProfileModel) model).setCampaignStatistics((CampaignStatisticsReport) obj);
    }

    @Override
    protected String getTemplate() {
        return CAMPAIGN_FILE_TEMPLATE;
    }
}
