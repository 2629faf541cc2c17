/*
 * Builds business processes in the workflow designer and drives them through their steps by
 * calling services and scheduled jobs directly. designProcess writes the diagram as mxGraph XML
 * from vertex and link snippets, and collects the step campaigns and rules in maps keyed by uuid.
 * It saves them through one WorkFlowContext and then stores the process run, and saveMainData
 * parses the three-record CSV into the run's main data. Processing calls run under an EXPRESS_PRO
 * product license that is set in the holder and cleared in finally. awaitCompleted polls the
 * machine-run job and checks at each round that no process is marked completed before all of its
 * steps are.
 */
package com.zallero.crowdcontrol.service.task.composite.impl;

import com.zallero.RequesterApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

import com.dorsadex.concurrency.stripes.dto.StreamingRunStripedObject;
import com.dorsadex.service.config.ScheduledJobsConfig;
import com.dorsadex.service.machine.BotTaskProcessingService;
import com.dorsadex.service.machine.CreateMachineHitsService;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.objective.IHitApplicationService;
import com.dorsadex.run.IInstanceCopyService;
import com.dorsadex.run.InstanceCopyConfiguration;
import com.zallero.account.model.User;
import com.zallero.crowdcontrol.controller.task.composite.dto.CompositeTaskInfo;
import com.zallero.crowdcontrol.service.task.ITaskInfoService;
import com.zallero.crowdcontrol.service.task.ITaskService;
import com.zallero.crowdcontrol.service.task.composite.ICompositeTaskRunBPService;
import com.zallero.crowdcontrol.service.task.composite.ICompositeTaskRunService;
import com.zallero.crowdcontrol.service.task.composite.IWorkflowDesignerService;
import com.zallero.crowdcontrol.task.dto.IElement;
import com.zallero.crowdcontrol.workflow.designer.model.GraphModelCache;
import com.zallero.dorsadex.model.product.ProductLicenseContext;
import com.zallero.dorsadex.model.product.ProductLicenseContextHolder;
import com.zallero.dorsadex.model.product.ProductLicenseType;
import com.zallero.dorsadex.utils.MxGraphUtil;
import com.zallero.objective.impl.runnable.StripedRunnableFactory;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.ChainVersion;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.BusinessProcessStatusEnum;
import com.zallero.requester.model.enums.FileDataType;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.enums.StepPositionEnum;
import com.zallero.requester.service.account.IUserService;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.campaign.ICompositeStepLinkStatisticsService;
import com.zallero.requester.service.file.IFileService;
import com.zallero.requester.service.file.dto.ExtendedFileData;
import com.zallero.requester.service.file.dto.ExtendedFileDataBuilder;
import com.zallero.requester.service.file.ICsvFileValidator;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.run.impl.RunTransformer;
import com.zallero.requester.service.task.IHitProcessingEventService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.dorsadex.service.WorkFlowContext;
import com.zallero.requester.service.test.FruitTasks;
import com.zallero.requester.service.test.ITestService;

