/*
 * Campaign statistics report types: daily, monthly or manual.
 */
package com.zallero.requester.model.enums;

public enum CampaignStatisticsReportType {
    DAILY,
    MANUAL,
    MONTHLY
}
