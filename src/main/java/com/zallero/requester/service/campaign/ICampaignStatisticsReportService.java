/*
 * Declares CampaignStatisticsReport operations beyond IBaseService: generating a report from
 * parameters returns an int and can throw InvocationTargetException or IllegalAccessException. A
 * second call creates an empty processing report by id.
 */
package com.zallero.requester.service.campaign;

import com.zallero.campaign.stats.CampaignStatisticsReportParameters;
import com.zallero.requester.model.CampaignStatisticsReport;
import com.zallero.requester.service.IBaseService;

import java.lang.reflect.InvocationTargetException;

public interface ICampaignStatisticsReportService extends IBaseService<CampaignStatisticsReport, Long> {

    int generateStatisticsReport(final CampaignStatisticsReportParameters parameters) throws InvocationTargetException, IllegalAccessException;

    void createEmptyReportProcessingReport(final Long id);
}
