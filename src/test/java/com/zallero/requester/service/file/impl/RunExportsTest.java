/*
 * Integration tests that run the whole application and check what a completed, answered run
 * exports: CSV and XLSX snapshots, the column order of the snapshot header, which snapshots a run
 * and its campaign list, and the report mails with PDF attachments. Each test first builds its run
 * through answeredRun, which drafts a fruit task, uploads two rows, makes hits from them, stores
 * an approved answer for every field of every item and marks the run COMPLETED. An embedded SMTP
 * sink is started before and stopped after each test on the port the application sends mail to.
 * assertPdfMail reads the newest mail and then purges the sink, so mails must be checked in the
 * order they were sent.
 */
package com.zallero.requester.service.file.impl;

import com.zallero.RequesterApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.dorsadex.service.hit.IHitSubmissionDataItemService;
import com.google.common.collect.Lists;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zallero.account.model.User;
import com.zallero.dorsadex.model.product.ProductLicenseContext;
import com.zallero.dorsadex.model.product.ProductLicenseContextHolder;
import com.zallero.dorsadex.model.product.ProductLicenseType;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.requester.model.enums.UserStatus;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.requester.service.account.IUserService;
import com.zallero.requester.service.campaign.ICampaignStatisticsReportService;
import com.zallero.requester.service.event.impl.RunNotificationService;
import com.zallero.requester.service.notification.ISendNotificationService;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitQuestion;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.Snapshot;
import com.zallero.requester.model.enums.FileDataType;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.enums.SnapshotType;
import com.zallero.requester.service.file.IFileBaseService;
import com.zallero.requester.service.file.ISnapshotBuilder;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IAwsHitQuestionService;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.test.FruitTasks;
import com.zallero.requester.service.test.ITestService;

