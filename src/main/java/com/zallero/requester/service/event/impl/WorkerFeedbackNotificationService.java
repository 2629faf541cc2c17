/*
 * Emails worker feedback about a task to users of the account. Starting from the feedback's hit
 * uuid, it finds the hit's run and the run's creator. It then checks each account user's
 * preferences: the user must have opted in to worker feedback. A user who also set the own-task
 * flag only gets mail for runs they created. Each recipient gets one templated mail at the address
 * stored in their feedback-email preference, and the whole pass runs in a read-only transaction.
 */
package com.zallero.requester.service.event.impl;

import com.zallero.account.model.Account;
import com.zallero.account.model.Preference;
import com.zallero.account.model.User;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.account.IAccountService;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.requester.service.account.IUserService;
import com.zallero.requester.service.event.IWorkerFeedbackNotificationService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.util.MailSender;
import com.zallero.worker.model.WorkerFeedback;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WorkerFeedbackNotificationService implements IWorkerFeedbackNotificationService {

    private static final Logger logger = LoggerFactory.getLogger(WorkerFeedbackNotificationService.class);

    @Autowired
    private MailSender mailSender;

    @Autowired
    private IAccountService accountService;

    @Autowired
    private IUserService userService;

    @Autowired
    private IHitService hitService;

    @Autowired
    private IPreferenceService preferenceService;

    @Override
    @Transactional(readOnly = true)
    public void sendNotifications(WorkerFeedback feedback) {
        String hitUuid = feedback.getHitId();
        // A null or blank hit id ends the call before any lookup, so nothing is sent.
        if (StringUtils.isBlank(hitUuid)) {
            logger.info("HitId is null. Notification won't be sent.");
            return;
        }

        // The run's creator decides the own-task rule in the condition below.
        Run run = hitService.getByUUID(hitUuid).getRun();
        User createdBy = run.getCreatedBy();
        // Every user of the account returned here is a candidate recipient.
        Account account = accountService.getAccount();

        for (User user : account.getUsers()) {
            Preference sendWorkerFeedback
                    = preferenceService.getUserPreference(
                            user, PreferenceKeys.IS_SEND_WORKER_FEEDBACK.name());
            Preference sendMyTaskWorkerFeedback
                    = preferenceService.getUserPreference(
                            user, PreferenceKeys.IS_SEND_MY_TASK_WORKER_FEEDBACK.name());

            // A user qualifies when the general flag exists and is true, and in addition either
            // created the run or has the own-task flag absent or false. For example, general true
            // with own-task true qualifies only the creator, while general true with own-task
            // absent qualifies the user for any run.
            if (sendWorkerFeedback != null
                    && sendWorkerFeedback.getBooleanValue()
                    && (createdBy.equals(user)
                    || sendMyTaskWorkerFeedback == null
                    || !sendMyTaskWorkerFeedback.getBooleanValue())) {
                // Parameters are rebuilt for each qualifying user; the worker appears as name
                // followed by the native worker id in brackets.
                Map<String, Object> templateParameters = new HashMap<>();
                templateParameters.put(
                        "worker",
                        feedback.getName() + " (" + feedback.getNativeWorkerId() + ")");
                templateParameters.put("task", run.getTitle());
                templateParameters.put("message", feedback.getFixedMessage());

                // An opted-in user without WORKER_FEEDBACK_EMAILS_KEY is skipped, and the mail
                // loop goes on for the remaining users.
                Preference emailPreference = preferenceService
                        .getUserPreference(user, PreferenceKeys.WORKER_FEEDBACK_EMAILS_KEY.name());
                if (emailPreference == null) {
                    logger.info("Worker feedback emails preference is missing for a user. Notification won't be sent to that user.");
                    continue;
                }
                // The stored string is passed as the single recipient address.
                String email = emailPreference.getStringValue();

                // No attachments are passed, and the subject is the feedback subject prefixed with
                // "FEEDBACK: ".
                mailSender.sendMessage(
                        "WorkerFeedbackNotification.txt",
                        "FEEDBACK: " + feedback.getSubject(),
                        email,
                        templateParameters,
                        null,
                        null,
                        mailSender.getMailSender());
            }
        }
    }

    public IPreferenceService getPreferenceService() {
        return preferenceService;
    }

    /**
     * Replaces the preference service that sendNotifications and getPreferenceService use, in
     * place of the autowired one.
     */
    public void setPreferenceService(IPreferenceService preferenceService) {
        this.preferenceService = preferenceService;
    }
}
