/*
 * Turns an assignment-return notification for a hit into queued mail events for the active users
 * who have opted in. Each user gets two independent checks. The percentage check compares the
 * run's returned-hit share before and after this notification against three per-user thresholds.
 * The absolute check fires when the hit's count of RETURNED events equals the user's own
 * threshold. Each match registers a mail event whose parameters are packed by createJSONParams
 * into a JSON string array, which MailNotificationSendService later decodes and sends.
 */
package com.zallero.requester.service.event.impl;

import com.zallero.account.model.Preference;
import com.zallero.account.model.User;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.requester.model.AwsEventNotification;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitEvent;
import com.zallero.requester.model.EventObjectEntity;
import com.zallero.requester.model.MailEventParams;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.AwsHitEventType;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.EventTrackingLevelType;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.requester.service.account.IUserService;
import com.zallero.requester.service.event.IEventTrackingService;
import com.zallero.requester.service.event.IMailEventGenerationService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.google.common.primitives.Ints;
import com.dorsadex.service.properties.MailProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.fraction.Fraction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("mailEventGenerationService")
public class MailEventGenerationService implements IMailEventGenerationService {

    private static final Logger logger = LoggerFactory.getLogger(MailEventGenerationService.class);

    @Autowired
    private IUserService userService;

    @Autowired
    private IHitService hitService;

    @Autowired
    private IRunService runService;

    @Autowired
    private IEventTrackingService eventTrackingService;

    @Autowired
    private IPreferenceService preferenceService;

    /**
     * Supplies the per-user info, warning and critical return levels, read as whole percentages
     * and divided by 100 in getEventLevel.
     */
    @Autowired
    private MailNotificationUtils mailReturnUtils;

    @Autowired
    private MailProperties mailProperties;


    @Override
    public void createHitReturnMailEvent(AwsEventNotification awsEvent) {
        logger.debug("Return hit event generation for hit #{}", awsEvent.getHit().getUuid());
        Run run = awsEvent.getHit().getRun();
        List<User> activeUsers = userService.getActiveUsers();
        // Each user is handled on their own, so one user's preferences never affect whether
        // another user gets an event.
        for (User user : activeUsers) {
            createReturnedAssignmentEventsForUser(awsEvent, run, user);
        }
    }


    private void createReturnedAssignmentEventsForUser(AwsEventNotification awsEvent, Run run, User user) {
        logger.debug("Sending returned assignments event to user {} for task {}.", user, awsEvent.getHit());
        Preference preference = preferenceService.getUserPreference(user, PreferenceKeys.MAIL_HIT_RETURN_NOTIFICATION.toString());
        // Only the presence of the preference turns the percentage check on; its value is not
        // read.
        if (preference != null) {
            createPercentageBasedEvent(awsEvent, user, run);
        }

        preference = preferenceService.getUserPreference(user, PreferenceKeys.MAIL_ASSIGNMENT_RETURN_NOTIFICATION.toString());
        if (preference != null) {
            // The threshold comes from a separate preference key, so the on/off preference and the
            // number can be set independently.
            preference = preferenceService.getUserPreference(user, PreferenceKeys.MAIL_ASSIGNMENT_RETURN_NOTIFICATION_THRESHOLD.toString());
            Long threshold = preference.getLongValue();
            createAbsoluteAssignmentReturnEvent(awsEvent.getHit(), user, run, threshold);
        }
    }

    private void createAbsoluteAssignmentReturnEvent(AwsHit hit, User user, Run run, long numberOfReturnedAssignmentsThreshold) {
        int numberOfReturnedAssignments = calculateNumberOfReturnedAssignments(hit);
        // Exact equality makes the event fire only at the moment the count reaches the threshold:
        // with threshold 3, counts of 2 and 4 produce nothing and a count of 3 produces one event.
        if (numberOfReturnedAssignmentsThreshold == numberOfReturnedAssignments) {
            EventObjectEntity eventObject = new EventObjectEntity(hit.getId(), AwsHit.class.getSimpleName());

            String params = createJSONAssignmentReturnParams(run, hit, numberOfReturnedAssignments, user);
            // Absolute-threshold events are always registered at ERROR level, unlike percentage
            // events whose level is computed.
            eventTrackingService.registerMailEvent(
                    "Assignment return mail send",
                    "Assignment return mail",
                    Collections.singletonList(eventObject),
                    EventTrackingLevelType.ERROR,
                    params);
            logger.info("Saved mail event for {} due to absolute assignment return threshold {}.", user, numberOfReturnedAssignmentsThreshold);
        }

    }

