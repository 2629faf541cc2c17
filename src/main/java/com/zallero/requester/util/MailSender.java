/*
 * Spring service that sends plain-text mail through the injected JavaMailSender, usually after
 * rendering a FreeMarker template from the configured template directory. Public entry points
 * build the recipients and template parameters, then call the template overload of sendMessage.
 * That overload renders the text and hands it to the text overload, which validates the address,
 * builds the MIME message and sends it. Recipient lists come from global or user preferences, with
 * the configured notification address appended. Failures are logged and reported as false rather
 * than thrown.
 */
package com.zallero.requester.util;

import com.zallero.account.model.Account;
import com.zallero.account.model.License;
import com.zallero.account.model.Preference;
import com.zallero.account.model.User;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.requester.service.template.ITemplateService;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.dorsadex.service.properties.ApplicationPropertiesBean;
import com.dorsadex.service.properties.MailProperties;

import freemarker.cache.TemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataSource;
import javax.mail.internet.MimeMessage;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;
import org.springframework.ui.freemarker.SpringTemplateLoader;

@Service( value = "mailSenderService" )
public class MailSender {
    private static final Logger logger = LoggerFactory.getLogger(MailSender.class);

	private static final String TEMPLATE_WRONG_PROXY_SETTINGS_NOTIFICATION = "WrongProxySettingsNotification.txt";

    private static final String TEMPLATE_SCHED_UPLOAD_ERROR_NOTIFICATION = "ScheduledUploadError.txt";

    /**
     * The only sender in use; getMailSender returns it for every send in this class.
     */
    @Autowired
    @Qualifier( value = "mailSender" )
    private JavaMailSender defaultSender;


    @Autowired
    private MailProperties mailProperties;

    @Autowired
    private ApplicationPropertiesBean applicationProperties;

    @Autowired
    private IPreferenceService preferenceService;

    @Autowired
    private ITemplateService templateService;

    /**
     * Returns false without sending when the balance is blank. Each address from the user's
     * balance preference gets its own mail. The loop stops at the first failed send, so earlier
     * recipients may already have mail, and an empty recipient list yields true.
     */
    public boolean sendMessage(User user, String balance) {
    	if (StringUtils.isBlank(balance)) {
    		return false ;
    	}
        JavaMailSender sender = getMailSender();
		for (String email : getAdditionalEmailsForSend(user)) {
			boolean b = sendBalanceNotificationMessage(mailProperties.getAdditionalBalanceNotificationTemplateName(), email, user, balance, sender);
            if (! b) {
                return false ;
            }
        }
		return true ;
    }

    public boolean sendEmail(String body, String subject, String email) {
        JavaMailSender sender = getMailSender();

        // Passes null attachments, so the message is built in non-multipart mode.
        return sendMessage(body, subject, email, null, null, sender);
    }

    /**
     * Method sends notification email to all recipients
     *
     *
     * @param message - message body
     * @param subject - subject name
     * @param emailAddresses - set of emails
     */
    public void sendNotificationEmail(String subject, String message, Set<String> emailAddresses){
        // Adds to the caller's set, so the set must be mutable; because it is a set, the
        // configured address is not mailed twice if it is already present.
        if (StringUtils.isNotBlank(mailProperties.getEmailForNotification())) {
            emailAddresses.add(mailProperties.getEmailForNotification());
        }

        if (CollectionUtils.isNotEmpty(emailAddresses)) {
            for (String emailAddress : emailAddresses) {
                // The result of each send is ignored, so one failing address does not stop the
                // remaining ones.
                sendMessage(message, subject, emailAddress, null, null, getMailSender());
            }
        } else {
            logger.error("Task with processing issues, but not exist notification emails. Message : \n" + message);
        }
    }

    public String getApplicationUrl() {
        return applicationProperties.getApplicationUrl();
    }
    
    /**
     * Recipients come from getAdditionalEmailsForSendNotifications. When the notification
     * preference is off, nothing is sent and true is returned; otherwise the loop stops at the
     * first failure.
     */
    public boolean sendProxyValidationErrorMessageToUser(String configName) {
    	JavaMailSender sender = getMailSender();
		List<String> additionalEmailsForSend = getAdditionalEmailsForSendNotifications();
    	for (String email : additionalEmailsForSend) {
    		String subject = "Unable to access configured proxy";
    		HashMap<String, Object> templateParameters = new HashMap<>();
    		templateParameters.put("config_name", configName);
    		boolean isSent = sendMessage(TEMPLATE_WRONG_PROXY_SETTINGS_NOTIFICATION, subject, email, templateParameters, Collections.<Long, DataSource>emptyMap(), Collections.<Long, String>emptyMap(), sender);
    		if (!isSent) {
    			return false;
    		}
    	}
    	return true;    	
    }

