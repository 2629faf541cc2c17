/*
 * Runs the database function dsapi_automation_stat_combine_latest_data through the jdbcTemplateDS
 * template, passing the analytics table name and an interval in days.
 */
package com.dorsadex.service.datastore;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;
import org.springframework.stereotype.Component;

/**
 * Helper service to execute functions from ds-api.
 */

@Component(value = "dsApiService")
public class DataStoreApiService {

    protected static final String AGGREGATE_PARAM_TARGET_TABLE = "i_target_table";
    protected static final String AGGREGATE_PARAM_INTERVAL = "i_interval";
    protected static final String DATASTORE_ANALYTICS_TABLE = "ds_automation_stat_latest_data";
    private static final String COMBINE_AUTOMATION_STAT_FUNCTION_NAME = "dsapi_automation_stat_combine_latest_data";

    @Autowired
    @Qualifier("jdbcTemplateDS")
    private JdbcTemplate dsStorageJDBCTemplate;

    private SimpleJdbcCall combineAutomationStatCall;

    /**
     * The SimpleJdbcCall is built once after injection and reused for every call; Spring compiles
     * its call metadata on the first execution.
     */
    @PostConstruct
    public void init() {
        combineAutomationStatCall = new SimpleJdbcCall(dsStorageJDBCTemplate)
                .withFunctionName(COMBINE_AUTOMATION_STAT_FUNCTION_NAME);
    }

    public void aggregateAutomationAnalyticsData(Integer fetchPeriodInDays) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put(AGGREGATE_PARAM_TARGET_TABLE, DATASTORE_ANALYTICS_TABLE);
        // The interval is sent as text, for example 7 becomes "7 days"; a null period formats as
        // "null days", since %d prints a null argument as null.
        parameters.put(AGGREGATE_PARAM_INTERVAL, String.format("%d days", fetchPeriodInDays));
        combineAutomationStatCall.execute(parameters);
    }
}
