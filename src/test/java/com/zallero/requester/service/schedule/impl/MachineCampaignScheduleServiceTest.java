/*
 * Checks, with the full application context, how machine campaign schedules are listed and how a
 * failed schedule is reported by mail. A helper saves four schedules that differ in cron
 * expression, last schedule point and deleted flag, and the test asserts which of them each
 * listing method returns. It then links a requirement of a new user and campaign to the cron
 * schedule, turns on processing-issue mails for an operator address and reports the same failure
 * twice. A GreenMail SMTP server, started before and stopped after each test, receives the mails,
 * which are counted per recipient and read.
 */
package com.zallero.requester.service.schedule.impl;

import com.zallero.RequesterApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorsadex.service.schedule.ScheduleFailureHandler;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zallero.account.model.User;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.ChainVersion;
import com.zallero.requester.model.MachineCampaignSchedule;
import com.zallero.requester.model.Schedule;
import com.zallero.requester.model.ScheduledUploadRequirement;
import com.zallero.requester.model.enums.UserStatus;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.requester.service.account.IUserService;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.schedule.IMachineCampaignScheduleService;
import com.zallero.requester.service.schedule.IScheduledUploadRequirementService;
import com.zallero.requester.util.MailSender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.Environment;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Boots the whole application on a random port, so the autowired services are the application's
 * own beans.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class MachineCampaignScheduleServiceTest {

    /**
     * Spring's six-field cron form, seconds first: second 0 of minute 0 of every hour.
     */
    private static final String HOURLY = "0 0 * * * *";

    @Autowired
    private IMachineCampaignScheduleService scheduleService;

    @Autowired
    private IScheduledUploadRequirementService requirementService;

    @Autowired
    private ScheduleFailureHandler scheduleFailureHandler;

    @Autowired
    private ICampaignService campaignService;

    @Autowired
    private IUserService userService;

    @Autowired
    private IPreferenceService preferenceService;

    @Autowired
    private MailSender mailSender;

    @Autowired
    private Environment environment;

    private GreenMail smtp;

    @Before
    public void startMailSink() {
        // Listens on the port the application sends mail to, so the handler's mails land here; a
        // new server per test starts with no received mails.
        smtp = new GreenMail(new ServerSetup(environment.getRequiredProperty("spring.mail.port", Integer.class), null, "smtp"));
        smtp.start();
    }

    @After
    public void stopMailSink() {
        smtp.stop();
    }

    @Test
    public void dueCronScheduleIsListedAndItsFailureIsMailedOnceWithTheScheduleLink() throws Exception {
        long now = System.currentTimeMillis();
        // cron and deletedCron differ only in the deleted flag; legacy and ended have no cron
        // expression and a last schedule point one day after and one day before now.
        MachineCampaignSchedule cron = schedule(HOURLY, null, false);
        MachineCampaignSchedule deletedCron = schedule(HOURLY, null, true);
        MachineCampaignSchedule legacy = schedule(null, new Date(now + TimeUnit.DAYS.toMillis(1)), false);
        MachineCampaignSchedule ended = schedule(null, new Date(now - TimeUnit.DAYS.toMillis(1)), false);

        // Checked with contains rather than by size, since the lists may also hold schedules saved
        // by other tests.
        List<Long> cronIds = ids(scheduleService.getCronSchedulers());
        assertTrue(cronIds.contains(cron.getId()));
        assertFalse(cronIds.contains(deletedCron.getId()));
        assertFalse(cronIds.contains(legacy.getId()));
        List<Long> legacyIds = ids(scheduleService.getActualLegacy());
        assertTrue(legacyIds.contains(legacy.getId()));
        assertFalse(legacyIds.contains(ended.getId()));
        assertFalse(legacyIds.contains(cron.getId()));

        // The random suffix keeps the user name, email and titles distinct on each run against the
        // same database.
        String suffix = UUID.randomUUID().toString();
        User owner = new User();
        owner.setUsername("owner-" + suffix);
        owner.setEmail("owner-" + suffix + "@example.com");
        owner.setStatus(UserStatus.ACTIVE);
        owner = userService.save(owner);
        Campaign campaign = new Campaign();
        campaign.setTitle("Nightly prices " + suffix);
        campaign.setVersion(new ChainVersion());
        campaign = campaignService.save(campaign);
        ScheduledUploadRequirement requirement = new ScheduledUploadRequirement();
        requirement.setName("Prices " + suffix);
        requirement.setCampaign(campaign);
        requirement.setUser(owner);
        // The failure is reported by schedule id; the requirement linked here supplies the name,
        // owner and id that the mail is checked for below.
        requirement.setMachineCampaignSchedule(cron);
        requirement = requirementService.save(requirement);

        // the operators are mailed about processing issues too
        preferenceService.saveGlobalPreferenceValue(PreferenceKeys.NOTIFICATION_MAILS_KEY.name(), "ops@example.com");
        preferenceService.saveGlobalPreferenceValue(PreferenceKeys.NOTIFICATION_MAILS_SEND_PROCESSING_ISSUES_KEY.name(), true);
        try {
            // Confirms the operator address is read back before the failure is reported, so a
            // missing operator mail below points at the handler.
            assertEquals(Collections.singletonList("ops@example.com"), mailSender.getAdditionalEmailsForSendNotifications());
            // Reported twice with the same schedule and message; the counts of one below require
            // the second call to send no further mail.
            scheduleFailureHandler.handleMachineScheduleFailure(cron.getId(), new IllegalStateException("source offline"));
            scheduleFailureHandler.handleMachineScheduleFailure(cron.getId(), new IllegalStateException("source offline"));
        } finally {
            // Reset in finally so the switch does not stay on for later tests when the handler
            // throws or an assertion fails.
            preferenceService.saveGlobalPreferenceValue(PreferenceKeys.NOTIFICATION_MAILS_SEND_PROCESSING_ISSUES_KEY.name(), false);
        }

        assertEquals(1, mailsTo("ops@example.com").size());
        List<MimeMessage> mails = mailsTo(owner.getEmail());
        assertEquals(1, mails.size());
        // For a requirement named Prices abc, the subject must read: Scheduled upload "Prices abc"
        // failed on localhost.
        assertEquals("Scheduled upload \"" + requirement.getName() + "\" failed on localhost", mails.get(0).getSubject());
        String body = (String) mails.get(0).getContent();
        assertTrue(body, body.contains("Schedule: http://localhost:8080/secure/schedule/" + requirement.getId()));
        assertTrue(body, body.contains("source offline"));
        // Read again through the service, so the stored failed flag is checked rather than the
        // local object.
        assertTrue(requirementService.getById(requirement.getId()).isFailed());
    }

    /**
     * Hands back the object given to save, not a returned value, and the test reads its ids from
     * that object.
     */
    private MachineCampaignSchedule schedule(String cronExpression, Date lastSchedulePoint, boolean deleted) {
        Schedule schedule = new Schedule();
        schedule.setCronExpression(cronExpression);
        schedule.setLastSchedulePoint(lastSchedulePoint);
        MachineCampaignSchedule machineSchedule = new MachineCampaignSchedule();
        machineSchedule.setSchedule(schedule);
        machineSchedule.setDeleted(deleted);
        scheduleService.save(machineSchedule);
        return machineSchedule;
    }

    private static List<Long> ids(List<MachineCampaignSchedule> schedules) {
        return schedules.stream().map(MachineCampaignSchedule::getId).collect(Collectors.toList());
    }

    private List<MimeMessage> mailsTo(String email) throws Exception {
        List<MimeMessage> result = new ArrayList<>();
        for (MimeMessage mail : smtp.getReceivedMessages()) {
            // Matches on the first recipient only, so a mail sent to several addresses counts only
            // for the first of them.
            if (mail.getAllRecipients()[0].toString().equals(email)) {
                result.add(mail);
            }
        }
        return result;
    }
}
