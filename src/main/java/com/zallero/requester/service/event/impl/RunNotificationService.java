/*
 * Mails a run completion report to every address configured for run-completion notification. The
 * public method reloads the run and splits the configured address strings into a set of unique
 * addresses. The private method then builds a PDF statistics attachment and adds a download link
 * to the newest snapshot when one exists. It sends one message per address, each with the same
 * template, parameters and attachment. Exceptions from the private method are logged, not thrown.
 */
package com.zallero.requester.service.event.impl;

import com.zallero.requester.dto.RunStatisticDTO;
import com.zallero.requester.export.pdf.exporter.RunStatsExporter;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.Snapshot;
import com.zallero.requester.service.account.IUserService;
import com.zallero.requester.service.file.ISnapshotService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.util.MailSender;
import com.google.common.base.Splitter;
import com.dorsadex.service.properties.ApplicationPropertiesBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataSource;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Service;

@Service
public class RunNotificationService {

    private static final Logger logger = LoggerFactory.getLogger(RunNotificationService.class);

    private static final String REPORT_NAME = "Run Cost Report";
    private static final String NOTIFICATION_SUBJECT = "Run Completion Report";
    private static final String NOTIFICATION_TEMPLATE = "RunCompletionNotification.txt";

    @Autowired
    private MailSender mailSender;

    @Autowired
    private IRunService runService;

    @Autowired
    private RunStatsExporter pdfExporter;

    @Autowired
    private IUserService userService;

    @Autowired
    private ApplicationPropertiesBean applicationProperties;

    @Autowired
    private ISnapshotService snapshotService;

    public void sendRunCompletedNotification(Run run) {
        // Reloads the run by id, so the passed object only needs its id; the reloaded run supplies
        // the uuid and id used later.
        run = runService.getById(run.getId());
        List<String> usersEmails = userService.getUserEmailsForRunCompletionNotification();
        Set<String> notificationEmails = new HashSet<String>();

        // Each entry may hold several comma-separated addresses. Empty pieces are dropped, spaces
        // are trimmed and the set removes repeats, so entries "a, b," and "b" yield {"a", "b"}.
        for (String userEmails : usersEmails) {
            Iterable<String> mails = Splitter.on(',').omitEmptyStrings().trimResults().split(userEmails);

            for (String mail : mails) {
                notificationEmails.add(mail);
            }
        }

        // Exceptions from report building or mailing are logged together with the address set, so
        // they do not reach the caller.
        try {
            sendRunCompletedNotification(run, notificationEmails);
        } catch (Exception e) {
            logger.error("Sending run completion notification to emails {} failed ", notificationEmails, e);
        }
    }

    private void sendRunCompletedNotification(Run run, Set<String> toEmails) {
        // Returns before any statistics or PDF work when no recipient is configured.
        if (toEmails.isEmpty()) {
            return;
        }

        RunStatisticDTO stats = runService.getSingleRunStatistic(run.getUuid());

        // Generating attached PDF document
        Map<Long, DataSource> stream = new HashMap<>();
        // Both maps are keyed by run id and hold at most one entry. They stay empty when the PDF
        // export fails, and mails then go out without an attachment.
        Map<Long, String> names = new HashMap<>();
        Long runId = run.getId();
        OutputStream out = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            pdfExporter.transform(stats, out);
            in = new ByteArrayInputStream(((ByteArrayOutputStream) out).toByteArray());
            // ByteArrayDataSource copies the whole stream into its own buffer when constructed, so
            // closing in and out in the finally block leaves the attachment intact.
            stream.put(runId, new ByteArrayDataSource(in, "application/pdf"));
            names.put(runId, REPORT_NAME);
        } catch (Exception e) {
            logger.error("Error generating cost report for run: {}", runId, e);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }

        // Processing template
        HashMap<String, Object> templateParameters = new HashMap<String, Object>();
        // Only the newest snapshot is fetched; when the run has none, snapshotUrl is left out of
        // the template parameters.
        List<Snapshot> snapshots = snapshotService.getLastSnapshots(runId, 1);
        if (!snapshots.isEmpty()) {
            Snapshot snapshot = snapshots.get(0);
            // The link is the application URL, then /secure/file/download?uuid=, then the snapshot
            // uuid.
            String snapshotUrl = applicationProperties.getApplicationUrl() + "/secure/file/download?uuid=" + snapshot.getUuid();
            templateParameters.put("snapshotUrl", snapshotUrl);
        }

        // Sending notifications
        JavaMailSender sender = mailSender.getMailSender();
        // Each address gets its own message. An exception here stops the loop, so later addresses
        // get nothing, and the public caller logs it.
        for (String email : toEmails) {
            mailSender.sendMessage(NOTIFICATION_TEMPLATE, NOTIFICATION_SUBJECT, email,
                    templateParameters, stream, names, sender);
        }
    }
}
