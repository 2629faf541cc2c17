/*
 * Integration tests that start the whole requester application and drive the adapter's batch steps
 * (hit creation, task redistribution, polling for reviewable tasks, assignment processing and rule
 * review) against sandbox marketplace accounts, then check the stored hits, assignments, worker
 * records and the marketplace side. Most tests build a started run with processingRun, call
 * processCreateHITs and wait for the hits to reach a status through awaitHits. Workers named "W1-"
 * or "W2-" plus the crowd id then accept and answer through accept or work. The flows that review
 * answers call processGetSandboxReviewableEndpointTasks, processAssignments and
 * processReviewableHIT in that order, because each step reads what the one before it stored.
 * Crowds, workforces, rules, accounts and the waiting are delegated to the FruitTasks bean, and
 * names are suffixed with random UUIDs so that repeated runs do not clash.
 */
package com.zallero.objective.impl;

import com.zallero.RequesterApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

import com.amazonaws.mturk.requester.doc._2012_03_25.AssignmentStatus;
import com.dorsadex.concurrency.stripes.DistStripedExecutorService;
import com.dorsadex.concurrency.stripes.dto.ReviewableHitStripedObject;
import com.dorsadex.service.config.ScheduledJobsConfig;
import com.dorsadex.service.hit.AssignmentForHitProcessingJobService;
import com.dorsadex.service.hit.IHitSubmissionDataItemService;
import com.zallero.dorsadex.model.product.ProductLicenseContext;
import com.zallero.dorsadex.model.product.ProductLicenseContextHolder;
import com.zallero.dorsadex.model.product.ProductLicenseType;
import com.google.common.collect.Lists;
import com.zallero.appliance.servlet.IWorkerTaskAssigner;
import com.zallero.dorsadex.repository.worker.IWorkerFitnessRepository;
import com.zallero.crowdcontrol.mturk.sandbox.MarketplaceServer;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.dorsadex.model.mes.WorkforceData;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.objective.IQualificationManagementService;
import com.zallero.objective.IRuleExecutor;
import com.zallero.objective.model.BonusRuleContext;
import com.zallero.objective.model.StatisticsAssignmentContext;
import com.zallero.requester.model.CustomQualification;
import com.zallero.requester.model.QualificationRequirement;
import com.zallero.requester.model.enums.AwsComparatorTypeEnum;
import com.zallero.requester.model.worker.fitness.WorkerFitnessHistory;
import com.zallero.requester.model.worker.fitness.WorkerFitnessHistoryAnswer;
import com.zallero.requester.model.worker.fitness.WorkerFitnessHistoryAssignment;
import com.zallero.requester.model.enums.QualificationGroupTypeEnum;
import com.zallero.requester.model.enums.QualificationTypeEnum;
import com.zallero.requester.service.qualification.IQualificationService;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.workers.BaseWorkerStatistics;
import com.zallero.requester.service.worker.IWorkerActivityLogService;
import com.zallero.requester.service.worker.IWorkerService;
import com.zallero.requester.service.worker.IWorkerStatisticsService;
import com.zallero.worker.model.Worker;
import com.zallero.worker.model.WorkerActivityLog;
import com.zallero.worker.model.WorkerQualification;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AwsHit;
import com.zallero.objective.AssignmentToQuestionConverter;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitQuestion;
import com.zallero.requester.model.AwsHitQuestionItem;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.ChainVersion;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.TaskDisplayPriority;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.FileDataType;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.requester.service.account.ILicenseService;
import com.zallero.requester.service.answer.IAnswerTypeService;
import com.zallero.requester.service.account.impl.AccountBalanceSyncScheduler;
import com.zallero.requester.service.campaign.ICampaignStatisticsService;
import com.zallero.requester.service.file.IFileBaseService;
import com.zallero.requester.service.mes.ICrowdService;
import com.zallero.requester.service.mes.IWorkforceService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.run.ITaskDisplayPriorityService;
import com.zallero.requester.service.task.IEndpointTaskAssignmentService;
import com.zallero.requester.service.task.IEndpointTaskService;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.task.ITaskAssignmentService;
import com.zallero.requester.service.template.ITemplateService;
import com.zallero.requester.service.test.FruitTasks;
import com.zallero.requester.service.test.ITestService;
import com.zallero.requester.service.usecase.IWorkCategoryService;
import com.zallero.requester.service.usecase.IWorkSettingService;
import com.zallero.requester.service.xml.IXmlExporterService;