    public boolean sendScheduledUploadErrorToUser(User user, Throwable t, String campaignName) {
        String email = user.getEmail();
        if (StringUtils.isBlank(email)) {
            logger.warn("Can't send error message to User id={} because email is empty.", user.getId());
            return false;
        }

        String subject = "Unable to start processing of the scheduled campaign \"" + campaignName + "\"";
        // Uses the root cause's message, so the mail shows the innermost error instead of the
        // messages of wrapping exceptions.
        String message = ExceptionUtils.getRootCauseMessage(t);
        logger.info("Sending error message to '{}': '{}'. Campaign name - '{}'.", email, message, campaignName);

        HashMap<String, Object> templateParameters = new HashMap<>();
        templateParameters.put("campaignName", campaignName);
        templateParameters.put("error_message", message);
        JavaMailSender sender = getMailSender();
        return sendMessage(TEMPLATE_SCHED_UPLOAD_ERROR_NOTIFICATION, subject, email, templateParameters, Collections.<Long, DataSource>emptyMap(), Collections.<Long, String>emptyMap(), sender);
    }

    public JavaMailSender getMailSender() {
        return defaultSender;
    }

    /**
     * Yields an empty list unless the boolean preference is true, and that preference defaults to
     * false. The global preference is split on commas with empty pieces dropped, but the entries
     * are not trimmed. The configured notification address is then appended even if it already
     * appears.
     */
    public List<String> getAdditionalEmailsForSendNotifications(){
        boolean sendNotificationEmails = preferenceService.getBooleanTypePreference(PreferenceKeys.NOTIFICATION_MAILS_SEND_PROCESSING_ISSUES_KEY , false);
        List<String> result = new ArrayList<String>();
        if (sendNotificationEmails) {
            Preference preferenceValue = preferenceService.getGlobalPreference(PreferenceKeys.NOTIFICATION_MAILS_KEY.toString());
            if(preferenceValue != null) {
                String prefEmail = preferenceValue.getStringValue();
                if(StringUtils.isNotBlank(prefEmail)) {
                    Iterable<String> emails = Splitter.on(',')
                            .omitEmptyStrings()
                            .split(prefEmail);
                    Iterables.addAll(result, emails);
                }
            }

            if(StringUtils.isNotBlank(mailProperties.getEmailForNotification())) {
                result.add(mailProperties.getEmailForNotification());
            }
        }
        return result ;
    }

    /**
     * Unlike the notification list, this one has no flag gating it. Tokens are trimmed and empty
     * ones dropped, so "a, ,b" yields two entries, before the configured notification address is
     * appended.
     */
    private List<String> getAdditionalEmailsForSend(User user){
    	Preference preferenceValue = preferenceService.getUserPreference(user, PreferenceKeys.BALANCE_EMAILS_KEY.name());
        if(preferenceValue == null) {
        	return Collections.emptyList();
        }
        String prefEmail = preferenceValue.getStringValue();
        if(prefEmail == null) 
            { return Collections.emptyList(); }
        String [] emails = org.springframework.util.StringUtils.tokenizeToStringArray(prefEmail, ",", true, true);
        List<String> result = new ArrayList<>(Arrays.asList(emails));
        if(StringUtils.isNotBlank(mailProperties.getEmailForNotification())) {
            result.add(mailProperties.getEmailForNotification());
        }
        return result ;
    }