    /**
     * Counts the hit's events of type RETURNED, ignoring every other event type; an empty event
     * set gives 0.
     */
    private int calculateNumberOfReturnedAssignments(AwsHit hit) {
        Set<AwsHitEvent> awsHitEvents = hit.getAwsHitEvents();
        int numberOfReturnedAssignments = 0;
        for (AwsHitEvent event : awsHitEvents) {
            AwsHitEventType eventType = event.getEventType();
            if (eventType == AwsHitEventType.RETURNED) {
                numberOfReturnedAssignments++;
            }
        }
        return numberOfReturnedAssignments;
    }

    private void createPercentageBasedEvent(AwsEventNotification awsEvent, User user, Run run) {
        // The denominator must be positive: Fraction rejects a zero denominator, so a run with no
        // counted hits gets no percentage event.
        int overallHits = getOverallSubmissionQuantity(run);
        if (overallHits == 0) {
            logger.debug("No counted hits for run {}, percentage event skipped", run.getUuid());
            return;
        }

        // The current count is taken for the whole run, not just this hit, so the fraction is the
        // run-wide share of returned hits.
        int returnedHits = runService.countReturnedHitsForRun(run.getUuid()).intValue();
        // Fraction reduces its value, and percentageValue gives the share times 100: 3 returned of
        // 10 counted hits is 3/10, logged and mailed as 30.0.
        Fraction returnedPercentage = new Fraction(returnedHits, overallHits);

        // The earlier count is fetched with this notification's id and compared against the
        // current one as a before and after pair, as the debug line shows; checkedCast throws
        // IllegalArgumentException if the long does not fit in an int.
        int previouslyReturnedHits = Ints.checkedCast(runService.getPreviouslyReturnedHitCount(run.getUuid(), awsEvent.getId()));
        Fraction previouslyReturnedPercentage = new Fraction(previouslyReturnedHits, overallHits);

        logger.debug("Return percentage changed {}->{}", previouslyReturnedPercentage.percentageValue(), returnedPercentage.percentageValue());

        EventTrackingLevelType eventLevel = getEventLevel(user, returnedPercentage, previouslyReturnedPercentage);
        EventObjectEntity eventObject = new EventObjectEntity(awsEvent.getHit().getId(), AwsHit.class.getSimpleName());

        // The same percentageValue is both logged and passed into the mail template parameters as
        // text.
        String params = createJSONHitReturnParams(eventLevel, run, returnedPercentage.percentageValue(), user);
        eventTrackingService.registerMailEvent("Task return mail send", "Task return mail", Collections
                .singletonList(eventObject), eventLevel, params);
        logger.info("Saved mail event for {} with level {}", user, eventLevel);
    }

    /**
     * Returns a level only when this notification makes the share cross a threshold, meaning it is
     * now at or above the level but was below it before. Staying above a level adds nothing. For
     * example, with levels 10, 30 and 50, a move from 20% to 30% crosses only 30 and gives
     * WARNING, while a move from 30% to 40% gives null.
     */
    private EventTrackingLevelType getEventLevel(User user, Fraction returnedPercentage, Fraction previouslyReturnedPercentage) {
        EventTrackingLevelType eventLevel = null;

        Fraction criticalValue = new Fraction(mailReturnUtils.getCriticalHitReturnLevel(user), 100);
        // Levels are tested from highest to lowest, so a jump across several thresholds reports
        // only the highest. For example, with levels 10, 30 and 50, a move from 5% to 60% gives
        // ERROR.
        if (returnedPercentage.compareTo(criticalValue) >= 0 && previouslyReturnedPercentage.compareTo(criticalValue) < 0) {
            eventLevel = EventTrackingLevelType.ERROR;
        } else {
            Fraction warningLevel = new Fraction(mailReturnUtils.getWarningHitReturnLevel(user), 100);
            if (returnedPercentage.compareTo(warningLevel) >= 0 && previouslyReturnedPercentage.compareTo(warningLevel) < 0) {
                eventLevel = EventTrackingLevelType.WARNING;
            } else {
                Fraction infoLevel = new Fraction(mailReturnUtils.getInfoHitReturnLevel(user), 100);
                if (returnedPercentage.compareTo(infoLevel) >= 0 && previouslyReturnedPercentage.compareTo(infoLevel) < 0) {
                    eventLevel = EventTrackingLevelType.INFO;
                }
            }
        }

        //eventLevel can be null
        Object[] params = {user, returnedPercentage.percentageValue(), eventLevel};
        logger.debug("Event level for {} with percentage {} is {}", params);
        return eventLevel;
    }

