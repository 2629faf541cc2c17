/*
 * Integration tests of automation job records and of the meta-model and analytics services,
 * against the full application. The first test creates, refuses, removes and recreates a job
 * record for one campaign in the WFML_Job_Data external data store. It checks each step through
 * the record count and a filtered row load. The second writes JSON to the two files named by the
 * @Value properties and then expects the meta-model and tableau services to answer from that
 * content.
 */
package com.zallero.requester.service.automation.impl;

import com.zallero.RequesterApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.repository.SimpleCriteriaBuilder.Expression;
import com.zallero.dorsadex.model.task.ExperimentData;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.automation.MetaModelUseCase;
import com.zallero.requester.service.automation.IAutomationMetaModelService;
import com.zallero.requester.service.automation.ITableauService;
import com.zallero.requester.service.automation.IAutomationJobService;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.datastore.ITrainingSetService;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class AutomationJobServiceTest {

    /**
     * Name of the external data store whose rows are the job records.
     */
    private static final String JOB_DATA_STORE = "WFML_Job_Data";

    @Autowired
    private IAutomationJobService automationJobService;
    @Autowired
    private ITrainingSetService trainingSetService;
    @Autowired
    private IExternalDataStoreService dataStoreService;
    @Autowired
    private IAutomationMetaModelService metaModelService;
    @Autowired
    private ITableauService tableauService;
    /**
     * The path defaults to a file in java.io.tmpdir, and the second test overwrites it before
     * calling the services.
     */
    @Value("${automation.standin.file:${java.io.tmpdir}/automation-standin.json}")
    private String automationServiceFile;
    @Value("${wfbi.standin.file:${java.io.tmpdir}/wfbi-standin.json}")
    private String wfbiServiceFile;

    @Test
    public void writesOneActiveJobRecordPerCampaignAndCountsIt() {
        // A fresh campaign UUID guarantees that no job record exists for it yet.
        String campaignUuid = UUID.randomUUID().toString();
        // Counts are checked relative to this starting value, so rows left by other tests don't
        // matter.
        int before = trainingSetService.countRecords(JOB_DATA_STORE);

        // A positive return is the id of a newly written row; -1 means nothing was written.
        Long rowId = automationJobService.verifyAutomationJobRecordStatusAndCreateJobRecordIfNotExist(campaignUuid, "ner", "2");

        assertTrue(rowId > 0);
        assertEquals(before + 1, trainingSetService.countRecords(JOB_DATA_STORE).intValue());
        ExternalDataStore jobs = dataStoreService.getByName(JOB_DATA_STORE, "columns");
        SimpleCriteriaBuilder byCampaign = SimpleCriteriaBuilder.getInstance()
                .add(Expression.forName("originalcampaignuuid").eq(campaignUuid));
        // Rows are filtered on the originalcampaignuuid column, and the first column holds the row
        // id. Comparing string forms keeps the check independent of the numeric type the row
        // returns.
        Object[] row = dataStoreService.load(jobs, 0, 10, byCampaign).getRows().get(0);
        assertEquals(String.valueOf(rowId), String.valueOf(row[0]));
        // A new record starts in PREPARING and carries the hyper model name it was asked for.
        assertTrue(Arrays.asList(row).contains("PREPARING"));
        assertTrue(Arrays.asList(row).contains("ner"));

        // While the job is active a second request writes nothing; once removed a new one may start.
        assertEquals(Long.valueOf(-1L), automationJobService.verifyAutomationJobRecordStatusAndCreateJobRecordIfNotExist(campaignUuid, "ner", "2"));
        // Removal by row id brings the count back to its starting value, which lets the next call
        // create a record again.
        automationJobService.removeWFMLJobDataRecord(rowId);
        assertEquals(before, trainingSetService.countRecords(JOB_DATA_STORE).intValue());
        assertTrue(automationJobService.verifyAutomationJobRecordStatusAndCreateJobRecordIfNotExist(campaignUuid, "ner", "2") > 0);
    }

    @Test
    public void hyperModelsAndExperimentResultsAnswerFromTheAutomationAndAnalyticsServices() throws Exception {
        // One hyper model "ner" with version 1 (minDocs 50, minDelta 10) and version 2 (minDocs
        // 100, minDelta 20).
        Files.write(Paths.get(automationServiceFile), ("{\"hyperModels\":[{\"hyperModelName\":\"ner\",\"title\":\"Entities\","
                + "\"description\":\"Named entities\",\"versions\":[{\"hyperModelVersion\":\"1\",\"minDocs\":50,\"minDelta\":10},"
                + "{\"hyperModelVersion\":\"2\",\"minDocs\":100,\"minDelta\":20}]}]}").getBytes(StandardCharsets.UTF_8));
        // The group id is "invoices-" plus a random UUID. The fragment searched for later is its
        // first 12 characters: "invoices-" and three characters of the UUID.
        String group = "invoices-" + UUID.randomUUID();
        // Both experiments reach precision 0.95 at threshold 0.8, but "new" has recall 0.8 there
        // and "old" only 0.6.
        Files.write(Paths.get(wfbiServiceFile), ("{\"experimentGroups\":[{\"id\":\"" + group + "\",\"name\":\"Invoices\",\"experiments\":["
                + experiment("new", 0.95, 0.8) + "," + experiment("old", 0.95, 0.6) + "]}]}").getBytes(StandardCharsets.UTF_8));

        List<MetaModelUseCase> useCases = metaModelService.getAvailableHyperModelUseCases();
        assertEquals("ner", useCases.get(0).getCode());
        assertEquals("Entities", useCases.get(0).getTitle());
        // The expected version is the highest whose minimums are both met: 150/20 meets version 2,
        // 60/15 meets only version 1 (50/10), and 10/0 meets neither, giving null.
        assertEquals("2", metaModelService.getAvailableAutomationModelVersion(150, 20, "ner"));
        assertEquals("1", metaModelService.getAvailableAutomationModelVersion(60, 15, "ner"));
        assertNull(metaModelService.getAvailableAutomationModelVersion(10, 0, "ner"));
        // The details map holds the chosen version under mainHyperModel, so minDocs reads 100 from
        // version 2.
        Map<?, ?> details = (Map<?, ?>) metaModelService.getAutomationModelDetails("ner", "2").get("mainHyperModel");
        assertEquals(100, details.get("minDocs"));

        List<ExperimentData> groups = tableauService.getExperimentGroupsByFragment(group.substring(0, 12), false);
        assertEquals(group, groups.get(0).getId());
        assertEquals(0.95, tableauService.getInitPrecision("new", group), 0.0001);
        // At a required precision of 0.9 both experiments qualify at threshold 0.8, and "new" has
        // the higher recall. It therefore compares as 1, and swapping the arguments gives -1.
        assertEquals(1, tableauService.compareExperiments(group, "new", group, "old", 0.9, true));
        assertEquals(-1, tableauService.compareExperiments(group, "old", group, "new", 0.9, true));
        // One upload adds exactly one entry to the group's execution history.
        tableauService.uploadEvalResults(group);
        assertEquals(1, tableauService.getExecutionHistory(group).size());
    }

    /**
     * Builds one experiment on the "amount" field with two points. At threshold 0.5 precision is
     * 0.2 below the given value (about 0.75 here) with recall 0.95; at threshold 0.8 the given
     * precision and recall apply.
     */
    private static String experiment(String name, double precision, double recall) {
        return "{\"name\":\"" + name + "\",\"modelGroups\":[{\"fields\":\"amount\",\"points\":["
                + "{\"threshold\":0.5,\"precision\":" + (precision - 0.2) + ",\"recall\":0.95},"
                + "{\"threshold\":0.8,\"precision\":" + precision + ",\"recall\":" + recall + "}]}]}";
    }
}