/**
 * SpringRunner boots RequesterApplication with a real web server on a random port, so the
 * autowired fields below are the application's own beans and share its database.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class AmazonClientAdapterTest {

    /** In the default (java) dialect: approves a red answer with a bonus and rejects any other colour. */
    private static final String COLOUR_RULE = "package com.zallero.objective.rules.review\n"
            + "import com.zallero.objective.model.RuleContext;\n"
            + "import com.zallero.objective.model.RuleAssigmentContext;\n"
            + "global com.zallero.objective.IRuleContext source;\n"
            + "global org.slf4j.Logger log;\n"
            + "global java.util.Map params;\n"
            + "rule \"Red is right\"\n"
            + "when\n"
            + "    $ctx : RuleContext()\n"
            + "    $a : RuleAssigmentContext()\n"
            + "    eval(\"red\".equals($a.getValue(\"colour_toCheck\")))\n"
            + "then\n"
            + "    $ctx.addApproved($a);\n"
            + "    $a.grantBonus(0.25, \"Right colour\");\n"
            + "    $a.grantQualification(\"QUALIFICATION\", 50);\n"
            + "end\n"
            + "rule \"Other colours are wrong\"\n"
            + "when\n"
            + "    $ctx : RuleContext()\n"
            + "    $a : RuleAssigmentContext()\n"
            + "    eval(!\"red\".equals($a.getValue(\"colour_toCheck\")))\n"
            + "then\n"
            + "    $ctx.addRejected($a, \"Wrong colour\");\n"
            + "end\n"
            + "rule \"Ask worker fitness\"\n"
            + "when\n"
            + "    $ctx : RuleContext()\n"
            + "then\n"
            + "    $ctx.loadWorkerFitnessData(0.5);\n"
            + "end\n";

    /** Approves every answer and sends the hit to manual reviewing until its review has ended. */
    private static final String REVIEWING_RULE = "package com.zallero.objective.rules.review\n"
            + "import com.zallero.objective.model.RuleContext;\n"
            + "import com.zallero.objective.model.RuleAssigmentContext;\n"
            + "global com.zallero.objective.IRuleContext source;\n"
            + "global org.slf4j.Logger log;\n"
            + "global java.util.Map params;\n"
            + "rule \"Approve\"\n"
            + "when\n"
            + "    $ctx : RuleContext()\n"
            + "    $a : RuleAssigmentContext()\n"
            + "then\n"
            + "    $ctx.addApproved($a);\n"
            + "end\n"
            + "rule \"Review\"\n"
            + "when\n"
            + "    $ctx : RuleContext()\n"
            + "    eval(!\"COMPLETING\".equals($ctx.getHit().getProcessingStatus().name()))\n"
            + "then\n"
            + "    $ctx.setReviewing(true);\n"
            + "end\n";

    /** Gives the bonus to the one worker who ranks first: by hits, then by accuracy. */
    private static final String BONUS_RULE = "package com.zallero.objective.rules.bonus\n"
            + "import com.zallero.objective.model.BonusRuleContext;\n"
            + "global com.zallero.objective.IRuleContext source;\n"
            + "global org.slf4j.Logger log;\n"
            + "global java.util.Map params;\n"
            + "global com.zallero.objective.ComparatorUtils comparator;\n"
            + "rule \"Best worker\"\n"
            + "when\n"
            + "    $ctx : BonusRuleContext()\n"
            + "then\n"
            + "    $ctx.saveResult(comparator.sort($ctx.getStatisticsAssignmentContext(), 1), 1.0, false);\n"
            + "end\n";

    /**
     * The class under test; its process and sync methods are called directly, so each step runs at
     * a point the test chooses.
     */
    @Autowired
    private AmazonClientAdapter amazonClientAdapter;
    /**
     * Used to submit a hit review straight to the striped executor, without going through
     * processReviewableHIT.
     */
    @Autowired
    private DistStripedExecutorService stripedExecutor;
    @Autowired
    private IQualificationManagementService qualificationManagementService;
    @Autowired
    private IQualificationService qualificationService;
    @Autowired
    private IWorkerService workerService;
    @Autowired
    private IEndpointTaskService endpointTaskService;
    @Autowired
    private IWorkerActivityLogService workerActivityLogService;
    @Autowired
    private IWorkerStatisticsService workerStatisticsService;
    @Autowired
    private IWorkerTaskAssigner taskAssigner;
    @Autowired
    private IEndpointTaskAssignmentService endpointTaskAssignmentService;
    /**
     * Its processAssignments is called after the reviewable-task poll in each flow that needs the
     * submitted answers stored before review.
     */
    @Autowired
    private AssignmentForHitProcessingJobService assignmentProcessingJob;
    @Autowired
    private ITaskAssignmentService assignmentService;
    @Autowired
    private AccountBalanceSyncScheduler accountBalanceSyncScheduler;
    @Autowired
    private ILicenseService licenseService;
    @Autowired
    private IWorkforceService workforceService;
    @Autowired
    private ITestService testService;
    @Autowired
    private IRunService runService;
    @Autowired
    private IFileBaseService fileBaseService;
    @Autowired
    private IHitSubmissionDataItemService dataItemService;
    @Autowired
    private IHitDataItemService hitDataItemService;
    @Autowired
    private IAnswerTypeService answerTypeService;
    @Autowired
    private IHitService hitService;
    @Autowired
    private ITemplateService templateService;
    @Autowired
    private IWorkSettingService workSettingService;
    @Autowired
    private IWorkCategoryService workCategoryService;
    @Autowired
    private ITaskDisplayPriorityService priorityService;
    @Autowired
    private ICrowdService crowdService;
    @Autowired
    private IWorkerFitnessRepository workerFitnessRepository;
    /**
     * Shared test helper that builds crowds, workforces and rules, hands out marketplace accounts
     * and waits for hits to reach a status.
     */
    @Autowired
    private FruitTasks fruitTasks;
    /**
     * Gives the tests direct access to scheduled jobs such as reprocessReviewingHits and
     * logCampaignStatistics.
     */
    @Autowired
    private ScheduledJobsConfig scheduledJobs;
    @Autowired
    private IXmlExporterService xmlExporterService;
    @Autowired
    private ICampaignStatisticsService campaignStatisticsService;
    /**
     * Runs business rules outside any hit; the bonus rule test feeds it a context that it builds
     * by hand.
     */
    @Autowired
    private IRuleExecutor ruleExecutor;

    @Test
    public void sendsTheHitsOfARunToTheTwoCrowdsOfItsWorkforceOnce() throws Exception {
        // Two crowds in one workforce: the test expects each crowd to get its own hit type and
        // exactly one of the run's two hits.
        Crowd first = crowd();
        Crowd second = crowd();
        Workforce workforce = workforce(first, second);
        // Two fruit records with one assignment each and no rule; the hit count asserted below is
        // two.
        Run run = processingRun(workforce, 1, null, "apple", "banana");

        amazonClientAdapter.processCreateHITs();
        List<AwsHit> hits = awaitHits(run, AwsHitProcessingStatusEnum.SUBMITTED);

        // Each crowd account finds exactly one task, so the two hits are split between the crowds
        // and neither is sent twice.
        assertEquals(2, hits.size());
        List<MarketplaceServer.Hit> firstTasks = account(first).searchHits(10);
        List<MarketplaceServer.Hit> secondTasks = account(second).searchHits(10);
        assertEquals(1, firstTasks.size());
        assertEquals(1, secondTasks.size());
        // The requester annotation of a marketplace task carries the hit uuid, so the uuid set
        // must match the set of both annotations.
        Set<String> hitUuids = new HashSet<>();
        for (AwsHit hit : hits) {
            hitUuids.add(hit.getUuid());
        }
        assertEquals(hitUuids, new HashSet<>(Lists.newArrayList(firstTasks.get(0).getRequesterAnnotation(),
                secondTasks.get(0).getRequesterAnnotation())));
        Run stored = runService.findAllRunDetailsByUUID(run.getUuid());
        // The run stores a separate hit type per crowd, and the first crowd's task must carry the
        // id stored for that crowd.
        assertNotEquals(stored.getRunHitTypeIdByCrowd(first, false), stored.getRunHitTypeIdByCrowd(second, false));
        assertEquals(firstTasks.get(0).getHitTypeId(), stored.getRunHitTypeIdByCrowd(first, false));

        // The workforce must be reported as distributable before redistribution is tried.
        List<Long> distributable = new ArrayList<>();
        for (Workforce w : workforceService.getDistributableWorkforces(true)) {
            distributable.add(w.getId());
        }
        assertTrue(distributable.contains(workforce.getId()));

        // Keeps the endpoint task id of the second crowd's task so the task can be found again
        // after it moves.
        Long movedId = endpointTaskService.getByNativeId(secondTasks.get(0).getHitId()).getId();
        Workforce edited = workforceService.getByIdEager(workforce.getId(), "data");
        // Disables the second crowd's data and re-enables every other entry, which leaves only the
        // first crowd active.
        for (WorkforceData data : edited.getData()) {
            data.setDisabled(data.getCrowd().getId().equals(second.getId()));
        }
        workforceService.save(edited);
        // Redistribution has to move the second crowd's task to the first crowd: two tasks there
        // and none left on the second account.
        amazonClientAdapter.processSandboxTaskRedistribution();
        assertEquals(2, account(first).searchHits(10).size());
        assertTrue(account(second).searchHits(10).isEmpty());
        String movedTaskId = null;
        // Every active task of the workforce must now belong to the first crowd with its
        // distribution status cleared; the ternary keeps the native id found so far when the
        // current task is not the moved one.
        for (EndpointTask task : endpointTaskService.getActiveByWorkforceId(workforce.getId(), true)) {
            assertEquals(first.getId(), task.getCrowd().getId());
            assertNull(task.getDistributionStatus());
            movedTaskId = task.getId().equals(movedId) ? task.getNativeId() : movedTaskId;
        }
        // The moved task still carries one of the original hit uuids, so the hit itself was kept
        // and not created again.
        assertTrue(hitUuids.contains(account(first).getHit(movedTaskId).getRequesterAnnotation()));

        // Polls the reviewable tasks before any worker accepts, so the accepts below run after a
        // poll has already seen these tasks.
        amazonClientAdapter.processGetSandboxReviewableEndpointTasks();
        // Two different workers take the two tasks now on the first crowd and must get two
        // different hits.
        AwsHit taken = accept(account(first), firstTasks.get(0).getHitId(), "W1-" + first.getId());
        AwsHit moved = accept(account(first), movedTaskId, "W2-" + first.getId());
        assertNotNull(moved);
        assertNotEquals(taken.getId(), moved.getId());
        // The hit handed out for the moved task must still point at the endpoint task that was
        // moved.
        assertEquals(movedId, hitService.getById(moved.getId()).getEndpointTask().getId());
    }

    @Test
    public void openingTheTaskPageAgainRenewsTheExpiryOfTheAssignment() throws Exception {
        // One crowd and one record give one hit, which one worker accepts twice through the task
        // page.
        Crowd crowd = crowd();
        Run run = processingRun(workforce(crowd), 1, null, "apple");
        amazonClientAdapter.processCreateHITs();
        AwsHit hit = awaitHits(run, AwsHitProcessingStatusEnum.SUBMITTED).get(0);
        String taskId = account(crowd).searchHits(10).get(0).getHitId();
        String workerId = "W1-" + crowd.getId();
        // The marketplace accept yields the assignment id that the task page uses to find the
        // assignment again.
        String assignmentId = account(crowd).acceptHit(taskId, workerId).getAssignmentId();
        // The first call to the task page assigns the hit and sets an expiry on the endpoint task
        // assignment.
        assertEquals(hit.getId(), taskAssigner.assignTask(hit.getUuid(), taskId, workerId, assignmentId).getId());
        Date firstExpiry = endpointTaskAssignmentService.getByAssignmentId(assignmentId).getExpirationDate();

        // Waits just over a second so that the expiry set by the second call can be strictly later
        // than the first.
        Thread.sleep(1100L);
        // Reopening with the same assignment id must return the same hit and push the expiry
        // later, not create another assignment.
        assertEquals(hit.getId(), taskAssigner.assignTask(hit.getUuid(), taskId, workerId, assignmentId).getId());
        assertTrue(endpointTaskAssignmentService.getByAssignmentId(assignmentId).getExpirationDate().after(firstExpiry));
    }

    @Test
    public void reviewsTheSubmittedAnswersByTheRuleOfTheQuestionAndPaysTheWorkers() throws Exception {
        Crowd crowd = crowd();
        // An auto-granted qualification with score 10, used below as an EqualTo 10 requirement on
        // the crowd.
        CustomQualification expert = qualification("Colour expert");
        expert.setAutoGranted(true);
        expert.setAutoGrantedScore(10);
        expert = qualificationService.save(expert);
        Crowd required = crowdService.getByIdEager(crowd.getId(), "qualificationRequirements");
        // The requirement is added to the crowd loaded eagerly with its requirement list and
        // saved, so hit types created after this carry it.
        QualificationRequirement requirement = new QualificationRequirement();
        requirement.setQualification(expert);
        requirement.setComparatorType(AwsComparatorTypeEnum.EqualTo);
        requirement.setValue(10);
        requirement.setCrowd(required);
        required.getQualificationRequirements().add(requirement);
        crowdService.save(required);
        // the rule raises the right worker's auto-granted score, and the message telling of it is made from a template
        ProductLicenseContextHolder.setContext(new ProductLicenseContext(EnumSet.of(ProductLicenseType.SPA)));
        Run run;
        try {
            run = reviewedRun(crowd, expert);
        } finally {
            ProductLicenseContextHolder.setContext(null);
        }

        MarketplaceServer.Account account = account(crowd);
        // The qualification type id on the crowd's license, used to look up the marketplace
        // records of this qualification.
        String typeId = expert.getQualificationLicense(crowd.getLicense()).getQualificationTypeId(true);
        // The crowd's hit type must hold exactly one requirement, written as the type id and the
        // value 10 from the EqualTo requirement.
        assertEquals(Collections.singletonList(typeId + "=10"),
                account.getHitType(runService.findAllRunDetailsByUUID(run.getUuid())
                        .getRunHitTypeIdByCrowd(crowd, false)).getQualificationRequirements());
        // Two stored assignments, because reviewedRun asks for two assignments on its single hit.
        List<AwsHitAssignment> stored = assignmentService.getByHitId(hitService.getByRunId(run.getId()).get(0).getId());
        assertEquals(2, stored.size());
        for (AwsHitAssignment assignment : stored) {
            // W1 answered red and is approved by COLOUR_RULE; W2 answered blue and is rejected.
            boolean right = assignment.getWorkerNativeId().startsWith("W1-");
            assertEquals(right ? AssignmentStatus.APPROVED : AssignmentStatus.REJECTED,
                    account.getAssignment(assignment.getAssignmentId()).getStatus());
        }
        // compareTo ignores scale, so 0.25 and 0.250 count as equal, which BigDecimal.equals would
        // not.
        assertEquals(0, new BigDecimal("0.25").compareTo(account.getWorker("W1-" + crowd.getId()).getBonuses()));
        // The score of 50 comes from grantQualification in the red rule and replaces the
        // auto-granted 10.
        assertEquals(50, account.getQualification(typeId, "W1-" + crowd.getId()).getValue());
        assertEquals(1, account.getWorker("W1-" + crowd.getId()).getMessages().size());
        // the wrong worker keeps the score the required qualification grants on review
        assertEquals(10, account.getQualification(typeId, "W2-" + crowd.getId()).getValue());
        assertEquals(Integer.valueOf(10), workerService.getByIdEager(workerService.getByNativeId("W2-" + crowd.getId()).getId(),
                "workerQualifications").getWorkerQualificationByTypeId(typeId).getScore());

        // Loads W1's qualification together with its qualification, that qualification's licenses
        // and its license before revoking it.
        WorkerQualification granted = workerService.getByIdEager(workerService.getByNativeId("W1-" + crowd.getId()).getId(),
                "workerQualifications", "workerQualifications.qualification",
                "workerQualifications.qualification.qualificationLicenses", "workerQualifications.license")
                .getWorkerQualificationByTypeId(typeId);
        // Revoking must report success and remove the qualification from the marketplace account
        // as well.
        assertTrue(qualificationManagementService.revokeAndSyncQualification(granted));
        assertNull(account.getQualification(typeId, "W1-" + crowd.getId()));

        // COLOUR_RULE asks for worker fitness data with 0.5, and the hit must get one fitness
        // history entry holding both assignments.
        List<WorkerFitnessHistory> fitness = workerFitnessRepository.findEager("hit",
                hitService.getByRunId(run.getId()).get(0), "assignments", "assignments.answers");
        assertEquals(1, fitness.size());
        assertEquals("COMPLETE", fitness.get(0).getRuleDecision());
        assertEquals(2, fitness.get(0).getAssignments().size());
        // Each assignment's first answer carries an accuracy of 0.5 and an OUTLIER status.
        for (WorkerFitnessHistoryAssignment assignment : fitness.get(0).getAssignments()) {
            WorkerFitnessHistoryAnswer answer = assignment.getAnswers().get(0);
            assertEquals(0.5, answer.getAceAccuracy(), 0.001);
            assertEquals("OUTLIER", answer.getOutlierStatus());
        }
        // The run's XML export must include a stored assignment id; the XML itself is the failure
        // message.
        String xml = xmlExporterService.exportRun(run.getUuid());
        assertTrue(xml, xml != null && xml.contains(stored.get(0).getAssignmentId()));
    }

    @Test
    public void aHitSentToReviewingFinishesOnceItsAssignmentsAreDecided() throws Exception {
        Crowd crowd = crowd();
        // REVIEWING_RULE approves the answer and sets reviewing while the hit status is not
        // COMPLETING, so the first review stops at REVIEWING.
        Run run = processingRun(workforce(crowd), 1, rule("Review all", REVIEWING_RULE), "apple");
        answeredHit(crowd, run, "red");
        amazonClientAdapter.processReviewableHIT();
        awaitHits(run, AwsHitProcessingStatusEnum.REVIEWING);

        // Reprocessing the reviewing hits, then polling and reviewing again, must take the same
        // hit on to DONE.
        scheduledJobs.reprocessReviewingHits();
        amazonClientAdapter.processGetSandboxReviewableEndpointTasks();
        amazonClientAdapter.processReviewableHIT();
        awaitHits(run, AwsHitProcessingStatusEnum.DONE);
    }

    @Test
    public void aHitReviewSubmittedToTheStripedExecutorIsRun() throws Exception {
        Crowd crowd = crowd();
        Run run = processingRun(workforce(crowd), 1, rule("Review all", REVIEWING_RULE), "pear");
        // The hit is answered green; REVIEWING_RULE approves any answer, so the colour does not
        // decide the outcome here.
        AwsHit hit = answeredHit(crowd, run, "green");

        // The cast picks the Callable overload of submit; the object names the hit, the root run
        // uuid and the one worker who answered.
        stripedExecutor.submit((Callable<Boolean>) new ReviewableHitStripedObject(hit.getId(), run.getRootRunUUID(),
                Collections.singleton("W1-" + crowd.getId())));
        // Reaching REVIEWING shows that the executor ran the review without processReviewableHIT
        // being called.
        awaitHits(run, AwsHitProcessingStatusEnum.REVIEWING);
    }

    /** Sends the run's one hit to the crowd, where worker W1 answers it, and takes the answer in. */
    private AwsHit answeredHit(Crowd crowd, Run run, String answer) throws Exception {
        // Creates and waits for the single hit before the worker can find its task on the account.
        amazonClientAdapter.processCreateHITs();
        AwsHit hit = awaitHits(run, AwsHitProcessingStatusEnum.SUBMITTED).get(0);
        MarketplaceServer.Account account = account(crowd);
        // W1 takes the first task the account finds; with one hit in the run that task is this
        // hit's.
        work(account, account.searchHits(10).get(0).getHitId(), hit, "W1-" + crowd.getId(), answer);
        // The poll comes before processAssignments so the submitted assignment is seen before the
        // assignments are processed.
        amazonClientAdapter.processGetSandboxReviewableEndpointTasks();
        assignmentProcessingJob.processAssignments();
        return hit;
    }

    @Test
    public void reviewKeepsTheAnswerItemOfEachFieldOfAQuestion() {
        AwsHitQuestion question = new AwsHitQuestion();
        // A question item is keyed by field name on its question.
        AssignmentToQuestionConverter converter = AssignmentToQuestionConverter.getInstance();
        AwsHitQuestionItem colour = converter.createQuestionItem(question, "colour", true, 1, 2);
        converter.createQuestionItem(question, "size", true, 1, 2);
        // Asking again for "colour" returns the same item and keeps its settings, so the 3 given
        // here does not replace the 1 set first.
        assertSame(colour, converter.createQuestionItem(question, "colour", false, 3, 2));
        assertEquals(2, question.getQuestionItems().size());
        assertEquals(1, question.getQuestionItem("colour").getMaxTotalAnswers());
    }

    @Test
    public void showsTheActivityStatisticsAndBonusesOfTheWorkersOfAReviewedRun() throws Exception {
        Crowd crowd = crowd();
        // A reviewed run whose qualification is not auto-granted; W1 answers red and W2 blue.
        Run run = reviewedRun(crowd, qualification("Colour expert"));
        String right = "W1-" + crowd.getId();
        String wrong = "W2-" + crowd.getId();
        // Logging campaign statistics must produce at least one daily report for the run.
        scheduledJobs.logCampaignStatistics();
        assertFalse(campaignStatisticsService.getDailyReportsForRun(run.getId()).isEmpty());

        // W1's activity log counts one accepted answer and the 0.25 bonus granted by COLOUR_RULE.
        WorkerActivityLog rightLog = workerActivityLogService.getByRunUUID(run.getUuid(), right).get(0);
        assertEquals(1, rightLog.getAnswersAccepted());
        assertEquals(0.25, rightLog.getBonus(), 0.001);
        assertEquals(1, workerActivityLogService.getByRunUUID(run.getUuid(), wrong).get(0).getAnswersRejected());
        // W1's daily statistics count one hit paid 0.05, the reward that processingRun passes when
        // it creates the task.
        BaseWorkerStatistics daily = workerStatisticsService.getWorkerStatistics(right).get(0);
        assertEquals(1, daily.getTotalHits());
        assertEquals(0.05, daily.getReward(), 0.001);

        // Criteria that keep only activity log rows of this run, through the "l.runUUID" path.
        SimpleCriteriaBuilder ofRun = SimpleCriteriaBuilder.getInstance();
        ofRun.add(SimpleCriteriaBuilder.Expression.forName("l.runUUID").eq(run.getUuid()));
        List<BaseWorkerStatistics> advanced = workerStatisticsService.getAdvancedWorkerStatistics(ofRun);
        // Two workers, W1 first with accuracy 1 for its one approved answer and W2 with 0 for its
        // one rejected answer.
        assertEquals(2, advanced.size());
        assertEquals(Double.valueOf(1d), advanced.get(0).getAccuracy());
        assertEquals(Double.valueOf(0d), advanced.get(1).getAccuracy());
        // Only W1 holds the qualification, at the score of 50 granted by the rule.
        List<BaseWorkerStatistics> qualified = workerStatisticsService.getAdvancedQualificationWorkerStatistics(ofRun);
        assertEquals(1, qualified.size());
        assertEquals(Integer.valueOf(50), qualified.get(0).getScore());
        assertEquals(right, qualified.get(0).getDisplayName());

        Run stored = runService.findAllRunDetailsByUUID(run.getUuid());
        // A manual bonus to W2 returns null here and reaches W2's marketplace account as 0.5.
        assertNull(workerService.giveBonusToWorkerForRun(stored, 0.5, workerService.getByNativeId(wrong), "Thanks", false));
        assertEquals(0, new BigDecimal("0.5").compareTo(account(crowd).getWorker(wrong).getBonuses()));
        // The run's bonus total is W1's 0.25 plus W2's 0.5, giving 0.75.
        assertEquals(0.75, workerService.getWorkerTotalBonus(run.getUuid()), 0.001);
    }

    @Test
    public void keepsTheDayMajorityOfAWorkerTheAverageOfItsAnswers() throws Exception {
        Crowd crowd = crowd();
        // Two records give two hits, and a single worker answers both.
        Run run = processingRun(workforce(crowd), 1, null, "apple", "banana");
        amazonClientAdapter.processCreateHITs();
        awaitHits(run, AwsHitProcessingStatusEnum.SUBMITTED);
        MarketplaceServer.Account account = account(crowd);
        String worker = "W1-" + crowd.getId();
        List<String> assignmentIds = new ArrayList<>();
        // Each task's annotation gives the hit uuid, so the worker answers every task with its own
        // hit and the assignment ids are kept in order.
        for (MarketplaceServer.Hit task : account.searchHits(10)) {
            assignmentIds.add(work(account, task.getHitId(), hitService.getByUUID(task.getRequesterAnnotation()), worker,
                    "red"));
        }
        // Polling, then processing the assignments, stores both answers before the majority
        // statistics are updated.
        amazonClientAdapter.processGetSandboxReviewableEndpointTasks();
        assignmentProcessingJob.processAssignments();

        Worker answering = workerService.getByNativeId(worker);
        // Three updates: 80 and then 50 for the first assignment, 60 for the second. The expected
        // 55 is (50 + 60) / 2, so a second update for an assignment replaces its earlier value;
        // averaging all three would give 63.33.
        workerActivityLogService.updateWorkersMajorityStatistics(run, answering, assignmentIds.get(0), 80);
        workerActivityLogService.updateWorkersMajorityStatistics(run, answering, assignmentIds.get(1), 60);
        workerActivityLogService.updateWorkersMajorityStatistics(run, answering, assignmentIds.get(0), 50);
        WorkerActivityLog log = workerActivityLogService.getByAssignmentId(assignmentIds.get(0));
        assertEquals(55, workerActivityLogService.getOrCreateWorkerDatyActivityWithSpentTime(log).getMajorityPercent(),
                0.001);
    }

    @Test
    public void theBonusRuleRanksTheWorkersByHitsBeforeAccuracy() {
        // A context built by hand and run through BONUS_RULE, which sorts the workers and keeps
        // the first one.
        BonusRuleContext bonus = new BonusRuleContext(rule("Best worker", BONUS_RULE));
        // W1 has more hits but lower accuracy than W2; keeping W1 shows hits are compared before
        // accuracy.
        bonus.getStatisticsAssignmentContext().add(statistics("W1", 5, 0.2));
        bonus.getStatisticsAssignmentContext().add(statistics("W2", 1, 1.0));
        ruleExecutor.executeRules(bonus);
        // saveResult with a limit of 1 cuts the list down to the single best worker.
        assertEquals(1, bonus.getStatisticsAssignmentContext().size());
        assertEquals("W1", bonus.getStatisticsAssignmentContext().get(0).getWorkerId());
    }

    /**
     * Fills only the three fields the bonus rule ranks on: worker id, hit count and accuracy.
     */
    private static StatisticsAssignmentContext statistics(String workerId, long hits, double accuracy) {
        StatisticsAssignmentContext statistics = new StatisticsAssignmentContext();
        statistics.setWorkerId(workerId);
        statistics.setCountHit(hits);
        statistics.setAccuracy(accuracy);
        return statistics;
    }

    /** A run of one record that two workers answer, reviewed by the colour rule granting the qualification. */
    private Run reviewedRun(Crowd crowd, CustomQualification qualification) throws Exception {
        // Two assignments on one record; the QUALIFICATION placeholder in COLOUR_RULE is replaced
        // with the qualification uuid, so the rule grants that qualification.
        Run run = processingRun(workforce(crowd), 2,
                rule("Colour check", COLOUR_RULE.replace("QUALIFICATION", qualification.getUuid())), "apple");
        amazonClientAdapter.processCreateHITs();
        AwsHit hit = awaitHits(run, AwsHitProcessingStatusEnum.SUBMITTED).get(0);
        MarketplaceServer.Account account = account(crowd);
        // Both workers take the same marketplace task, which can be done because the hit allows
        // two assignments.
        String taskId = account.searchHits(10).get(0).getHitId();
        work(account, taskId, hit, "W1-" + crowd.getId(), "red");
        work(account, taskId, hit, "W2-" + crowd.getId(), "blue");

        // Poll, process, review in this order, then wait for DONE, so the run is fully reviewed
        // when it is returned.
        amazonClientAdapter.processGetSandboxReviewableEndpointTasks();
        assignmentProcessingJob.processAssignments();
        amazonClientAdapter.processReviewableHIT();
        awaitHits(run, AwsHitProcessingStatusEnum.DONE);
        return run;
    }

    @Test
    public void syncsBalancesAndUseCaseCategoriesOfTheActiveLicenses() throws Exception {
        Crowd first = crowd();
        Crowd second = crowd();
        // Balances are set on the non-sandbox accounts of both crowds' licenses.
        account(first, false).setAccountBalance(new BigDecimal("123.45"));
        account(second, false).setAccountBalance(new BigDecimal("7.5"));
        WorkSetting useCase = useCase("Fruit");

        // Balances are synced first and categories second; the assertions below check each.
        accountBalanceSyncScheduler.syncBalances();
        amazonClientAdapter.syncCategories();

        // Each license must hold the balance of its own account, read back as a Double.
        assertEquals(Double.valueOf(123.45), licenseService.getById(first.getLicense().getId()).getBalanceValue());
        assertEquals(Double.valueOf(7.5), licenseService.getById(second.getLicense().getId()).getBalanceValue());
        String category = useCase.getCategory().getName();
        // The sandbox account gets the category name and the non-sandbox account gets the
        // "category/use case" path; no category may start with "null/".
        assertTrue(account(first).getCategories().contains(category));
        assertTrue(account(second, false).getCategories().contains(category + "/" + useCase.getName()));
        assertTrue(account(first).getCategories().stream().noneMatch(name -> name.startsWith("null/")));
    }

    private Crowd crowd() {
        return fruitTasks.crowd();
    }

    private Workforce workforce(Crowd... crowds) {
        return fruitTasks.workforce(crowds);
    }

    /** A qualification of the marketplace accounts of the active licenses. */
    private CustomQualification qualification(String name) {
        CustomQualification qualification = new CustomQualification();
        // The uuid is set first because the name is built from it, which keeps names unique across
        // runs.
        qualification.setUuid(UUID.randomUUID().toString());
        qualification.setName(name + " " + qualification.getUuid());
        qualification.setPublic(true);
        qualification.setActive(true);
        qualification.setGroupType(QualificationGroupTypeEnum.SINGLE);
        qualification.setType(QualificationTypeEnum.CUSTOM);
        // Synced to the marketplace with an empty list and 0 before it is saved, so the saved
        // entity reflects the sync.
        qualificationManagementService.syncQualification(new ArrayList<>(), qualification, 0, qualification.getName());
        return qualificationService.save(qualification);
    }

    private BusinessRule rule(String name, String content) {
        return fruitTasks.rule(name, content);
    }

    /** A worker takes the task on the marketplace and gets a hit for it on the task page. */
    private AwsHit accept(MarketplaceServer.Account account, String taskId, String workerId) {
        // Accepts on the marketplace, then opens the task page with the hit uuid read from the
        // task's annotation.
        String assignmentId = account.acceptHit(taskId, workerId).getAssignmentId();
        return taskAssigner.assignTask(account.getHit(taskId).getRequesterAnnotation(), taskId, workerId, assignmentId);
    }

    /** A worker takes the task on the marketplace, gets the hit on the task page and submits a colour. */
    private String work(MarketplaceServer.Account account, String taskId, AwsHit hit, String workerId, String colour) {
        // The assignment id from the marketplace accept is what submitAssignment uses below.
        String assignmentId = account.acceptHit(taskId, workerId).getAssignmentId();
        // The task page must hand out exactly the hit the caller expects for this task.
        assertEquals(hit.getId(), taskAssigner.assignTask(hit.getUuid(), taskId, workerId, assignmentId).getId());
        // the task page names a checked field by its record and answer code
        String field = hitDataItemService.getByHitId(hit.getId()).get(0).getId() + "_colour_toCheck";
        // Submits a single field holding the colour; the returned assignment id lets callers refer
        // to this answer.
        account.submitAssignment(assignmentId, Collections.singletonMap(field, colour));
        return assignmentId;
    }

    private WorkSetting useCase(String name) {
        // Category with a HUMAN executing type, saved before the use case refers to it.
        WorkCategory category = new WorkCategory();
        category.setName("Category " + UUID.randomUUID());
        category.setExecutingType(ExecutingTypeEnum.HUMAN);
        category = workCategoryService.save(category);
        String suffix = UUID.randomUUID().toString();
        Template form = new Template();
        form.setName(name + " form " + suffix);
        // The form holds a single colour input, matching the colour answer added to the use case
        // below.
        form.setContent("<html><body><h1>" + name + "</h1><input name=\"colour\"/></body></html>");
        form.setVersion(new ChainVersion());
        form = templateService.save(form);
        WorkSetting useCase = new WorkSetting();
        useCase.setName(name + " use case " + suffix);
        useCase.setPublicId(name + "-" + suffix);
        useCase.setEnabled(true);
        useCase.setTemplate(form);
        useCase.setCategory(category);
        useCase.setVersion(new ChainVersion());
        // A FREE_TEXT answer coded "colour", whose value COLOUR_RULE reads as "colour_toCheck".
        Answer colour = new Answer();
        colour.setAnswerCode("colour");
        colour.setAnswerTypeObject(answerTypeService.getByCode("FREE_TEXT"));
        useCase.getAnswers().add(colour);
        return workSettingService.save(useCase);
    }

    /** A sandbox run of the workforce with one record in each hit, started. */
    private Run processingRun(Workforce workforce, int maxAssignments, BusinessRule rule, String... fruits)
            throws Exception {
        // Creates the Normal display priority with value 0 only when none exists, so repeated
        // calls do not add duplicates.
        if (priorityService.getNormal() == null) {
            TaskDisplayPriority normal = new TaskDisplayPriority();
            normal.setName("Normal");
            normal.setValue((byte) 0);
            priorityService.save(normal);
        }
        WorkSetting useCase = useCase("Fruit");
        // Creates the run with reward 0.05, the workforce uuid, the given assignment count, the
        // rule uuid or null, and the new use case's public id.
        Run run = testService.createTask("Sort fruit " + UUID.randomUUID(), "Pick the colour", "fruit", 1, 0.05,
                workforce.getUuid(), true, maxAssignments, false, null, rule == null ? null : rule.getUuid(),
                useCase.getPublicId());
        // The CSV header "fruit" is followed by one line per fruit; a call with no fruits uploads
        // only the header.
        StringBuilder csv = new StringBuilder("fruit\n");
        for (String fruit : fruits) {
            csv.append(fruit).append('\n');
        }
        // Uploads the CSV as the run's main data through a new temporary directory.
        testService.uploadData(new ByteArrayInputStream(csv.toString().getBytes(StandardCharsets.UTF_8)), run.getUuid(),
                "main_data", Files.createTempDirectory("upload").toString());
        // Loads the run eagerly with its mix strategy and question so that the block size and
        // question are available when hits are created.
        Run uploaded = runService.getByIdEager(run.getId(), "mixStrategy", "question");
        // Reads the data items back from the stored main data file and tags each with the run id
        // before they become hits.
        List<HitSubmissionDataItem> items = dataItemService.getHitSubmissionDataItemFromFile(
                fileBaseService.getFileId(run.getId(), FileDataType.MAIN_DATA));
        items.forEach(item -> item.setRunId(run.getId()));
        // Lists.partition splits the items by the run's block size, so each partition becomes a
        // hit and the last one may hold fewer items.
        hitService.createHitsForRun(Lists.partition(items, uploaded.getBlockSize()), uploaded);
        // The run must switch to PROCESSING, the state the adapter's batch steps work on.
        assertTrue(runService.updateRunStatus(run.getId(), RunStatusEnum.PROCESSING));
        return run;
    }

    /**
     * Blocks until the run's hits reach the given status and returns them; the callers rely on the
     * list being in the state they asked for.
     */
    private List<AwsHit> awaitHits(Run run, AwsHitProcessingStatusEnum status) throws InterruptedException {
        return fruitTasks.awaitHits(run, status);
    }

    /**
     * Shorthand for the sandbox account of the crowd.
     */
    private MarketplaceServer.Account account(Crowd crowd) {
        return account(crowd, true);
    }

    /**
     * The flag picks the sandbox account (true) or the non-sandbox one (false) of the crowd's
     * license.
     */
    private MarketplaceServer.Account account(Crowd crowd, boolean sandbox) {
        return fruitTasks.account(crowd, sandbox);
    }
}
