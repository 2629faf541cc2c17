package com.zallero.requester.service.event;

import com.zallero.requester.model.Template;

/**
 * Declares mail operations: a check over users with no arguments, a template send to one recipient
 * that reports success as a boolean, and a send of an issue description.
 */
public interface IMailNotificationSendService {

    void checkUsersForNotification();

    boolean sendTemplateMessage(Template template, String recipient, String comment);

    void sendEmailProcessingIssues(String issueDescription);

}
