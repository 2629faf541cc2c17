/*
 * Collects mail server, sender, template and alert-threshold settings into one bean with plain
 * getters. The mail login comes through SecureProperty, and the other values come through Value
 * placeholders. Only email.for.notification falls back, to null, when its key is undefined. The
 * info, warning and critical hit-return levels each pair a template name with a numeric threshold.
 * The bean also carries a worker notification batch size and a templates location loaded as a
 * Resource.
 */
package com.dorsadex.service.properties;

import com.dorsadex.secretmanagement.integration.SecureProperty;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
public class MailProperties {

    @Value("${mail.host}")
    private String host;

    @SecureProperty("mail.username")
    private String username;

    @SecureProperty("mail.password")
    private String password;

    @Value("${mail.port}")
    private Integer port;

    @Value("${from.email}")
    private String fromEmail;

    /**
     * The #{null} expression default makes this field null, not an empty string, when the key is
     * missing. Callers of getEmailForNotification therefore have to handle null.
     */
    @Value("${email.for.notification:#{null}}")
    private String emailForNotification;

    @Value("${server.domain}")
    private String serverDomain;

    @Value("${email.templates.directory}")
    private String templatesDirectory;

    @Value("${change.qualification.template.name}")
    private String changeQualificationTemplateName;

    @Value("${change.qualification.template.subject}")
    private String changeQualificationSubject;

    /**
     * Read from a client batch key rather than a mail key, yet exposed here as
     * getWorkerNotificationBatchSize.
     */
    @Value("${amazon.mturk.client.batch.send.worker.message.size}")
    private int workerNotificationBatchSize;

    /**
     * Uses a different key from templatesDirectory above, and Spring converts it to a Resource. A
     * prefix in the value, such as classpath: or file:, decides how the location is resolved.
     */
    @Value("${templates.directory}")
    private Resource templateDirectory;

    @Value("${additional.balance.notification.template.name}")
    private String additionalBalanceNotificationTemplateName;

    @Value("${balance.notification.subject}")
    private String balanceNotificationSubject;

    /**
     * These keys use underscores and camel case, unlike the dotted keys above. They must appear
     * spelled exactly this way in the configuration.
     */
    @Value("${info_hitReturnLevel_template}")
    private String infoTemplate;

    @Value("${warning_hitReturnLevel_template}")
    private String warningTemplate;
    @Value("${critical_hitReturnLevel_template}")
    private String criticalTemplate;

    @Value("${mailSubject}")
    private String hitReturnSubject;

    @Value("${assignment_return_template}")
    private String assignmentReturnTemplate;

    /**
     * Thresholds for the info, warning and critical levels. Each one matches the template of the
     * same level above.
     */
    @Value("${info_hitReturnLevel}")
    private Long infoHitReturnPercentage;

    @Value("${warning_hitReturnLevel}")
    private Long warningHitReturnPercentage;

    @Value("${critical_hitReturnLevel}")
    private Long criticalHitReturnPercentage;

    public String getHost() {
        return host;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public Integer getPort() {
        return port;
    }

    public String getInfoTemplate() {
        return infoTemplate;
    }

    public String getWarningTemplate() {
        return warningTemplate;
    }

    public String getCriticalTemplate() {
        return criticalTemplate;
    }

    public String getHitReturnSubject() {
        return hitReturnSubject;
    }

    public String getAssignmentReturnTemplate() {
        return assignmentReturnTemplate;
    }

    public Long getInfoHitReturnPercentage() {
        return infoHitReturnPercentage;
    }

    public Long getWarningHitReturnPercentage() {
        return warningHitReturnPercentage;
    }

    public Long getCriticalHitReturnPercentage() {
        return criticalHitReturnPercentage;
    }

    public String getFromEmail() {
        return fromEmail;
    }

    public String getEmailForNotification() {
        return emailForNotification;
    }

    public String getServerDomain() {
        return serverDomain;
    }

    public String getTemplatesDirectory() {
        return templatesDirectory;
    }

    public String getChangeQualificationTemplateName() {
        return changeQualificationTemplateName;
    }

    public String getChangeQualificationSubject() {
        return changeQualificationSubject;
    }

    public int getWorkerNotificationBatchSize() {
        return workerNotificationBatchSize;
    }

    public Resource getTemplateDirectory() {
        return templateDirectory;
    }

    public String getAdditionalBalanceNotificationTemplateName() {
        return additionalBalanceNotificationTemplateName;
    }

    public String getBalanceNotificationSubject() {
        return balanceNotificationSubject;
    }
}
