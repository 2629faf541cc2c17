/*
 * States of a campaign statistics report: processing or completed.
 */
package com.zallero.requester.model.enums;

public enum CampaignStatisticsReportStatus {
    COMPLETED,
    PROCESSING
}
