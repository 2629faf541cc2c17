/*
 * Integration test for exporting business-process usage statistics to a file of JSON lines. It
 * saves two composite root runs in PROCESSING with the same title, one started a minute ago and
 * one started two statistic intervals ago. It then runs the export with the job switched on and
 * reads the output file line by line. The recent run must appear with its title, statuses, start
 * date and the names of its machine and human steps, and the older run must not appear at all.
 */
package com.dorsadex.service.rpae;

import com.zallero.RequesterApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.util.ReflectionTestUtils;

import com.dorsadex.service.properties.RpaUsageProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignStructure;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.BusinessProcessStatusEnum;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.run.IRunService;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class RPAExpressUsageStatisticsServiceTest {

    /**
     * Process graph in mxGraph XML with a start node, a machine task and a human task; the test
     * expects the two task names in bpStepNames.
     */
    private static final String STRUCTURE = "<mxGraphModel><root><mxCell id=\"0\"/><mxCell id=\"1\" parent=\"0\"/>"
            + "<Start id=\"2\" type=\"start\" name=\"Start\"><mxCell vertex=\"1\" parent=\"1\"><mxGeometry as=\"geometry\"/></mxCell></Start>"
            + "<MachineTask id=\"3\" type=\"machine_task\" name=\"Read invoice\"><mxCell vertex=\"1\" parent=\"1\"><mxGeometry as=\"geometry\"/></mxCell></MachineTask>"
            + "<HumanTask id=\"4\" type=\"human_task\" name=\"Check invoice\"><mxCell vertex=\"1\" parent=\"1\"><mxGeometry as=\"geometry\"/></mxCell></HumanTask>"
            + "</root></mxGraphModel>";

    @Autowired
    private RPAExpressUsageStatisticsService usageStatisticsService;
    @Autowired
    private RpaUsageProperties rpaUsageProperties;
    @Autowired
    private ICampaignService campaignService;
    @Autowired
    private IRunService runService;

    @Test
    public void exportWritesALineForEachBusinessProcessRootRunStartedInTheInterval() throws Exception {
        String title = "Invoices " + UUID.randomUUID();
        // One minute back lies inside the exported interval, while twice the interval back lies
        // outside it.
        Run run = startBusinessProcess(title, new Date(System.currentTimeMillis() - 60000L));
        Run earlier = startBusinessProcess(title,
                new Date(System.currentTimeMillis() - 2 * rpaUsageProperties.getStatisticIntervalMillis()));
        File file = new File(rpaUsageProperties.getOutputStatisticFile());

        // The export job is enabled by reflection only for this call and disabled again in
        // finally, so other tests sharing the context keep it off.
        ReflectionTestUtils.setField(rpaUsageProperties, "isEnabledStatisticJob", true);
        try {
            usageStatisticsService.exportRPAUsageStatistics();
        } finally {
            ReflectionTestUtils.setField(rpaUsageProperties, "isEnabledStatisticJob", false);
        }

        JsonNode line = null;
        ObjectMapper mapper = new ObjectMapper();
        // Each line is parsed as JSON on its own. The file may hold lines of other runs, so the
        // loop keeps only the line for run and fails on any line for earlier.
        for (String text : Files.readAllLines(file.toPath())) {
            JsonNode item = mapper.readTree(text);
            assertTrue(item.get("id").asLong() != earlier.getId());
            if (item.get("id").asLong() == run.getId()) {
                line = item;
            }
        }
        assertNotNull(line);
        assertEquals(title, line.get("title").asText());
        assertEquals("PROCESSING", line.get("status").asText());
        assertEquals("PROCESSING", line.get("businessProcessStatus").asText());
        assertTrue(line.has("startDate"));
        // The run has no end date, and the key must be absent rather than present with a null
        // value, because JsonNode.has is true for an explicit null.
        assertTrue(!line.has("endDate"));
        // Step names are sorted before comparing, so the test does not depend on their order in
        // the export.
        List<String> steps = Arrays.asList(line.get("bpStepNames").get(0).asText(), line.get("bpStepNames").get(1).asText());
        Collections.sort(steps);
        assertEquals(Arrays.asList("Check invoice", "Read invoice"), steps);
    }

    /**
     * Saves a campaign holding STRUCTURE, then a composite run of it with no parent, in PROCESSING
     * and with the given start date. UUIDs are set by hand, and the saved run is returned so
     * callers can use its id.
     */
    private Run startBusinessProcess(String title, Date startDate) {
        CampaignStructure structure = new CampaignStructure();
        structure.setCompositeStructureXml(STRUCTURE);
        Campaign campaign = new Campaign();
        campaign.setTitle(title);
        campaign.setUuid(UUID.randomUUID().toString());
        campaign.setCampaignStructure(structure);
        campaign = campaignService.save(campaign);
        Run run = new Run();
        run.setUuid(UUID.randomUUID().toString());
        run.setTitle(title);
        run.setCampaign(campaign);
        run.setExecutingType(ExecutingTypeEnum.COMPOSITE);
        run.setStatus(RunStatusEnum.PROCESSING);
        run.setBusinessProcessStatus(BusinessProcessStatusEnum.PROCESSING);
        run.setStartDate(startDate);
        return runService.save(run);
    }
}
