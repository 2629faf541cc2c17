/*
 * Handles failures of scheduled upload requirements. A requirement is found directly by id or
 * through a machine campaign schedule. On its first failure the handler logs it and emails the
 * configured additional addresses plus the owning user, unless that user disabled schedule-issue
 * notifications; each recipient's email is rendered in that recipient's own time zone. The failure
 * marker is then set to true in every case, so later failures of an already-failed requirement are
 * only logged at debug level.
 */
package com.dorsadex.service.schedule;

import com.zallero.account.model.User;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.requester.model.CampaignDataSource;
import com.zallero.requester.model.MachineCampaignSchedule;
import com.zallero.requester.model.ScheduledUploadRequirement;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.requester.service.account.ITimezoneService;
import com.zallero.requester.service.schedule.IMachineCampaignScheduleService;
import com.zallero.requester.service.schedule.IScheduledUploadRequirementService;
import com.zallero.requester.util.MailSender;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ScheduleFailureHandler {

    private static final Logger logger = LoggerFactory.getLogger(ScheduleFailureHandler.class);

    @Autowired
    private MailSender mailSender;

    @Autowired
    private IPreferenceService preferenceService;

    @Autowired
    private IScheduledUploadRequirementService requirementService;

    @Autowired
    private IMachineCampaignScheduleService scheduleService;

    @Autowired
    private ITimezoneService timezoneService;

    @Autowired
    private ScheduleFailureEmailGenerator emailGenerator;

    @Transactional
    public void handleMachineScheduleFailure(long machineCampaignScheduleId, Throwable cause) {
        // The schedule and requirement lookups are chained with no null checks before the
        // requirement is used.
        MachineCampaignSchedule schedule = scheduleService.getById(machineCampaignScheduleId);
        ScheduledUploadRequirement scheduledRequirement = requirementService.getByMachineCampaignSchedule(schedule);
        handleFailureForScheduledExecution(scheduledRequirement, null, cause);
    }

    @Transactional
    public void handleScheduleRequirementFailure(Long requirementId, Throwable cause) {
        // This overload has no file name and passes null, which reaches the template parameters.
        handleScheduleRequirementFailure(requirementId, null, cause);
    }

    @Transactional
    public void handleScheduleRequirementFailure(Long requirementId, String fileName, Throwable cause) {
        // A null id is ignored quietly: nothing is logged, emailed or marked.
        if (null != requirementId) {
            ScheduledUploadRequirement requirement = requirementService.getById(requirementId);
            handleFailureForScheduledExecution(requirement, fileName, cause);
        }
    }

    private void handleFailureForScheduledExecution(ScheduledUploadRequirement requirement, String fileName, Throwable cause) {
        // isFailed gates notification so that repeated failures do not send repeated emails.
        if (!requirement.isFailed()) {
            Long campaignId = requirement.getCampaign().getId();
            CampaignDataSource source = requirement.getCampaignDataSource();
            //produce error message
            logger.error("Failed to process campaign schedule (campaign id {}, source {})", campaignId, source, cause);
            //notify user
            User user = requirement.getUser();
            Map<String, TimeZone> emailsWithTimeZone = getNotificationEmailsWithTimeZones(user);
            // With no recipients, no email is rendered at all.
            if (!emailsWithTimeZone.isEmpty()) {
                try {
                    sendFailedScheduleNotification(requirement, fileName, emailsWithTimeZone, cause);
                } catch (Exception e) {
                    logger.error("Failed to send email notification", e);
                }
            }
        } else {
            logger.debug("Schedule {} already in failed state, so skipping notification", requirement);
        }
        // This runs in both branches, so an already-failed requirement is marked again.
        requirementService.changeFailureMarker(requirement.getId(), true);
    }

    private Map<String, TimeZone> getNotificationEmailsWithTimeZones(User user) {
        // Additional addresses always get the system time zone.
        List<String> additionalEmails = mailSender.getAdditionalEmailsForSendNotifications();
        TimeZone accountTimeZone = timezoneService.getSystemTimeZone();
        Map<String, TimeZone> res = new HashMap<>();
        for (String email : additionalEmails) {
            res.put(email, accountTimeZone);
        }
        if (user != null) {
            // The preference defaults to false, so a user is notified unless they explicitly
            // disabled it; a null user leaves only the additional addresses.
            boolean sendNotification = !preferenceService.getBooleanUserPreference(PreferenceKeys.MY_SCHEDULE_ISSUES_NOTIFICATION_DISABLED,
                    user, false);
            if (sendNotification) {
                TimeZone userTimeZone = timezoneService.getUserTimeZone(user);
                // Added after the additional addresses, so if the user's email is also in that
                // list, the user's zone replaces the system zone and only one email goes to that
                // address.
                res.put(user.getEmail(), userTimeZone);
            }
        }
        return res;
    }

    private void sendFailedScheduleNotification(ScheduledUploadRequirement req, String fileName,
                                                Map<String, TimeZone> emailsWithTimeZone, Throwable cause) throws Exception {
        logger.debug("Sending schedule {} failure email to {}", req.getId(), emailsWithTimeZone.keySet());

        // HashMap order is unspecified, so recipients are emailed in no fixed order; the email is
        // generated once per recipient because the timestamp depends on the zone.
        for (Map.Entry<String, TimeZone> emailEntry : emailsWithTimeZone.entrySet()) {
            String email = emailEntry.getKey();
            TimeZone timeZone = emailEntry.getValue();
            ScheduleFailureEmail emailContent = emailGenerator.generateEmail(req, fileName, timeZone, cause);
            // sendEmail takes the body first, then the subject, then the address.
            mailSender.sendEmail(emailContent.getBody(), emailContent.getSubject(), email);
        }
    }
}