    /**
     * Any exception from loading or rendering the template, or from sending, is logged and turns
     * into false. TemplateException is logged separately as a template that could not be resolved.
     */
    public boolean sendMessage( String templateName, String subject, String toEmail,
            Map<String, Object> templateParameters, Map<Long, DataSource> attachments, Map<Long, String> attachNames, JavaMailSender sender) {
    	boolean result = false;
    	try {
			Template template = getTemplate(templateName);
			
			String processedTemplateResult = templateService.processTemplateIntoString(template, templateParameters);
			
			result = sendMessage(processedTemplateResult, subject, toEmail, attachments, attachNames, sender);
			
		} catch (TemplateException e) {
			logger.error("Can't resolve template " + templateName, e);
		} catch (Exception e) {
        	logger.error("Can't send message: " +  e.getMessage(), e);
		}
    	return result;
    }
    
    
    /**
     * Returns false without using the sender when the address fails validation. Every exception
     * raised while building or sending is logged and also returns false.
     */
    public boolean sendMessage(String mailText, String subject, String toEmail, Map<Long, DataSource> attachments,
                               Map<Long, String> attachNames, JavaMailSender sender) {

        try {
            if (! EmailValidator.getInstance().isValid(toEmail)) {
                logger.warn("Can't send message: invalid e-mail address '" + toEmail + "'.");
                return false;
            }


            logger.info("Sending mail message to user '{}', subject='{}',\nmessage: '{}'", toEmail, subject, mailText);
            MimeMessage message = sender.createMimeMessage();
            // Attachments can only be added to a multipart message, so multipart mode is on
            // exactly when the attachment map is non-empty.
            boolean isMultipart = (attachments != null && !attachments.isEmpty());
            MimeMessageHelper helper = new MimeMessageHelper(message, isMultipart);
            helper.setTo(toEmail);
            helper.setText(mailText);
            helper.setFrom(mailProperties.getFromEmail());
            helper.setSubject(subject);

            // Attachments and names are joined by id. An entry is skipped when its DataSource is
            // null or its name is missing or empty.
            if (attachments != null && attachNames != null) {
                for (Map.Entry<Long, DataSource> entry : attachments.entrySet()) {
                    Long id = entry.getKey();
                    DataSource ds = entry.getValue();
                    String name = attachNames.get(id);

                    if (ds != null && StringUtils.isNotEmpty(name)) {
                        helper.addAttachment(name, ds);
                    }
                }
            }

            sender.send(message);
            logger.info("Successfully sent message to '" + toEmail + "' subject: '" + subject + "' message: '" + mailText + "' sender: " + sender);
            return true;
        } catch (Exception e) {
        	logger.error("Error during sending email: " +  e.getMessage(), e);
        	return false;
		}
    }

    /**
     * Prefers the local host's name and falls back to the scheme and host of the given URL only
     * when that lookup returns null or blank.
     */
    private String getDNS(String url) {
        String dns = getHostname();
        if (dns == null || dns.trim().length() == 0) {
            dns = extractDomain(url);
        }
        return dns;
    }

    private String extractDomain(String url) {
        String domain = url.toLowerCase().trim();
        if (domain.startsWith("http://")) {
            int end = domain.indexOf("/", 7);
            return end >= 0 ? domain.substring(0, end) : domain;
        } else {
        if (domain.startsWith("https://")) {
          int end = domain.indexOf("/", 8);
          return end >= 0 ? domain.substring(0, end) : domain;
        } else {
            int index = domain.indexOf("/");
            if (index >= 0) {
                return domain.substring(0, index);    
            }
        } 
		}
        return domain;
    }

    /**
     * A host name without a dot gets the configured server domain appended with no separator. The
     * result is prefixed with https, or null is returned if the lookup throws.
     */
    private String getHostname(){
        try {
            InetAddress address = InetAddress.getLocalHost();
            String hostname =  address.getHostName();
            if(!hostname.contains(".")){
                hostname = hostname + mailProperties.getServerDomain();
            }
            return "https://" + hostname;
        } catch (Exception e) {
        	logger.error("Error getting hostname", e);
            return null;
        }
    }


    private boolean sendBalanceNotificationMessage(String templateName, String email, User user, String balance, JavaMailSender sender) {
        Map<String, Object> templateParameters = new HashMap<>();
        templateParameters.put("username", user.getUsername());
        templateParameters.put("balance", balance);

        // These stay empty when the account, default license or endpoint config is missing. In
        // that case the license parameter reads "[(AccessKey=)]" and url is empty.
        String licenseName = "";
        String accessKey = "";
        String url = "";
        Account account = user.getAccount();
        if (account != null && account.getDefaultLicense() != null && account.getDefaultLicense().getEndpointConfig() != null) {
            License license = account.getDefaultLicense();
            licenseName = license.getName();
            accessKey = license.getEndpointConfig().getAccessKey();
            url = getDNS(license.getEndpointConfig().getNotificationDestinationUrl());
        }
        templateParameters.put("license", "[" + licenseName + "(AccessKey=" +accessKey+")]");
        templateParameters.put("url", url);

        return sendMessage(templateName, mailProperties.getBalanceNotificationSubject(), email, templateParameters, Collections.<Long, DataSource>emptyMap(), Collections.<Long, String>emptyMap(), sender);
    }

    /**
     * Builds a fresh FreeMarker configuration and loader on every call, so each call starts with
     * an empty template cache and reads the template from the directory again.
     */
    private Template getTemplate(String templateName) throws IOException {
        TemplateLoader templateLoader  = new SpringTemplateLoader(new DefaultResourceLoader(),
                mailProperties.getTemplateDirectory().getURL().toString());
        Configuration configuration = new Configuration(Configuration.VERSION_2_3_23);
        configuration.setTemplateLoader(templateLoader);

        return configuration.getTemplate(templateName);
    }

    public String getEmailForNotification() {
        return mailProperties.getEmailForNotification();
    }
}
