/*
 * Job entry point that, while analytics is enabled in AnalyticsJobProperties, asks
 * DataStoreApiService to aggregate automation analytics data over the configured fetch period.
 */
package com.dorsadex.service.datastore;

import com.dorsadex.service.properties.AnalyticsJobProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component(value = "aggregateAnalyticsDataJob")
public class AggregateAnalyticsDataJob {
    private static final Logger logger = LoggerFactory.getLogger(AggregateAnalyticsDataJob.class);

    private final DataStoreApiService dsApiService;
    private final AnalyticsJobProperties properties;

    @Autowired
    public AggregateAnalyticsDataJob(@Qualifier("dsApiService") DataStoreApiService dsApiService, AnalyticsJobProperties properties) {
        this.dsApiService = dsApiService;
        this.properties = properties;
    }

    public void execute() {
        if (properties.isAnalyticsEnabled()) {
            executeJob();
        }
    }

    private void executeJob() {
        // Any exception from the aggregation is logged and swallowed, so a failed run never
        // propagates to whatever invokes execute.
        try {
            dsApiService.aggregateAutomationAnalyticsData(properties.getFetchPeriod());
        } catch (Exception e) {
            logger.error("ERROR: AggregateAnalyticsDataInDS failed", e);
        }
    }

}
