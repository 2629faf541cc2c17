/*
 * Integration test for the job that aggregates automation job records into a latest-per-campaign
 * statistics table. It creates job records for three campaign UUIDs in the WFML_Job_Data store and
 * sets their status, experiment group and last-updated time. It then runs the job with analytics
 * switched on and queries the result table through the data-store JdbcTemplate. Only the newest
 * record of a campaign updated within the configured fetch period may appear.
 */
package com.dorsadex.service.datastore;

import com.zallero.RequesterApplication;
import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.util.ReflectionTestUtils;

import com.dorsadex.service.properties.AnalyticsJobProperties;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.service.audit.DataStoreAuditContext;
import com.zallero.requester.service.automation.IAutomationJobService;
import com.zallero.requester.service.datastore.IExternalDataStoreService;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class AggregateAnalyticsDataJobTest {

    /**
     * Columns written on each job record; the value arrays passed to updateRow follow this order.
     */
    private static final String[] PROGRESS = {"status", "experimentgroup", "lastupdated"};

    @Autowired
    private AggregateAnalyticsDataJob aggregateAnalyticsDataJob;
    @Autowired
    private AnalyticsJobProperties analyticsJobProperties;
    @Autowired
    private IAutomationJobService automationJobService;
    @Autowired
    private IExternalDataStoreService dataStoreService;
    @Autowired
    @Qualifier("jdbcTemplateDS")
    private JdbcTemplate jdbcTemplateDS;

    @Test
    public void aggregationKeepsTheLatestJobOfEachCampaignWithinThePeriod() {
        String campaign = UUID.randomUUID().toString();
        String stale = UUID.randomUUID().toString();
        String preparing = UUID.randomUUID().toString();
        ExternalDataStore jobs = dataStoreService.getByName("WFML_Job_Data", "columns");
        DataStoreAuditContext audit = new DataStoreAuditContext("Automation Service", "job progress");
        // Two records for the same campaign, updated three days and one day ago; the newer one,
        // still IN_PROGRESS, is the one expected in the result.
        Long first = automationJobService.verifyAutomationJobRecordStatusAndCreateJobRecordIfNotExist(campaign, "ner", "1");
        dataStoreService.updateRow(jobs, first, PROGRESS, new String[] {"COMPLETED", "group-1", daysAgo(3)}, null, audit);
        Long second = automationJobService.verifyAutomationJobRecordStatusAndCreateJobRecordIfNotExist(campaign, "ner", "1");
        dataStoreService.updateRow(jobs, second, PROGRESS, new String[] {"IN_PROGRESS", "group-2", daysAgo(1)}, null, audit);
        // This campaign's only record was updated one day beyond the fetch period, so it falls
        // outside the window and must be left out.
        Long old = automationJobService.verifyAutomationJobRecordStatusAndCreateJobRecordIfNotExist(stale, "ner", "1");
        dataStoreService.updateRow(jobs, old, PROGRESS,
                new String[] {"COMPLETED", "group-3", daysAgo(analyticsJobProperties.getFetchPeriod() + 1)}, null, audit);
        // A record left as created, with no progress values, which must not appear either.
        automationJobService.verifyAutomationJobRecordStatusAndCreateJobRecordIfNotExist(preparing, "ner", "1");

        // The flag is switched on by reflection only around execute and reset in finally, so the
        // job stays disabled for other tests sharing the context.
        ReflectionTestUtils.setField(analyticsJobProperties, "analyticsEnabled", true);
        try {
            aggregateAnalyticsDataJob.execute();
        } finally {
            ReflectionTestUtils.setField(analyticsJobProperties, "analyticsEnabled", false);
        }

        List<Map<String, Object>> latest = jdbcTemplateDS.queryForList(
                "SELECT * FROM ds_automation_stat_latest_data WHERE originalcampaignuuid IN (?, ?, ?)", campaign, stale, preparing);
        assertEquals(1, latest.size());
        assertEquals(campaign, latest.get(0).get("originalcampaignuuid"));
        assertEquals("IN_PROGRESS", latest.get(0).get("status"));
        assertEquals("group-2", latest.get(0).get("experimentgroup"));
        // tags comes from the value ner passed when the records were created.
        assertEquals("ner", latest.get(0).get("tags"));
    }

    /**
     * Formats the current time minus the given days as yyyy-MM-dd HH:mm:ss in the JVM default time
     * zone. The long literal 86400000L, milliseconds per day, makes the product long, so 30 days
     * gives 2592000000 without int overflow.
     */
    private static String daysAgo(int days) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - days * 86400000L));
    }
}
