/*
 * Holds the analytics data-fetch settings: how many days back to fetch, 30 by default, and whether
 * fetching is enabled, off by default.
 */
package com.dorsadex.service.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AnalyticsJobProperties {

    @Value("${task.analytics.fetch.data.period.days:30}")
    private Integer fetchPeriod;

    @Value("${task.analytics.fetch.data.enabled:false}")
    private Boolean analyticsEnabled;

    public Integer getFetchPeriod() {
        return fetchPeriod;
    }

    public Boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }
}