/**
 * Titles carry a random UUID so runs left by other tests cannot match the assertions of this one.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class RunExportsTest {

    @Autowired
    private ISnapshotBuilder snapshotBuilder;
    @Autowired
    private ITestService testService;
    @Autowired
    private FruitTasks fruitTasks;
    @Autowired
    private IRunService runService;
    @Autowired
    private IFileBaseService fileBaseService;
    @Autowired
    private IHitSubmissionDataItemService dataItemService;
    @Autowired
    private IHitService hitService;
    @Autowired
    private IHitDataItemService hitDataItemService;
    @Autowired
    private IAwsHitQuestionService hitQuestionService;
    @Autowired
    private IUserService userService;
    @Autowired
    private IPreferenceService preferenceService;
    @Autowired
    private RunNotificationService runNotificationService;
    @Autowired
    private ICampaignStatisticsReportService statisticsReportService;
    @Autowired
    private ISendNotificationService sendNotificationService;
    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Read from the same property the application uses for sending, so the sink listens exactly
     * where the mail goes.
     */
    @Value("${spring.mail.port}")
    private int mailPort;

    private GreenMail mailSink;

    @Before
    public void startMailSink() {
        // A fresh sink per test, bound to localhost for SMTP only, so no message from an earlier
        // test is ever seen.
        mailSink = new GreenMail(new ServerSetup(mailPort, "localhost", ServerSetup.PROTOCOL_SMTP));
        mailSink.start();
    }

    @After
    public void stopMailSink() {
        // Stopping releases the port; without it the next test's sink could not bind the same
        // port.
        mailSink.stop();
    }

    @Test
    public void snapshotOfARunWithAnswersHoldsItsDataAndAnswersAsCsvAndXlsx() throws Exception {
        // Two items, apple and banana, with answers red/8 and yellow/18.
        Run run = answeredRun("Colour of fruit " + UUID.randomUUID());

        Snapshot csv = snapshotBuilder.generateSnapshot(run, SnapshotType.CSV, false, "requester");
        // The snapshot name is expected to end with ", Final.CSV" for a completed run.
        assertTrue(csv.getName().endsWith(", Final.CSV"));
        String text = new String(csv.getDataStore().getValue(), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("apple") && text.contains("red"));
        assertTrue(text, text.contains("banana") && text.contains("yellow"));
        // Answer fields are stored as "<itemId>_colour" and "<itemId>_size:cm", yet the CSV header
        // is expected to hold the bare names; the banana row must read "banana","yellow","18".
        assertTrue(text, text.contains("\"fruit\",\"colour\",\"size:cm\"") && text.contains("\"banana\",\"yellow\",\"18\""));

        Snapshot xlsx = snapshotBuilder.generateSnapshot(run, SnapshotType.XLSX, false, "requester");
        assertEquals(SnapshotType.XLSX.getContentType(), xlsx.getType());
        // The XLSX bytes are parsed back with POI; every cell of the first sheet is followed by
        // '|', so "|banana|" only matches a whole cell, and never the very first cell, which here
        // is a header.
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx.getDataStore().getValue()))) {
            Sheet sheet = workbook.getSheetAt(0);
            StringBuilder cells = new StringBuilder();
            for (Row row : sheet) {
                row.forEach(cell -> cells.append(cell.toString()).append('|'));
            }
            assertTrue(cells.toString(), cells.indexOf("|banana|") >= 0 && cells.indexOf("|yellow|") >= 0);
        }
    }

    @Test
    public void snapshotHeaderColumnsOfTheRunKeepTheirOrder() throws Exception {
        Run run = answeredRun("Weighed fruit " + UUID.randomUUID());
        Run stored = runService.getById(run.getId());
        // The LinkedHashSet keeps the insertion order weight, grade, origin, and the CSV must show
        // these columns in that same order.
        stored.getRunInfo().setSnapshotHeaderColumns(new LinkedHashSet<>(Arrays.asList("weight", "grade", "origin")));
        runService.save(stored);

        // Reloaded so the snapshot is built from the stored run info, not from the object just
        // changed.
        Snapshot csv = snapshotBuilder.generateSnapshot(runService.getById(run.getId()), SnapshotType.CSV, false, "requester");
        String text = new String(csv.getDataStore().getValue(), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("\"weight\",\"grade\",\"origin\""));
    }

    @Test
    public void aRunListsItsSnapshotsAndASecondAutomaticSnapshotReplacesTheFirst() throws Exception {
        Run run = answeredRun("Listed fruit " + UUID.randomUUID());

        // completed twice, each time in a transaction of its own as the jobs do: the second completion
        // snapshot replaces the first
        for (int i = 0; i < 2; i++) {
            // A new template per completion, and the run is re-read inside it, so the second
            // completion sees what the first one committed.
            new TransactionTemplate(transactionManager).execute(status -> {
                hitService.completeRun(runService.getById(run.getId()));
                return null;
            });
        }
        // Generated from the run object read before the completions.
        Snapshot manual = snapshotBuilder.generateSnapshot(run, SnapshotType.CSV, false, "requester");

        List<Snapshot> listed = runService.getByIdEager(run.getId(), "snapshots").getSnapshots();
        // Two are expected: the one completion snapshot left after the second replaced the first,
        // listed first and flagged automatic, and the manual one.
        assertEquals(2, listed.size());
        assertTrue(listed.get(0).getAutomaticallyGenerated());
        Long campaignId = runService.getByIdEager(run.getId(), "campaign").getCampaign().getId();
        List<Snapshot> campaignSnapshots = runService.findCampaignHumanRunSnapshots(campaignId);
        // Only the manual snapshot is expected among the campaign's human-run snapshots.
        assertEquals(1, campaignSnapshots.size());
        assertEquals(manual.getId(), campaignSnapshots.get(0).getId());
    }

    @Test
    public void completedRunAndCampaignProfileReportsAreMailedWithTheirPdf() throws Exception {
        Run run = answeredRun("Mailed fruit " + UUID.randomUUID());
        User owner = new User();
        owner.setUsername("owner-" + UUID.randomUUID());
        owner.setStatus(UserStatus.ACTIVE);
        // The owner is saved with a unique name and ACTIVE status, and the notification address is
        // then stored as its preference.
        owner = userService.save(owner);
        preferenceService.saveUserPreferenceValue(owner, PreferenceKeys.NOTIFICATION_MAILS_KEY.name(), "owner@example.com");

        // the mail templates ask for the license
        ProductLicenseContextHolder.setContext(new ProductLicenseContext(EnumSet.of(ProductLicenseType.EXPRESS)));
        try {
            runNotificationService.sendRunCompletedNotification(run);
            // The completion mail must have this subject and carry a PDF attachment named "Run
            // Cost Report".
            assertPdfMail("Run Completion Report", "Run Cost Report");

            // The daily report is mailed only after the report record and both daily-report
            // preferences exist; its PDF is expected to be named after the run title and its
            // subject is not checked.
            statisticsReportService.createEmptyReportProcessingReport(run.getId());
            preferenceService.saveUserPreferenceValue(owner, PreferenceKeys.IS_SEND_DAILY_REPORTS_KEY.name(), true);
            preferenceService.saveUserPreferenceValue(owner, PreferenceKeys.DAILY_REPORTS_EMAILS_KEY.name(), "owner@example.com");
            sendNotificationService.sendReports(owner);
            assertPdfMail(null, run.getTitle());
        } finally {
            // Cleared in finally so the license context does not stay set for later code on this
            // thread when an assertion fails.
            ProductLicenseContextHolder.setContext(null);
        }
    }

    /**
     * The one mail that came to the sink since the last look, with the named PDF attached.
     */
    private void assertPdfMail(String subject, String attachmentName) throws Exception {
        // Waits up to 5000 ms for at least one message; since each call ends by purging, the last
        // received message is the one just sent.
        assertTrue(mailSink.waitForIncomingEmail(5000, 1));
        MimeMessage[] mails = mailSink.getReceivedMessages();
        MimeMessage mail = mails[mails.length - 1];
        if (subject != null) {
            assertEquals(subject, mail.getSubject());
        }
        MimeMultipart parts = (MimeMultipart) mail.getContent();
        BodyPart pdf = null;
        // Parts without a file name never match because equals is called on attachmentName; if
        // several match, the last one wins.
        for (int i = 0; i < parts.getCount(); i++) {
            if (attachmentName.equals(parts.getBodyPart(i).getFileName())) {
                pdf = parts.getBodyPart(i);
            }
        }
        assertTrue(attachmentName + " attached", pdf != null && pdf.getContentType().startsWith("application/pdf"));
        byte[] content = IOUtils.toByteArray(pdf.getInputStream());
        // A PDF file starts with the four bytes "%PDF", which proves the content is a PDF and not
        // only labelled as one; fewer than four bytes makes the String constructor throw.
        assertEquals("%PDF", new String(content, 0, 4, StandardCharsets.US_ASCII));
        mailSink.purgeEmailFromAllMailboxes();
    }

    /**
     * A task made and filled as a requester does, whose items were each answered by a worker; the run is completed.
     */
    private Run answeredRun(String title) throws Exception {
        // Block size 2 and one assignment (the same argument order as in TestServiceTest), so the
        // two uploaded rows become a single hit.
        Run run = fruitTasks.draftTask(title, FruitTasks.FORM, 2, 1);

        String csv = "fruit\napple\nbanana\n";
        testService.uploadData(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), run.getUuid(),
                "main_data", Files.createTempDirectory("upload").toString());
        Run uploaded = runService.getByIdEager(run.getId(), "mixStrategy", "question");
        // Items are read back from the stored main-data file and tagged with the run id before
        // hits are made from them.
        List<HitSubmissionDataItem> items = dataItemService.getHitSubmissionDataItemFromFile(
                fileBaseService.getFileId(run.getId(), FileDataType.MAIN_DATA));
        items.forEach(item -> item.setRunId(run.getId()));
        // Partitioning by the run's block size of 2 gives one partition of both items, hence one
        // hit.
        for (AwsHit hit : hitService.createHitsForRun(Lists.partition(items, uploaded.getBlockSize()), uploaded)) {
            for (HitSubmissionDataItem item : hitDataItemService.getByHitId(hit.getId())) {
                AwsHitQuestion question = new AwsHitQuestion();
                question.setRunId(run.getId());
                question.setItemId(item.getId());
                question.setHit(hit);
                // Answers are derived from the row: apple gives red and 8, anything else gives
                // yellow and 18.
                String fruit = item.getValuesAsMap().get("fruit");
                answer(question, item.getId() + "_fruit", fruit);
                answer(question, item.getId() + "_colour", "apple".equals(fruit) ? "red" : "yellow");
                answer(question, item.getId() + "_size:cm", "apple".equals(fruit) ? "8" : "18");
                // Called after all answer items are added and before saving, so the stored JSON
                // answers include all three fields.
                question.updateJsonAnswersFromItems();
                hitQuestionService.save(question);
            }
        }
        // The status is set directly instead of completing the run through hitService; the run is
        // then reloaded so callers get the stored state.
        assertTrue(runService.updateRunStatus(run.getId(), RunStatusEnum.COMPLETED));
        return runService.getById(run.getId());
    }

    /**
     * The approved answer of one field, as the review of the assignments leaves it.
     */
    private static void answer(AwsHitQuestion question, String formInputName, String value) {
        // The value is recorded as approved, and the field's total expected answers is set to 1,
        // so this single answer accounts for all of them.
        question.addAnswerItem(formInputName, value, true, 1);
        question.getQuestionItem(formInputName).setMaxTotalAnswers(1);
    }
}
