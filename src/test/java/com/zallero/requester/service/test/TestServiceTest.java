/*
 * Integration tests that run the whole application through the path a requester's task takes:
 * FruitTasks drafts a task with its campaign and question, ITestService.uploadData stores a main
 * or gold CSV file for a draft run, and setting the run to CREATING followed by a direct call of
 * processCreatedRuns turns the uploaded rows into hits. Later tests end or complete runs through
 * hitService and check their counts, their snapshots and how steps relate to their root run. The
 * helpers build these states in a fixed order: draft, upload, CREATING, processCreatedRuns, then
 * the answer and, for a step, the root link. An upload must happen while the run is still a draft,
 * because uploads to a run past draft are refused.
 */
package com.zallero.requester.service.test;

import com.zallero.RequesterApplication;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

import com.dorsadex.service.config.ScheduledJobsConfig;
import com.dorsadex.service.hit.IHitSubmissionDataItemService;
import com.google.common.collect.Lists;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.objective.impl.AmazonClientAdapter;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.repository.SimpleCriteriaBuilder.Expression;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.requester.model.Campaign;
import com.zallero.crowdcontrol.service.task.ITaskService;
import com.zallero.requester.model.FileEntity;
import com.zallero.requester.model.QuestionMixStrategy;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.Snapshot;
import com.zallero.requester.service.file.dto.CsvValidationResult;
import com.zallero.requester.service.file.dto.ExtendedFileData;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.FileDataType;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.file.IFileBaseService;
import com.zallero.requester.service.file.IFileEncodingService;
import com.zallero.requester.service.file.ISnapshotService;
import com.zallero.requester.service.question.IQuestionService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.run.impl.RunTransformer.TransformOrder;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.task.ITaskAssignmentService;
import com.zallero.requester.service.test.exception.InvalidParameterException;
import com.zallero.requester.service.test.exception.InvalidStateException;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class TestServiceTest {

    @Autowired
    private ITestService testService;
    @Autowired
    private FruitTasks fruitTasks;
    @Autowired
    private ITaskService taskService;
    @Autowired
    private IRunService runService;
    @Autowired
    private ICampaignService campaignService;
    @Autowired
    private IFileBaseService fileBaseService;
    @Autowired
    private IHitSubmissionDataItemService dataItemService;
    @Autowired
    private IHitService hitService;
    @Autowired
    private IHitDataItemService hitDataItemService;
    @Autowired
    private ScheduledJobsConfig scheduledJobs;
    @Autowired
    private AmazonClientAdapter amazonClientAdapter;
    @Autowired
    private IFileEncodingService fileEncodingService;
    @Autowired
    private ITaskAssignmentService assignmentService;
    @Autowired
    private ISnapshotService snapshotService;
    @Autowired
    private PlatformTransactionManager transactionManager;
    @Autowired
    private IQuestionService questionService;

    @Test
    public void createsCampaignAndRunAndTurnsTheUploadedRowsOfTheLaunchedRunIntoHitsOfTheCrowd() throws Exception {
        String title = "Sort fruit " + UUID.randomUUID();
        Crowd crowd = fruitTasks.crowd();
        // Drafted for the crowd's workforce with block size 2 and 3 assignments; the stored
        // question's maxAssignments of 3 below comes from that last argument.
        Run run = fruitTasks.draftTask(fruitTasks.workforce(crowd), null, title, FruitTasks.FORM, 2, 3);

        Run stored = runService.getByUUID(run.getUuid(), "campaign", "question");
        assertEquals(RunStatusEnum.DRAFT, stored.getStatus());
        assertEquals(title, stored.getTitle());
        Campaign campaign = campaignService.getByUUID(stored.getCampaign().getUuid());
        assertEquals(title, campaign.getTitle());
        assertEquals(campaign.getQuestion().getId(), stored.getQuestion().getId());
        assertEquals(Long.valueOf(3), stored.getQuestion().getMaxAssignments());

        // a semicolon-separated ISO-8859-1 file, as exported by a spreadsheet
        String csv = "fruit;colour\napple;red\nbanana;yellow\nplum;violet fonc\u00e9\n";
        // Encoded as ISO-8859-1, so the é is a single byte; reading "violet foncé" back below
        // shows the upload detected both the encoding and the ';' delimiter.
        testService.uploadData(new ByteArrayInputStream(csv.getBytes(StandardCharsets.ISO_8859_1)), run.getUuid(),
                "main_data", Files.createTempDirectory("upload").toString());

        Run withFiles = runService.getByUUID(run.getUuid(), "files");
        assertEquals(1, withFiles.getFiles().size());
        FileEntity file = withFiles.getFiles().iterator().next();
        assertEquals(FileDataType.MAIN_DATA, file.getFileDataType());
        // Three records: the header line is not counted.
        assertEquals(Integer.valueOf(3), taskService.getRecordsCount(withFiles, FileDataType.MAIN_DATA));
        ExtendedFileData data = taskService.loadData(run.getId(), FileDataType.MAIN_DATA, false);
        assertArrayEquals(new String[] {"fruit", "colour"}, data.getHeaders());

        Run uploaded = runService.getByIdEager(run.getId(), "mixStrategy", "question");
        // The row count is recorded on the mix strategy at upload time, before any hit exists.
        assertEquals(Integer.valueOf(3), uploaded.getMixStrategy().getMainRows());
        Long fileId = fileBaseService.getFileId(run.getId(), FileDataType.MAIN_DATA);
        assertNotNull(fileId);
        assertEquals(file.getId(), fileId);
        List<HitSubmissionDataItem> items = dataItemService.getHitSubmissionDataItemFromFile(fileId);
        assertEquals(3, items.size());
        assertTrue(items.stream().anyMatch(item -> "violet fonc\u00e9".equals(item.getValuesAsMap().get("colour"))));

        // the user launches the run
        assertTrue(runService.updateRunStatus(run.getId(), RunStatusEnum.CREATING));
        // The scheduled job is called directly instead of waiting for its schedule; it must move
        // the run to PROCESSING.
        scheduledJobs.processCreatedRuns();

        assertEquals(RunStatusEnum.PROCESSING, runService.getById(run.getId()).getStatus());
        List<AwsHit> storedHits = hitService.getByRunId(run.getId());
        // Three rows with block size 2 give ceil(3/2) = 2 hits, one of 2 items and one of 1.
        assertEquals(2, storedHits.size());
        List<String> fruits = new ArrayList<>();
        int[] blockSizes = new int[storedHits.size()];
        for (int i = 0; i < storedHits.size(); i++) {
            AwsHit hit = storedHits.get(i);
            // Each hit takes the 3 assignments set on the question.
            assertEquals(3, hit.getAssignments());
            assertEquals(AwsHitProcessingStatusEnum.READY_TO_SUBMIT, hit.getProcessingStatus());
            List<HitSubmissionDataItem> hitItems = hitDataItemService.getByHitId(hit.getId());
            blockSizes[i] = hitItems.size();
            for (HitSubmissionDataItem item : hitItems) {
                assertEquals(run.getId(), item.getRunId());
                fruits.add(item.getValuesAsMap().get("fruit"));
            }
        }
        // Sorted because the order in which hits are returned is not relied on.
        Arrays.sort(blockSizes);
        assertArrayEquals(new int[] {1, 2}, blockSizes);
        assertEquals(3, fruits.size());
        assertTrue(fruits.containsAll(Lists.newArrayList("apple", "banana", "plum")));

        // Hits that are READY_TO_SUBMIT are sent to the crowd; awaitHits waits until both are
        // SUBMITTED before the crowd account is searched for them.
        amazonClientAdapter.processCreateHITs();
        fruitTasks.awaitHits(run, AwsHitProcessingStatusEnum.SUBMITTED);
        assertEquals(2, fruitTasks.account(crowd, true).searchHits(10).size());
    }

    @Test
    public void theTaskTitleBecomesTheInstructionsTitleOfTheTaskFormAsWritten() {
        // "$1" and a backslash are special in Java regex replacement strings; the title must still
        // appear verbatim inside the instructions title of the form.
        String title = "Fruit at $1 or C:\\fruit " + UUID.randomUUID();
        Run run = fruitTasks.draftTask(title, "<@instructions title=\"<h2>Fruit</h2>\">Pick</@instructions>" + FruitTasks.FORM, 2, 3);

        Long questionId = runService.getByUUID(run.getUuid(), "question").getQuestion().getId();
        String content = questionService.getByIdEager(questionId, "templates").getHitTemplate().getContent();
        // The h2 wrapper of the instructions title is kept, with the task title placed inside it.
        assertTrue(content, content.startsWith("<@instructions title=\"<h2>" + title + "</h2>\">Pick"));
    }

    @Test
    public void readsTheHeadersOfAUtf16UploadWithoutItsByteOrderMarkAndDefaultsToUtf8() throws Exception {
        // With no encoding given, UTF-8 is the default, yet the UTF-16 upload below must still be
        // read correctly.
        assertEquals("UTF-8", fileEncodingService.getDefault().getEncodingValue());
        Run run = createDraftTask("Wide fruit " + UUID.randomUUID());
        // U+FEFF encoded as UTF-16LE gives the byte order mark FF FE; the first header must come
        // out as "fruit" without it.
        byte[] csv = "\uFEFFfruit,colour\napple,red\n".getBytes(StandardCharsets.UTF_16LE);
        testService.uploadData(new ByteArrayInputStream(csv), run.getUuid(), "main_data",
                Files.createTempDirectory("upload").toString());
        ExtendedFileData data = taskService.loadData(run.getId(), FileDataType.MAIN_DATA, false);
        assertArrayEquals(new String[] {"fruit", "colour"}, data.getHeaders());

        // the hits of the launched run are keyed by the plain header names too
        assertTrue(runService.updateRunStatus(run.getId(), RunStatusEnum.CREATING));
        scheduledJobs.processCreatedRuns();
        // One row gives a single hit.
        AwsHit hit = hitService.getByRunId(run.getId()).get(0);
        assertEquals("apple", hitDataItemService.getByHitId(hit.getId()).get(0).getValuesAsMap().get("fruit"));
    }

    @Test
    public void warnsOfAReservedColumnNameInTheHeadersOfAUtf16Upload() throws Exception {
        Run run = createDraftTask("Reserved fruit " + UUID.randomUUID());
        // "item" is a reserved column name; the upload is kept, and its first warning lists that
        // header.
        byte[] csv = "\uFEFFitem,fruit\n1,apple\n".getBytes(StandardCharsets.UTF_16LE);
        testService.uploadData(new ByteArrayInputStream(csv), run.getUuid(), "main_data",
                Files.createTempDirectory("upload").toString());
        CsvValidationResult result = taskService.loadData(run.getId(), FileDataType.MAIN_DATA, false).getValidationResult();
        assertNotNull(result);
        assertEquals(Collections.singletonList("item"), result.getWarnings().get(0).getValue());
    }

    @Test
    public void uploadingGoldDataKeepsTheCountOfTheMainRowsUploadedBefore() throws Exception {
        Run run = createDraftTask("Gold fruit " + UUID.randomUUID());
        String tempDir = Files.createTempDirectory("upload").toString();
        testService.uploadData(new ByteArrayInputStream("fruit\napple\npear\nplum\n".getBytes(StandardCharsets.UTF_8)),
                run.getUuid(), "main_data", tempDir);
        // The gold file goes to the same run with its own gold_colour column; it must not
        // overwrite the main row count of 3, and it adds one gold item.
        testService.uploadData(new ByteArrayInputStream("fruit,gold_colour\nkiwi,green\n".getBytes(StandardCharsets.UTF_8)),
                run.getUuid(), "gold_data", tempDir);

        QuestionMixStrategy mixStrategy = runService.getByIdEager(run.getId(), "mixStrategy").getMixStrategy();
        assertEquals(Integer.valueOf(3), mixStrategy.getMainRows());
        assertEquals(1, mixStrategy.getGoldItemSize());
    }

    @Test
    public void uploadRefusesUnknownRunUnknownDataTypeMissingDataAndRunPastDraft() throws Exception {
        Run run = createDraftTask("Upload checks " + UUID.randomUUID());
        String tempDir = Files.createTempDirectory("upload").toString();

        // Refused for an unknown run, an unknown data type, a missing stream, and finally for a
        // run moved past draft, which gives InvalidStateException instead of
        // InvalidParameterException.
        assertUploadRefused(InvalidParameterException.class, "no-such-run", "main_data", "a\n1\n", tempDir);
        assertUploadRefused(InvalidParameterException.class, run.getUuid(), "side_data", "a\n1\n", tempDir);
        assertUploadRefused(InvalidParameterException.class, run.getUuid(), "main_data", null, tempDir);
        assertTrue(runService.updateRunStatus(run.getId(), RunStatusEnum.PROCESSING));
        assertUploadRefused(InvalidStateException.class, run.getUuid(), "main_data", "a\n1\n", tempDir);
        // None of the refused uploads left a main-data file behind.
        assertNull(fileBaseService.getFileId(run.getId(), FileDataType.MAIN_DATA));
    }

    @Test
    public void endingATaskCompletesItAndTheStepsOfItsProcess() throws Exception {
        Run task = launchTask("Ended fruit " + UUID.randomUUID());
        Run step = launchStep(task, "Ended step " + UUID.randomUUID());
        // Only the task gets an answer; the step has none of its own.
        answer(task, "W-" + UUID.randomUUID());

        assertTrue(hitService.endTask(task.getUuid()));
        // Ending the task must also complete its step, each with an end date, one submission and
        // exactly one snapshot.
        for (Run run : Arrays.asList(task, step)) {
            Run ended = runService.getById(run.getId());
            assertEquals(RunStatusEnum.COMPLETED, ended.getStatus());
            assertNotNull(ended.getEndDate());
            assertEquals(1, ended.getSubmissionSize());
            assertEquals(1, snapshotService.getSnapshots(run.getId()).size());
        }
        assertEquals(1, runService.getById(task.getId()).getCompetedSubmissions());
    }

    @Test
    public void completingARunReadEarlierKeepsWhatWasStoredSinceAndItsOneCompletionSnapshot() throws Exception {
        Run run = launchTask("Counted fruit " + UUID.randomUUID());
        // Read before the answer and the failure flag are stored, so this object is stale when it
        // is completed below.
        Run read = runService.findAllRunDetailsByUUID(run.getUuid());
        answer(run, "W-" + UUID.randomUUID());
        // since it was read, its records failed and the run was completed
        Run failed = runService.getById(run.getId());
        failed.setHasProcessingIssues(true);
        runService.save(failed);
        // endTask has already completed the run once before completeRun is called with the stale
        // copy.
        assertTrue(hitService.endTask(run.getUuid()));

        hitService.completeRun(read);
        Run completed = runService.getById(run.getId());
        // The stored flag and counts are expected to win over the stale object, and the second
        // completion must not add a second snapshot; the name ends with ", 1, Final.CSV".
        assertTrue(completed.isHasProcessingIssues());
        assertEquals(1, completed.getCompetedSubmissions());
        assertEquals(1, completed.getSubmissionSize());
        assertEquals(Long.valueOf(1), completed.getWorkerCount());
        List<Snapshot> snapshots = snapshotService.getSnapshots(run.getId());
        assertEquals(1, snapshots.size());
        assertTrue(snapshots.get(0).getName().endsWith(", 1, Final.CSV"));
    }

    @Test
    public void completingAStepStampsItsRootAndLeavesTheStatusTheRootWasCompletedWithMeanwhile() throws Exception {
        Run root = launchTask("Root fruit " + UUID.randomUUID());
        Run step = launchStep(root, "Step fruit " + UUID.randomUUID());
        // The step is marked COMPOSITE before it is completed.
        step.setExecutingType(ExecutingTypeEnum.COMPOSITE);
        runService.save(step);

        // the step's completion reads the root before the root's own completion is stored
        new TransactionTemplate(transactionManager).execute(status -> {
            // The outer transaction reads the root first, so it holds a copy from before the
            // root's completion.
            runService.getByUUID(root.getUuid());
            TransactionTemplate rootCompletion = new TransactionTemplate(transactionManager);
            // REQUIRES_NEW suspends the outer transaction and commits the root's completion on its
            // own, making the outer copy stale.
            rootCompletion.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            rootCompletion.execute(inner -> {
                hitService.completeRun(runService.getById(root.getId()));
                return null;
            });
            // The step's completion then stamps its root; the root must stay COMPLETED with its
            // end date and gain a last child completion date.
            hitService.completeRun(runService.getById(step.getId()));
            return null;
        });
        Run completedRoot = runService.getById(root.getId());
        assertEquals(RunStatusEnum.COMPLETED, completedRoot.getStatus());
        assertNotNull(completedRoot.getEndDate());
        assertNotNull(completedRoot.getLastChildCompletionDate());
    }

    @Test
    public void aProcessReadTopDownStartsWithItsRootAndHasItsStepOneLevelBelow() throws Exception {
        Run root = launchTask("Listed fruit " + UUID.randomUUID());
        Run step = launchStep(root, "Listed step " + UUID.randomUUID());
        Run parent = runService.getById(root.getId());
        // The step is linked from the root through childrenRunUUID, while launchStep has already
        // linked it back through rootRunUUID.
        parent.setChildrenRunUUID(step.getUuid());
        runService.save(parent);

        // Selecting by the root's id only, in REVERSE order, the root is expected as the single
        // top-level entry at level 0, with the step as its only child at level 1.
        List<Run> runs = runService.getItemsSortedChildWithDependencies(
                SimpleCriteriaBuilder.getInstance().add(Expression.forName("id").eq(root.getId())),
                TransformOrder.REVERSE, true);
        assertEquals(1, runs.size());
        Run listed = runs.get(0);
        assertEquals(root.getUuid(), listed.getUuid());
        assertEquals(0, listed.getLevel());
        assertEquals(1, listed.getChildren().size());
        assertEquals(step.getUuid(), listed.getChildren().get(0).getUuid());
        assertEquals(1, listed.getChildren().get(0).getLevel());
    }

    /** A launched task with one hit of two records. */
    private Run launchTask(String title) throws Exception {
        // Two rows with block size 2 give one hit of two records.
        Run run = createDraftTask(title);
        testService.uploadData(new ByteArrayInputStream("fruit\napple\npear\n".getBytes(StandardCharsets.UTF_8)),
                run.getUuid(), "main_data", Files.createTempDirectory("upload").toString());
        assertTrue(runService.updateRunStatus(run.getId(), RunStatusEnum.CREATING));
        scheduledJobs.processCreatedRuns();
        return run;
    }

    /** A launched task that runs as a step of the root's process. */
    private Run launchStep(Run root, String title) throws Exception {
        // Reloaded so the root link is set on the stored run, and the saved run is returned.
        Run step = runService.getById(launchTask(title).getId());
        step.setRootRunUUID(root.getUuid());
        return runService.save(step);
    }

    /** The worker's answer to the run's hit is done. */
    private void answer(Run run, String worker) {
        AwsHit hit = hitService.getByRunId(run.getId()).get(0);
        // The hit is marked DONE and a single assignment with a random id is stored for the
        // worker; nothing is submitted to the crowd.
        hit.setProcessingStatus(AwsHitProcessingStatusEnum.DONE);
        hitService.saveOrUpdate(hit);
        AwsHitAssignment assignment = new AwsHitAssignment();
        assignment.setAwsHit(hit);
        assignment.setAssignmentId(UUID.randomUUID().toString());
        assignment.setWorkerNativeId(worker);
        assignmentService.saveOrUpdate(assignment);
    }

    private void assertUploadRefused(Class<? extends Exception> expected, String runUuid, String dataType, String csv,
            String tempDir) throws Exception {
        // Only the two expected exception types are caught, so any other exception and the
        // AssertionError from fail() end the test as a failure.
        try {
            // A null csv passes a null stream, to check the missing-data case.
            testService.uploadData(csv == null ? null : new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)),
                    runUuid, dataType, tempDir);
            fail("upload of " + dataType + " to " + runUuid + " must be refused");
        } catch (InvalidParameterException | InvalidStateException e) {
            // Checks the exact class, so the two refusals cannot be mistaken for each other.
            assertEquals(expected, e.getClass());
        }
    }

    private Run createDraftTask(String title) {
        // Block size 2 and 3 assignments, the same as in the first test.
        return fruitTasks.draftTask(title, FruitTasks.FORM, 2, 3);
    }
}