    /**
     * Builds the denominator for the return percentage by adding up hit counts per processing
     * status for the run. Only DONE and the listed in-progress statuses count. For example,
     * DONE=8, REVIEWABLE=2 and an unlisted status with 5 gives 10.
     */
    private int getOverallSubmissionQuantity(Run run) {
        int sum = 0;
        Map<AwsHitProcessingStatusEnum, Long> map = hitService.getHitStatusForRuns(run.getUuid());
        for (Map.Entry<AwsHitProcessingStatusEnum, Long> entry : map.entrySet()) {
            AwsHitProcessingStatusEnum item = entry.getKey();
            Long value = entry.getValue();
            switch (item) {
                case DONE:
                    sum += value;
                    break;
                case PAUSED:
                case EXTENDING:
                case SUBMITTED:
                case ASSIGNMENT_READY:
                case REVIEWABLE:
                case REVIEWING:
                    // In-progress statuses still count toward the total but are logged as
                    // warnings, one line per status.
                    sum += value;
                    logger.warn("Item {} was not processed", item);
                    break;
                default:
                    // SKIP
            }
        }
        return sum;
    }
    
    /**
     * Names and values are filled in parallel lists whose positions must match, because
     * sendNotification pairs them by index. The subject is the configured prefix, then the run
     * title, then " .".
     */
    private String createJSONAssignmentReturnParams(Run run, AwsHit hit, int numberOfReturnedAssignments, User user) {
        MailEventParams mailEventParams = new MailEventParams();
        String[] emails = new String[]{user.getEmail()};
        mailEventParams.setToEmail(emails);
        mailEventParams.setSubject(
                mailProperties.getHitReturnSubject() + run.getTitle() + " ."
        );
        List<String> mailParams = new ArrayList<>();
        List<String> mailParamsNames = new ArrayList<>();
        // The account id is stored as text and travels as the sixth slot of the packed array.
        String accountId = String.valueOf(user.getAccount().getId());
        mailEventParams.setAccountId(accountId);

        mailParamsNames.add("run");
        mailParams.add(run.getTitle());
        mailParamsNames.add("hitId");
        mailParams.add(hit.getUuid());
        mailParamsNames.add("numberOfReturns");
        mailParams.add(Integer.toString(numberOfReturnedAssignments));
        mailEventParams.setTemplateParams(mailParams.toArray(new String[mailParams.size()]));
        mailEventParams.setTemplateParamsNames(mailParamsNames.toArray(new String[mailParamsNames.size()]));
        mailEventParams.setTemplate(mailProperties.getAssignmentReturnTemplate());
        return createJSONParams(mailEventParams);
    }

    private String createJSONHitReturnParams(EventTrackingLevelType type, Run run, Double percentage, User user) {
        MailEventParams mailEventParams = new MailEventParams();
        String[] emails = new String[1];
        emails[0] = user.getEmail();

        mailEventParams.setToEmail(emails);
        mailEventParams.setSubject(
                mailProperties.getHitReturnSubject() + run.getTitle() + " ."
        );
        List<String> mailParams = new ArrayList<>();
        List<String> mailParamsNames = new ArrayList<>();
        String accountId = String.valueOf(user.getAccount().getId());
        mailEventParams.setAccountId(accountId);

        mailParamsNames.add("run");
        mailParams.add(run.getTitle());
        mailParamsNames.add("percentage");
        mailParams.add(percentage.toString());
        mailEventParams.setTemplateParams(mailParams.toArray(new String[mailParams.size()]));
        mailEventParams.setTemplateParamsNames(mailParamsNames.toArray(new String[mailParamsNames.size()]));
        // The template follows the computed level. A null level matches none of the three checks,
        // so no template is set.
        if (type == EventTrackingLevelType.INFO) {
            mailEventParams.setTemplate(mailProperties.getInfoTemplate());
        }
        if (type == EventTrackingLevelType.WARNING) {
            mailEventParams.setTemplate(mailProperties.getWarningTemplate());
        }
        if (type == EventTrackingLevelType.ERROR) {
            mailEventParams.setTemplate(mailProperties.getCriticalTemplate());
        }
        return createJSONParams(mailEventParams);
    }

    /**
     * Packs the params into a six-element JSON string array in a fixed order: template, subject,
     * recipients, parameter names, parameter values, account id. The three array fields are
     * themselves JSON-encoded strings nested inside it. MailNotificationSendService.fromJSONParams
     * reads the slots by these same positions, so reordering must change both.
     */
    private String createJSONParams(MailEventParams mailEventParams) {
        List<String> params = new ArrayList<>();
        params.add(mailEventParams.getTemplate());
        params.add(mailEventParams.getSubject());
        params.add(GsonUtils.GSON.toJson(mailEventParams.getToEmail()));
        params.add(GsonUtils.GSON.toJson(mailEventParams.getTemplateParamsNames()));
        params.add(GsonUtils.GSON.toJson(mailEventParams.getTemplateParams()));
        params.add(mailEventParams.getAccountId());
        return GsonUtils.GSON.toJson(params.toArray());
    }
}