/**
 * A business process designed as start, human step, rule, bot step, rule, end: it is saved with the
 * shared end step and run on its main data, whose info shows its open human step in a sub-process, whose records
 * the workers answer and the rule routes to the bot step and on to the end step, where the process ends by itself,
 * as one starting with its bot step does, once the job of the completed machine runs has completed its steps;
 * copies of a task, paused or not, and of such a process, sharing or not their definition, keep their input data,
 * a deep copy its bot config.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class WorkflowDesignerServiceTest {

    /**
     * Three records under the header fruit,colour; the bot config exports each record's colour,
     * and every count of three below comes from these rows.
     */
    private static final String CSV = "fruit,colour\napple,red\nbanana,yellow\ncherry,dark red\n";

    @Autowired
    private IWorkflowDesignerService workflowDesignerService;
    @Autowired
    private ICompositeTaskRunService compositeTaskRunService;
    @Autowired
    private ICompositeTaskRunBPService compositeTaskRunBPService;
    @Autowired
    private ICampaignService campaignService;
    @Autowired
    private IRunService runService;
    @Autowired
    private IFileService fileService;
    @Autowired
    private ITaskService taskService;
    @Autowired
    private ITaskInfoService taskInfoService;
    @Autowired
    private IInstanceCopyService instanceCopyService;
    @Autowired
    private IUserService userService;
    @Autowired
    private IHitProcessingEventService hitProcessingEventService;
    @Autowired
    private StripedRunnableFactory stripedRunnableFactory;
    @Autowired
    private ICsvFileValidator csvFileValidator;
    @Autowired
    private ITestService testService;
    @Autowired
    private FruitTasks fruitTasks;
    @Autowired
    private IHitService hitService;
    @Autowired
    private CreateMachineHitsService createMachineHitsService;
    @Autowired
    private IHitApplicationService hitApplicationService;
    @Autowired
    private ICompositeStepLinkStatisticsService linkStatisticsService;
    @Autowired
    private ScheduledJobsConfig scheduledJobs;
    @Autowired
    private BotTaskProcessingService botTaskProcessingService;

    @Test
    public void designedProcessSavesWithEndStepAndRunsOnItsMainData() throws Exception {
        Crowd crowd = fruitTasks.crowd();
        // The human step is placed inside a Colouring sub-process, which the task info below
        // reports.
        Run process = designProcess(fruitTasks.workforce(crowd), true);

        // initRun with the saved uuid reloads the process; its three non-deleted maps match the
        // three vertices that carry a campaignMapUUID: human, bot and end.
        Campaign saved = compositeTaskRunService.initRun(process.getUuid(), true).getCampaign();
        List<CampaignMap> steps = saved.getNonDeletedCampaignMaps();
        assertEquals(3, steps.size());
        CampaignMap end = steps.stream().filter(step -> step.getStepPosition() == StepPositionEnum.END)
                .findFirst().get();
        // designProcess sets neither the end step's campaign nor its rule, so they are checked by
        // the names they have after saving.
        assertEquals("Final Results", end.getCampaign().getTitle());
        assertEquals("Business Process: End Rule", end.getBusinessRule().getName());

        saveMainData(process);

        // Starting the process leaves the draft as a deleted run whose childrenRunUUID names the
        // live run of the first step.
        compositeTaskRunBPService.runBusinessProcess(process.getUuid(), false);

        Run draft = runService.getByUUID(process.getUuid());
        assertEquals(RunStatusEnum.DELETED, draft.getStatus());
        Run firstStep = runService.getByUUID(draft.getChildrenRunUUID(), "campaignMap", "files");
        assertEquals(RunStatusEnum.PROCESSING, firstStep.getStatus());
        assertEquals(StepPositionEnum.START, firstStep.getCampaignMap().getStepPosition());
        // Three records of main data, and three hits for them that are ready to submit.
        assertEquals(Integer.valueOf(3), taskService.getRecordsCount(firstStep, FileDataType.MAIN_DATA));
        assertEquals(3, hitService.getCountByStatus(firstStep.getId(), AwsHitProcessingStatusEnum.READY_TO_SUBMIT));

        // the info of the live process shows its open human step, which no worker has finished, in its sub-process
        CompositeTaskInfo info = taskInfoService.prepareCompositeTaskInfo(runService.getRunWithSortedChild(
                firstStep.getId(), RunTransformer.TransformOrder.REVERSE, false), new GraphModelCache());
        // The info is built from the first step with its runs sorted in reverse and a fresh graph
        // cache. Nothing is answered yet, so worker counts are zero overall and in the
        // sub-process, whose start date is the step's own.
        assertEquals(Long.valueOf(0), info.getAggregatedCompositeInfo().getTotalWorkerCount());
        IElement subProcess = info.getBpData().get(0);
        assertEquals(Long.valueOf(0), subProcess.getWorkerCount());
        assertEquals(firstStep.getStartDate().getTime(), subProcess.getStartDate().getTime());

        // One worker answers red on the step's hits, and the helper's result must be 3.
        assertEquals(3, fruitTasks.answerOnMarketplace(firstStep, crowd, "W1-" + crowd.getId(), "red"));

        // The answers queue the step's uuid as streamable; running the striped runnable for the
        // step processes the stream and removes the uuid.
        assertTrue(hitProcessingEventService.getStreamableRunUuids().contains(firstStep.getUuid()));
        ProductLicenseContextHolder.setContext(new ProductLicenseContext(EnumSet.of(ProductLicenseType.EXPRESS_PRO)));
        try {
            stripedRunnableFactory.createStripedRunnable(
                    new StreamingRunStripedObject(firstStep.getUuid(), firstStep.getRootRunUUID())).run();
            assertFalse(hitProcessingEventService.getStreamableRunUuids().contains(firstStep.getUuid()));

            // the rule routes the three answered records on to the bot step
            Run botStep = runService.getByUUID(runService.getByUUID(firstStep.getUuid()).getChildrenRunUUID(),
                    "campaignMap");
            assertEquals(RunStatusEnum.MACHINE_PROCESSING, botStep.getStatus());
            assertEquals(StepPositionEnum.INTERMEDIATE, botStep.getCampaignMap().getStepPosition());
            assertEquals(3, hitService.getByRunId(botStep.getId()).size());
            String humanRule = runService.getByUUID(firstStep.getUuid(), "campaignMap", "campaignMap.businessRule")
                    .getCampaignMap().getBusinessRule().getUuid();
            // Link statistics of the human rule count three records through the coloured outcome,
            // which is the outcomeId on the link from the human rule to the bot step.
            assertEquals(Integer.valueOf(3), linkStatisticsService
                    .findByRunAndRule(firstStep.getRootRunUUID(), humanRule).get("coloured").getTotalRecords());

            // the human step, all of its records passed on, completes
            assertTrue(runService.getStuckHumanRunUuids().contains(firstStep.getUuid()));
            // The human step is listed as stuck until processCompleteRunIfReady completes it, once
            // its records have all moved on.
            hitApplicationService.processCompleteRunIfReady(firstStep.getUuid());
            assertEquals(RunStatusEnum.COMPLETED, runService.getByUUID(firstStep.getUuid()).getStatus());

            // the bots pass the records' values through and the rule routes them on to the end step
            createMachineHitsService.processCreateMachineHits();
            fruitTasks.awaitHits(botStep, AwsHitProcessingStatusEnum.DONE);
            awaitCompleted(botStep);
            Run endStep = runService.getByUUID(runService.getByUUID(botStep.getUuid()).getChildrenRunUUID(),
                    "campaignMap");
            assertEquals(StepPositionEnum.END, endStep.getCampaignMap().getStepPosition());
            assertEquals(3, hitService.getByRunId(endStep.getId()).size());

            // the end step takes the records, and the process ends by itself
            fruitTasks.awaitHits(endStep, AwsHitProcessingStatusEnum.DONE);
            awaitCompleted(endStep);
            Run root = runService.getByUUID(firstStep.getRootRunUUID());
            assertEquals(BusinessProcessStatusEnum.COMPLETED, root.getBusinessProcessStatus());
            // Three non-deleted runs remain under the root (human, bot and end), since the deleted
            // draft is not counted, and none of them is active.
            assertEquals(3, runService.getNonDeletedByRootUUID(firstStep.getRootRunUUID()).size());
            assertFalse(runService.compositeRunHasActiveRuns(firstStep.getRootRunUUID()));
        } finally {
            ProductLicenseContextHolder.setContext(null);
        }
    }

    @Test
    public void processStartingWithBotStepEndsAfterItsLastStep() throws Exception {
        // Without a workforce the start links straight to the bot step, so the bot step is the
        // first child and its own root.
        Run process = designProcess(null);
        saveMainData(process);
        compositeTaskRunBPService.runBusinessProcess(process.getUuid(), false);
        Run botStep = runService.getByUUID(runService.getByUUID(process.getUuid()).getChildrenRunUUID());
        // the start step carries the process's root uuid and is one of its active steps
        assertEquals(botStep.getUuid(), botStep.getRootRunUUID());
        assertTrue(runService.compositeRunHasActiveRuns(botStep.getRootRunUUID()));
        ProductLicenseContextHolder.setContext(new ProductLicenseContext(EnumSet.of(ProductLicenseType.EXPRESS_PRO)));
        try {
            // No human answers feed this process, so the bot step's records are started directly.
            botTaskProcessingService.startExecutionOfBotTaskRecords(botStep.getId());
            fruitTasks.awaitHits(botStep, AwsHitProcessingStatusEnum.DONE);
            awaitCompleted(botStep);
            Run endStep = runService.getByUUID(runService.getByUUID(botStep.getUuid()).getChildrenRunUUID());
            fruitTasks.awaitHits(endStep, AwsHitProcessingStatusEnum.DONE);
            awaitCompleted(endStep);
            assertEquals(BusinessProcessStatusEnum.COMPLETED, runService.getByUUID(botStep.getRootRunUUID())
                    .getBusinessProcessStatus());
            // Two non-deleted runs remain: bot and end.
            assertEquals(2, runService.getNonDeletedByRootUUID(botStep.getRootRunUUID()).size());
        } finally {
            ProductLicenseContextHolder.setContext(null);
        }
    }

    @Test
    public void copiesOfTaskAndProcessKeepTheirInputData() throws Exception {
        User user = new User();
        user.setUsername("copier-" + UUID.randomUUID());
        // The copying user is saved first, under a random username.
        user = userService.save(user);
        Run task = createDraftTask("Sort fruit " + UUID.randomUUID());
        testService.uploadData(new ByteArrayInputStream(CSV.getBytes(StandardCharsets.UTF_8)), task.getUuid(),
                "main_data", Files.createTempDirectory("upload").toString());
        // The task is paused so that its copy can be checked for not being paused.
        runService.setPausedFlag(task.getId(), true);
        // Built with workforce() and no crowd; this process is only copied, never run.
        Run process = designProcess(fruitTasks.workforce());
        saveMainData(process);

        // Four copies, all copying data: the task and the process, each once with a shared
        // definition and once as an independent deep copy.
        for (Run original : Arrays.asList(task, process)) {
            for (boolean independent : new boolean[] {false, true}) {
                InstanceCopyConfiguration copyConfig = new InstanceCopyConfiguration();
                copyConfig.setInstanceUuid(original.getUuid());
                copyConfig.setProcessCopy(original == process);
                copyConfig.setDataCopy(true);
                copyConfig.setIndependentDefinition(independent);
                copyConfig.setIndependentDefinitionName("Copy " + UUID.randomUUID());
                copyConfig.setDeepCopy(independent);
                copyConfig.setDeepCopySuffix(" copy");
                Run copy = instanceCopyService.copyInstance(copyConfig, user);

                Run stored = runService.getByUUID(copy.getUuid(), "campaign", "files", "description");
                assertEquals(Integer.valueOf(3), taskService.getRecordsCount(stored, FileDataType.MAIN_DATA));
                // the copy of the paused task is a draft that is not paused
                assertFalse(stored.getDescription().isPaused());
                Campaign originalCampaign = runService.getByUUID(original.getUuid(), "campaign").getCampaign();
                // A shared-definition copy points to the original campaign, while an independent
                // copy has its own campaign under the configured name.
                assertEquals(!independent, originalCampaign.getId().equals(stored.getCampaign().getId()));
                if (independent) {
                    assertEquals(copyConfig.getIndependentDefinitionName(), stored.getCampaign().getTitle());
                }
                if (independent && original == process) {
                    // the deep copy's own bot step keeps the bot config and its template
                    Campaign bot = compositeTaskRunService.initRun(copy.getUuid(), true).getCampaign()
                            .getNonDeletedCampaignMaps().stream().map(CampaignMap::getCampaign)
                            .filter(step -> step.getTitle().startsWith("Look up fruit")).findFirst().get();
                    // The bot step is found in the reloaded copy by the title prefix given in
                    // designProcess, and its title carries the deep-copy suffix.
                    assertTrue(bot.getTitle().endsWith(" copy"));
                    MachineConfig config = campaignService.getByUUIDsWithDependencies(
                            Collections.singleton(bot.getUuid())).get(0).getMachineConfig();
                    // The deep copy keeps the config that exports colour and the template named
                    // Blank.
                    assertTrue(config.getContent().contains("<export name=\"colour\""));
                    assertEquals("Blank", config.getTemplate().getName());
                }
            }
        }
    }

    /**
     * Runs the job of the completed machine runs until the machine step completes; its process is not completed while
     * one of its steps is not.
     */
    private void awaitCompleted(Run run) throws InterruptedException {
        // Up to 100 rounds with a 100 ms sleep each, about ten seconds plus the job's own time.
        // Each round checks the rule before running the job, and the final asserts fail the test
        // if the step never completes.
        for (int i = 0; i < 100 && runService.getById(run.getId()).getStatus() != RunStatusEnum.COMPLETED; i++) {
            assertProcessCompletedOnlyAfterItsSteps(run.getRootRunUUID());
            scheduledJobs.processCompletedMachineRuns();
            Thread.sleep(100L);
        }
        assertEquals(RunStatusEnum.COMPLETED, runService.getById(run.getId()).getStatus());
        assertProcessCompletedOnlyAfterItsSteps(run.getRootRunUUID());
    }

    private void assertProcessCompletedOnlyAfterItsSteps(String rootRunUuid) {
        // Only the implication is checked: a completed process needs all of its non-deleted steps
        // completed, while completed steps under an open process still pass.
        boolean completed = runService.getByUUID(rootRunUuid).getBusinessProcessStatus()
                == BusinessProcessStatusEnum.COMPLETED;
        boolean stepsCompleted = runService.getNonDeletedByRootUUID(rootRunUuid).stream()
                .allMatch(step -> step.getStatus() == RunStatusEnum.COMPLETED);
        assertTrue(!completed || stepsCompleted);
    }

    private void saveMainData(Run run) throws Exception {
        // Extracts the CSV through a fresh temporary directory, validates it with the CSV
        // validator and saves it as the run's main data.
        ExtendedFileData data = ExtendedFileDataBuilder.getInstance().withValidator(csvFileValidator)
                .processData(fileService.extractFileDataWithProperties(
                        new ByteArrayInputStream(CSV.getBytes(StandardCharsets.UTF_8)),
                        Files.createTempDirectory("upload").toString()));
        fileService.saveMainData(run.getId(), data);
    }

    /**
     * Designs start, human step (without a workforce, none), rule, bot step, rule, end in a new process and saves it.
     */
    private Run designProcess(Workforce workforce) {
        return designProcess(workforce, false);
    }

    /**
     * Designs the process as above, its human step, when inSubProcess, in a sub-process.
     */
    private Run designProcess(Workforce workforce, boolean inSubProcess) {
        // initRun with a null uuid creates a new process run, and initDiagramElements fills the
        // three maps from its campaign. Every step, rule and map added below goes into these maps
        // for the save.
        Run process = compositeTaskRunService.initRun(null, true);
        Campaign campaign = process.getCampaign();
        Map<String, Campaign> campaigns = new HashMap<>();
        Map<String, BusinessRule> rules = new HashMap<>();
        Map<String, CampaignMap> campaignMaps = new HashMap<>();
        workflowDesignerService.initDiagramElements(campaign, campaigns, rules, campaignMaps);

        Campaign bot = workflowDesignerService.createMachineCampaign(UUID.randomUUID().toString());
        bot.setTitle("Look up fruit " + UUID.randomUUID());
        MachineConfig config = new MachineConfig();
        config.setName(bot.getTitle());
        config.setUuid(UUID.randomUUID().toString());
        config.setVersion(new ChainVersion());
        // The bot's only config exports colour from each record's ${colour} value, which the
        // deep-copy check looks for.
        config.setContent("<config charset=\"UTF-8\"><export name=\"colour\" value=\"${colour}\"/></config>");
        bot.setMachineConfig(config);
        campaigns.put(bot.getUuid(), bot);
        BusinessRule botRule = approveAll(workflowDesignerService.createBusinessRule(UUID.randomUUID().toString(), rules));
        // the bot step passes its records on all at once
        botRule.setContent(botRule.getContent() + "// RuleContext.NO_STREAMING_RULE\n");
        rules.put(botRule.getUuid(), botRule);
        // Default when there is no human step: link 8 goes from start 2 straight to bot 5.
        String humanStep = link("8", "2", "5", "");
        if (workforce != null) {
            // The human step comes from a draft task of the workforce, reloaded with its
            // dependencies before it is put in the map.
            String humanUuid = fruitTasks.draftTask(workforce, "blank-approve-everything", "Pick colour " + UUID.randomUUID(), FruitTasks.FORM, 2, 1)
                    .getCampaign().getUuid();
            Campaign human = campaignService.getByUUIDsWithDependencies(Collections.singleton(humanUuid)).get(0);
            campaigns.put(human.getUuid(), human);
            BusinessRule humanRule = approveAll(workflowDesignerService.createBusinessRule(UUID.randomUUID().toString(), rules));
            rules.put(humanRule.getUuid(), humanRule);
            String humanVertex = vertex("3", "HumanTask", "type=\"human_task\" name=\"Pick colour\" taskUUID=\""
                    + human.getUuid() + "\" campaignMapUUID=\"" + UUID.randomUUID() + "\"");
            if (inSubProcess) {
                // Wraps the human vertex in sub-process 20 by rewriting its parent from 1 to 20;
                // this relies on vertex writing parent="1" exactly once.
                humanVertex = vertex("20", "BusinessProcess", "type=\"business_process\" name=\"Colouring\"")
                        + humanVertex.replace("parent=\"1\"", "parent=\"20\"");
            }
            // Link 8 is redefined here to run from start 2 to human 3; then 3 links to rule 4, and
            // rule 4 links to bot 5 on outcome coloured.
            humanStep = humanVertex + vertex("4", "Rule", "type=\"rule\" name=\"Approve all\" ruleUUID=\"" + humanRule.getUuid() + "\"")
                    + link("8", "2", "3", "") + link("9", "3", "4", "") + link("10", "4", "5", "outcomeId=\"coloured\"");
        }

        // Cells 0 and 1 are the graph's root and default parent. Vertices 2, 5, 6 and 7 and links
        // 11 and 12 are shared by both shapes: bot 5 to rule 6, and rule 6 to end 7 on outcome
        // done.
        String xml = "<mxGraphModel><root><mxCell id=\"0\"/><mxCell id=\"1\" parent=\"0\"/>"
                + vertex("2", "Start", "type=\"start\" name=\"Start\"") + humanStep
                + vertex("5", "MachineTask", "type=\"machine_task\" name=\"Look up fruit\" streamed=\"false\" taskUUID=\""
                        + bot.getUuid() + "\" campaignMapUUID=\"" + UUID.randomUUID() + "\"")
                + vertex("6", "Rule", "type=\"rule\" name=\"Approve all\" ruleUUID=\"" + botRule.getUuid() + "\"")
                + vertex("7", "End", "type=\"end\" name=\"End\" campaignMapUUID=\"" + UUID.randomUUID() + "\"")
                + link("11", "5", "6", "") + link("12", "6", "7", "outcomeId=\"done\"")
                + "</root></mxGraphModel>";
        campaign.setTitle("Fruit process " + UUID.randomUUID());
        campaign.setCompositeStructureXml(xml);
        campaign.setValidWorkflow(true);

        // Saves with every rule marked as updated, using the graph model parsed from the same XML
        // that the campaign stores as its structure.
        Campaign saved = workflowDesignerService.save(WorkFlowContext.newBuilder()
                .campaign(campaign)
                .campaigns(campaigns)
                .rules(rules)
                .campaignMaps(campaignMaps)
                .isRuleUpdateRequired(true)
                .updatedSteps(new HashSet<>())
                .updatedRules(new HashSet<>(rules.keySet()))
                .savedCampaignMxGraphModel(MxGraphUtil.xmlToGraphModel(xml))
                .build());
        // The process run takes the saved campaign and is then saved and returned.
        process.setCampaign(saved);
        return runService.save(process);
    }

    private static BusinessRule approveAll(BusinessRule rule) {
        rule.convertToApproveAllRule();
        return rule;
    }

    /**
     * For example, vertex("6", "Rule", a) gives a Rule element with id 6 and attributes a,
     * wrapping an 80 by 40 vertex cell in parent 1.
     */
    private static String vertex(String id, String tag, String attributes) {
        return "<" + tag + " id=\"" + id + "\" " + attributes + "><mxCell vertex=\"1\" parent=\"1\">"
                + "<mxGeometry width=\"80\" height=\"40\" as=\"geometry\"/></mxCell></" + tag + ">";
    }

    /**
     * Edge cell from the source id to the target id in parent 1, never conditional; extra
     * attributes such as outcomeId go on the Link element.
     */
    private static String link(String id, String source, String target, String attributes) {
        return "<Link id=\"" + id + "\" type=\"link\" conditional=\"false\" " + attributes + ">"
                + "<mxCell edge=\"1\" parent=\"1\" source=\"" + source + "\" target=\"" + target + "\">"
                + "<mxGeometry relative=\"1\" as=\"geometry\"/></mxCell></Link>";
    }

    /**
     * Draft task on FruitTasks.FORM used as a copy source; the numeric arguments are passed
     * through unchanged.
     */
    private Run createDraftTask(String title) {
        return fruitTasks.draftTask(title, FruitTasks.FORM, 2, 3);
    }
}
