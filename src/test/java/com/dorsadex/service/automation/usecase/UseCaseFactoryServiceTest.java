/*
 * Integration tests for creating the predefined cognitive use cases and for the automation process
 * that one of them drives. The first test creates the use cases twice under a license holding both
 * SPA and AUTOMATION. It then checks that the category, work settings, composite process and data
 * stores each exist once with the expected contents. The second test links a drafted task to the
 * Document Processing use case and completes it. It then follows a record through the generated
 * process, a bot step, the task's own human step and an end step, calling the scheduled jobs and
 * run processors directly instead of waiting for schedules. Both tests set the license through a
 * static holder and clear it in finally, so no license is left for later tests.
 */
package com.dorsadex.service.automation.usecase;

import com.zallero.RequesterApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.dorsadex.concurrency.stripes.dto.StreamingRunStripedObject;
import com.dorsadex.service.config.ScheduledJobsConfig;
import com.dorsadex.service.machine.BotTaskProcessingService;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.product.ProductLicenseContext;
import com.zallero.dorsadex.model.product.ProductLicenseContextHolder;
import com.zallero.dorsadex.model.product.ProductLicenseType;
import com.zallero.dorsadex.repository.task.IAutomationConfigRepository;
import com.zallero.dorsadex.repository.usecase.ICompositeWorkSettingRepository;
import com.zallero.dorsadex.repository.usecase.IWorkCategoryRepository;
import com.zallero.dorsadex.repository.usecase.IWorkSettingRepository;
import com.zallero.objective.IHitApplicationService;
import com.zallero.objective.impl.runnable.StripedRunnableFactory;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.automation.AutomationConfig;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.BusinessProcessStatusEnum;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.usecase.CompositeWorkSetting;
import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.requester.model.usecase.WorkSettingItem;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.datastore.ITrainingSetService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.test.FruitTasks;
import com.zallero.requester.service.test.ITestService;
import com.zallero.requester.util.AutomationUtil;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class UseCaseFactoryServiceTest {

    @Autowired
    private UseCaseFactoryService useCaseFactoryService;
    @Autowired
    private IWorkCategoryRepository workCategoryRepository;
    @Autowired
    private IWorkSettingRepository workSettingRepository;
    @Autowired
    private ICompositeWorkSettingRepository compositeWorkSettingRepository;
    @Autowired
    private IExternalDataStoreService dataStoreService;
    @Autowired
    private PlatformTransactionManager transactionManager;
    @Autowired
    private FruitTasks fruitTasks;
    @Autowired
    private ICampaignService campaignService;
    @Autowired
    private IAutomationConfigRepository automationConfigRepository;
    @Autowired
    private IRunService runService;
    @Autowired
    private IHitApplicationService hitApplicationService;
    @Autowired
    private ITrainingSetService trainingSetService;
    @Autowired
    private BotTaskProcessingService botTaskProcessingService;
    @Autowired
    private ScheduledJobsConfig scheduledJobs;
    @Autowired
    private IHitService hitService;
    @Autowired
    private ITestService testService;
    @Autowired
    private StripedRunnableFactory stripedRunnableFactory;
    /**
     * File the second test writes hyper-model settings into before it creates any run. Unless the
     * property is set, the file lies in the JVM temporary directory.
     */
    @Value("${automation.standin.file:${java.io.tmpdir}/automation-standin.json}")
    private String automationServiceFile;

    @Before
    public void ensureAccount() {
        // Both tests need the account that fruitTasks provides, so it is ensured before every test
        // and not once per class.
        fruitTasks.ensureAccount();
    }

    @Test
    public void licensedEditionGetsTheCognitiveUseCasesOnce() {
        // The license is set only around createUseCases and cleared in finally, so it cannot leak
        // into other tests; the last assertion of this test checks that.
        ProductLicenseContextHolder.setContext(new ProductLicenseContext(
                EnumSet.of(ProductLicenseType.SPA, ProductLicenseType.AUTOMATION)));
        try {
            useCaseFactoryService.createUseCases();
            // The second call must not add duplicates: the lookups below expect exactly one work
            // setting and one composite setting of each name.
            useCaseFactoryService.createUseCases();
        } finally {
            ProductLicenseContextHolder.setContext(null);
        }

        // The checks run inside one transaction so that related objects such as the category,
        // template, answers, items and campaign are reached while it is open.
        new TransactionTemplate(transactionManager).execute(status -> {
            WorkCategory category = workCategoryRepository.getByProperty("name", "Cognitive Use Cases");
            assertTrue(category.isAutomation());
            List<WorkSetting> ie = workSettingRepository.findByProperty("name", "Information Extraction 1");
            assertEquals(1, ie.size());
            WorkSetting useCase = ie.get(0);
            assertEquals(category.getId(), useCase.getCategory().getId());
            assertTrue(useCase.getTemplate().getContent().contains("text_tagged"));
            assertTrue(useCase.getPreviewImage().getBytes().length > 0);
            Answer text = useCase.getAnswers().get(0);
            assertEquals("text", text.getAnswerCode());
            assertEquals("INFO_EXTRACTION", text.getAnswerTypeObject().getCode());
            assertEquals(Long.valueOf(10L), useCase.getBusinessRules().iterator().next().getId());
            // Items are flattened to TYPE=value strings, so a single contains check finds the
            // adjudication rule whatever the item order.
            List<String> items = new ArrayList<>();
            for (WorkSettingItem item : useCase.getItems()) {
                items.add(item.getType() + "=" + item.getValue());
            }
            assertTrue(items.contains("ADJUDICATION_RULE=10"));
            assertEquals(1, workSettingRepository.findByProperty("name", "Classification 1").size());
            List<CompositeWorkSetting> process = compositeWorkSettingRepository.findByProperty("name", "Document Processing 1");
            assertEquals(1, process.size());
            assertTrue(process.get(0).getCampaign().getCompositeStructureXml().contains("type=\"start\""));
            return null;
        });
        // Data stores are looked up by the normalized form of their names; the classification
        // training set must hold 3 rows and the IE input data 2.
        assertNotNull(dataStoreService.getByName(AutomationUtil.normalize("IE Training Set 1")));
        assertEquals(3, dataStoreService.getRowCount(AutomationUtil.normalize("Classification Training Set 1")));
        assertEquals(2, dataStoreService.getRowCount(AutomationUtil.normalize("IE Input Data 1")));
        assertFalse(ProductLicenseContextHolder.isInitialized());
    }

    @Test
    public void completedTaskOfTheDocumentProcessingUseCaseStartsItsAutomationProcess() throws Exception {
        // Declares a model named documents whose version 1 has minDocs and minDelta of 0, so the
        // single training row added later can start a job; the automation config below uses the
        // same model code.
        Files.write(Paths.get(automationServiceFile), ("{\"hyperModels\":[{\"hyperModelName\":\"documents\","
                + "\"versions\":[{\"hyperModelVersion\":\"1\",\"minDocs\":0,\"minDelta\":0}]}]}").getBytes(StandardCharsets.UTF_8));
        // Job records already in WFML_Job_Data are counted first because other tests add to the
        // same store; later only the increase by one is asserted.
        int jobs = trainingSetService.countRecords("WFML_Job_Data");
        ProductLicenseContextHolder.setContext(new ProductLicenseContext(
                EnumSet.of(ProductLicenseType.SPA, ProductLicenseType.AUTOMATION)));
        try {
            useCaseFactoryService.createUseCases();
            Crowd crowd = fruitTasks.crowd();
            Run task = fruitTasks.draftTask(fruitTasks.workforce(crowd), "blank-approve-everything",
                    "Sort fruit " + UUID.randomUUID(), FruitTasks.FORM, 1, 1);
            Campaign definition = campaignService.getByUUIDsWithDependencies(
                    Collections.singleton(task.getCampaign().getUuid())).get(0);
            // The config ties the task's campaign to the Document Processing use case and the
            // documents model. It is saved before the campaign refers to it, and the campaign is
            // also flagged to create a new training set.
            AutomationConfig config = new AutomationConfig();
            config.setOriginalCampaign(definition);
            config.setUseCase(compositeWorkSettingRepository.findByProperty("name", "Document Processing 1").get(0));
            config.setModelCode("documents");
            automationConfigRepository.saveOrUpdate(config);
            definition.setAutomationConfig(config);
            definition.setCreateNewTrainingSet(true);
            campaignService.save(definition);
            // One data row, apple under a fruit header, is uploaded as main_data. The run is then
            // set to CREATING so that processCreatedRuns picks it up before a worker answers it.
            testService.uploadData(new ByteArrayInputStream("fruit\napple\n".getBytes(StandardCharsets.UTF_8)),
                    task.getUuid(), "main_data", Files.createTempDirectory("upload").toString());
            runService.updateRunStatus(task.getId(), RunStatusEnum.CREATING);
            scheduledJobs.processCreatedRuns();
            assertEquals(1, fruitTasks.answerOnMarketplace(task, crowd, "W-" + UUID.randomUUID(), "red"));

            // the task, none of its hits left open, is completed as the job of the stuck human runs completes it
            hitApplicationService.processCompleteRunIfReady(task.getUuid());
            // The training-set name is read back from the saved campaign, where completing the
            // task appended its single answer as one row.
            String trainingSet = campaignService.getByUUIDsWithDependencies(
                    Collections.singleton(definition.getUuid())).get(0).getAutomationDataStoreName();
            assertEquals(1, dataStoreService.getRowCount(trainingSet));

            // That one new row, under the zero thresholds written above, added exactly one
            // automation job record.
            assertEquals(jobs + 1, trainingSetService.countRecords("WFML_Job_Data").intValue());
            // The automation recommendation's campaign is the generated process. Its structure
            // must name the task's campaign UUID, and its id is carried out of the transaction to
            // find the process's last root run.
            Long processId = new TransactionTemplate(transactionManager).execute(status -> {
                Campaign process = automationConfigRepository.findByOriginalCampaignUuid(definition.getUuid())
                        .getAutomationRecommendation().getAutomationCampaign();
                assertTrue(process.isValidWorkflow());
                assertTrue(process.getCompositeStructureXml().contains("taskUUID=\"" + definition.getUuid() + "\""));
                return process.getId();
            });
            Run botStep = runService.findLastRootRunByCampaignId(processId);
            // The process's root run is already PROCESSING before the bot is started.
            assertEquals(BusinessProcessStatusEnum.PROCESSING, botStep.getBusinessProcessStatus());

            // the bot answers the process's record and its rule passes the record on to the task's own step
            botTaskProcessingService.startExecutionOfBotTaskRecords(botStep.getId());
            // The bot's hits must reach DONE before awaitCompleted drives the
            // completed-machine-runs job that completes the step.
            fruitTasks.awaitHits(botStep, AwsHitProcessingStatusEnum.DONE);
            awaitCompleted(botStep);
            // The bot step is reloaded so that its child run UUID reflects the finished step.
            // campaignMap is fetched with the child so that its active campaign can be compared
            // with the task's campaign.
            Run humanStep = runService.getByUUID(runService.getByUUID(botStep.getUuid()).getChildrenRunUUID(),
                    "campaignMap", "campaignMap.campaign");
            assertEquals(definition.getUuid(), humanStep.getActiveCampaign().getUuid());
            assertEquals(1, hitService.getByRunId(humanStep.getId()).size());

            // a worker answers the step's hit, the rule passes it on and "Final Results" completes; the step then
            // completes as the job of the stuck human steps completes it, its row appended to the training set
            assertEquals(1, fruitTasks.answerOnMarketplace(humanStep, crowd, "W-" + UUID.randomUUID(), "green"));
            // The striped runnable for the human step is run directly on this thread, not left to
            // a scheduler, so the answered record moves on to the end step before the lookup
            // below.
            stripedRunnableFactory.createStripedRunnable(
                    new StreamingRunStripedObject(humanStep.getUuid(), humanStep.getRootRunUUID())).run();
            Run endStep = runService.getByUUID(runService.getByUUID(humanStep.getUuid()).getChildrenRunUUID());
            fruitTasks.awaitHits(endStep, AwsHitProcessingStatusEnum.DONE);
            awaitCompleted(endStep);
            // Before processCompleteRunIfReady the human step must be listed as stuck. That call
            // then completes it, appends the second training-set row and completes the whole
            // business process.
            assertTrue(runService.getStuckHumanRunUuids().contains(humanStep.getUuid()));
            hitApplicationService.processCompleteRunIfReady(humanStep.getUuid());
            assertEquals(RunStatusEnum.COMPLETED, runService.getById(humanStep.getId()).getStatus());
            assertEquals(2, dataStoreService.getRowCount(trainingSet));
            assertEquals(BusinessProcessStatusEnum.COMPLETED,
                    runService.getById(botStep.getId()).getBusinessProcessStatus());
        } finally {
            ProductLicenseContextHolder.setContext(null);
        }
    }

    /** Runs the job of the completed machine runs until the run is completed (at most 10 seconds). */
    private void awaitCompleted(Run run) throws InterruptedException {
        // Polls up to 100 times with a 100 ms sleep each time. If the run never completes, the
        // loop just ends, and the caller's later assertions fail instead of a timeout being raised
        // here.
        for (int i = 0; i < 100 && runService.getById(run.getId()).getStatus() != RunStatusEnum.COMPLETED; i++) {
            scheduledJobs.processCompletedMachineRuns();
            Thread.sleep(100L);
        }
    }
}
