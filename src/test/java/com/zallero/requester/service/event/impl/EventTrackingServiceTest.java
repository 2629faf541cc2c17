/*
 * Integration tests in the full application context for run event tracking, failure mail, daily
 * report mail after a failed send, and counting of returned HITs. A GreenMail SMTP server is
 * started before each test on the port from spring.mail.port and stopped after it, so mail the
 * services send is captured in memory and can be read back. Helpers create runs through the
 * repository, save AWS event notifications, count a campaign's daily reports that have not been
 * sent, and read a mail's first TO recipient. Campaign, user and run names carry random UUIDs so
 * rows left by other tests in the shared database do not match.
 */
package com.zallero.requester.service.event.impl;

import com.zallero.RequesterApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zallero.account.model.User;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.dorsadex.model.product.ProductLicenseContext;
import com.zallero.dorsadex.model.product.ProductLicenseContextHolder;
import com.zallero.dorsadex.model.product.ProductLicenseType;
import com.zallero.dorsadex.repository.run.IRunRepository;
import com.zallero.dorsadex.repository.task.ITaskEventNotification;
import com.zallero.requester.model.AwsEventNotification;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitEvent;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.ChainVersion;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.AwsEventType;
import com.zallero.requester.model.enums.AwsHitEventType;
import com.zallero.requester.model.enums.CampaignStatisticsReportType;
import com.zallero.requester.model.enums.UserStatus;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.requester.service.account.IUserService;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.campaign.ICampaignStatisticsReportService;
import com.zallero.requester.service.event.IEventTrackingService;
import com.zallero.requester.service.event.IMailNotificationSendService;
import com.zallero.requester.service.notification.ISendNotificationService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.task.ITaskEventService;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.Environment;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class EventTrackingServiceTest {

    @Autowired
    private IEventTrackingService eventTrackingService;

    @Autowired
    private IMailNotificationSendService mailNotificationSendService;

    @Autowired
    private ICampaignService campaignService;

    @Autowired
    private ICampaignStatisticsReportService statisticsReportService;

    @Autowired
    private ISendNotificationService sendNotificationService;

    @Autowired
    private IRunRepository runRepository;

    @Autowired
    private IUserService userService;

    @Autowired
    private IPreferenceService preferenceService;

    @Autowired
    private Environment environment;

    @Autowired
    private IHitService hitService;

    @Autowired
    private ITaskEventService taskEventService;

    @Autowired
    private ITaskEventNotification taskEventNotification;

    @Autowired
    private IRunService runService;

    private GreenMail smtp;

    @Before
    public void startMailSink() {
        // getRequiredProperty throws if spring.mail.port is not set, so the test fails at setup
        // rather than mailing to nowhere.
        smtp = new GreenMail(new ServerSetup(environment.getRequiredProperty("spring.mail.port", Integer.class), null, "smtp"));
        smtp.start();
    }

    @After
    public void stopMailSink() {
        smtp.stop();
    }

    @Test
    public void runEventsAreFoundByTheirRunAndTheLastFailureIsMailedToTheCreator() throws Exception {
        String suffix = UUID.randomUUID().toString();
        User newUser = new User();
        newUser.setUsername("creator-" + suffix);
        newUser.setEmail("creator-" + suffix + "@example.com");
        newUser.setStatus(UserStatus.ACTIVE);
        User creator = userService.save(newUser);
        // The creator opts in to task-failure mail; the assertions below expect exactly one such
        // mail to this address.
        preferenceService.saveUserPreferenceValue(creator, PreferenceKeys.MY_TASK_FAILS_NOTIFICATION.name(), Boolean.TRUE);
        Campaign campaign = new Campaign();
        campaign.setTitle("Sort fruit " + suffix);
        campaign.setVersion(new ChainVersion());
        campaign = campaignService.save(campaign);
        Run run = run(campaign, creator);
        Run other = run(campaign, creator);

        // Events are registered by run id, by Run entity and by uuid, so all three ways must
        // attach the event to the same run.
        eventTrackingService.registerRunInfoEvent("Run started", "Started", run.getId());
        eventTrackingService.registerRunErrorEvent("Run paused", "No budget", run);
        eventTrackingService.registerRunOperationFailEvent(run.getId(), "publish", new IllegalStateException("no workers online"));
        eventTrackingService.registerRunInfoEvent("Run started", "Started", other.getUuid());

        // Three events for run; the one registered for other is not counted.
        assertEquals(3, eventTrackingService.findEventIds(run.getId(), Run.class.getSimpleName()).size());
        assertEquals(4, eventTrackingService.findEventsIds(Arrays.asList(run.getId(), other.getId()), Run.class.getSimpleName()).size());
        // All four events, including those for other, are found through the campaign both runs
        // belong to.
        assertEquals(4, eventTrackingService.findEventIds(campaign.getId(), Campaign.class.getSimpleName()).size());

        mailNotificationSendService.sendEmailProcessingIssues(run.getUuid());

        // Only mail to this creator counts, because other mail may reach the same sink.
        List<MimeMessage> mails = Arrays.stream(smtp.getReceivedMessages())
                .filter(mail -> mailTo(mail).equals(creator.getEmail())).collect(Collectors.toList());
        assertEquals(1, mails.size());
        assertEquals("Processing issues on localhost :  Task : " + run.getTitle(), mails.get(0).getSubject());
        String body = (String) mails.get(0).getContent();
        assertTrue(body, body.contains("Link : http://localhost:8080/secure/task/edit/" + run.getUuid()));
        // The body must carry the exception message from the operation-fail event registered
        // above.
        assertTrue(body, body.contains("no workers online"));
    }

    @Test
    public void aDailyReportWhoseMailFailedGoesOutWithTheNextSendOnlyOnce() {
        String suffix = UUID.randomUUID().toString();
        User newUser = new User();
        newUser.setUsername("reader-" + suffix);
        // No email is set on the user; the report goes to the address saved in
        // DAILY_REPORTS_EMAILS_KEY below.
        newUser.setStatus(UserStatus.ACTIVE);
        User reader = userService.save(newUser);
        String email = "reader-" + suffix + "@example.com";
        preferenceService.saveUserPreferenceValue(reader, PreferenceKeys.IS_SEND_DAILY_REPORTS_KEY.name(), Boolean.TRUE);
        preferenceService.saveUserPreferenceValue(reader, PreferenceKeys.DAILY_REPORTS_EMAILS_KEY.name(), email);
        Campaign campaign = new Campaign();
        campaign.setTitle("Daily " + suffix);
        campaign.setVersion(new ChainVersion());
        campaign = campaignService.save(campaign);
        // Gives the campaign one daily report that has not been sent yet.
        statisticsReportService.createEmptyReportProcessingReport(run(campaign, reader).getId());

        // the mail templates ask for the license
        ProductLicenseContextHolder.setContext(new ProductLicenseContext(EnumSet.of(ProductLicenseType.EXPRESS)));
        // The finally block clears the license context even if an assertion fails, so it does not
        // reach later tests on this thread.
        try {
            // With no SMTP server the send fails, and the report must stay unsent (count 1).
            smtp.stop();
            sendNotificationService.sendReports(reader);
            assertEquals(1, unreportedDailyReports(campaign));

            startMailSink();
            // Two sends after the restart must give one mail, so a successful send marks the
            // report as sent and the second send skips it.
            sendNotificationService.sendReports(reader);
            sendNotificationService.sendReports(reader);
        } finally {
            ProductLicenseContextHolder.setContext(null);
        }
        // the one mail with the report attached
        assertEquals(1, Arrays.stream(smtp.getReceivedMessages()).filter(mail -> attachesReportsTo(mail, email)).count());
        assertEquals(0, unreportedDailyReports(campaign));
    }

    @Test
    public void theReturnBeingHandledIsNotAPreviousReturnOfItsRun() {
        Campaign campaign = new Campaign();
        campaign.setTitle("Returned " + UUID.randomUUID());
        campaign.setVersion(new ChainVersion());
        // A run with no creator is enough for counting returns.
        Run run = run(campaignService.save(campaign), null);
        AwsHit hit = new AwsHit();
        hit.setRun(run);
        hitService.saveOrUpdate(hit);
        // an abandoned assignment leaves a notification but no hit event
        notification(hit, AwsEventType.ASSIGNMENT_ABANDONED);
        AwsHitEvent returned = new AwsHitEvent();
        returned.setHit(hit);
        returned.setWorkerId("worker-1");
        returned.setEventType(AwsHitEventType.RETURNED);
        taskEventService.save(returned);
        AwsEventNotification notification = notification(hit, AwsEventType.ASSIGNMENT_RETURNED);

        assertEquals(1L, runService.countReturnedHitsForRun(run.getUuid()).longValue());
        // Neither the abandoned notification nor the notification being handled counts as a
        // previous return, so the count is 0.
        assertEquals(0L, runService.getPreviouslyReturnedHitCount(run.getUuid(), notification.getId()));
    }

    /**
     * Gives every notification the worker id "worker-1" and returns the same object that was
     * saved; callers read its id after the save.
     */
    private AwsEventNotification notification(AwsHit hit, AwsEventType type) {
        AwsEventNotification notification = new AwsEventNotification();
        notification.setHit(hit);
        notification.setWorkerId("worker-1");
        notification.setEventType(type);
        taskEventNotification.saveOrUpdate(notification);
        return notification;
    }

    /**
     * Only this campaign's reports are counted, because unsent daily reports of other campaigns
     * may be in the same table.
     */
    private long unreportedDailyReports(Campaign campaign) {
        return campaignService.findAllNonReportedStats(CampaignStatisticsReportType.DAILY).stream()
                .filter(report -> campaign.getId().equals(report.getCampaignId())).count();
    }

    private Run run(Campaign campaign, User creator) {
        Run run = new Run();
        run.setUuid(UUID.randomUUID().toString());
        run.setTitle("Step " + run.getUuid());
        run.setCampaign(campaign);
        run.setCreatedBy(creator);
        // Returns what create returns; callers use its id and uuid.
        return runRepository.create(run);
    }

    /**
     * A report mail is recognised by its recipient and a multipart content type, which carries the
     * attachment. MessagingException is rethrown unchecked so the method can be used inside a
     * stream lambda.
     */
    private static boolean attachesReportsTo(MimeMessage mail, String email) {
        try {
            return mailTo(mail).equals(email) && mail.isMimeType("multipart/*");
        } catch (MessagingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String mailTo(MimeMessage mail) {
        try {
            // Only the first TO recipient is read. A missing recipient list or an empty one also
            // fails here and is wrapped in IllegalStateException.
            return mail.getRecipients(Message.RecipientType.TO)[0].toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
