/*
 * Delivers queued mail events and ad hoc notifications through MailSender.
 * checkUsersForNotification reads the email events from the repository, unpacks the six-slot array
 * written by MailEventGenerationService.createJSONParams, and sends one templated message per
 * recipient. sendEmailProcessingIssues gathers recipients for a run's processing problems from a
 * global address list and the creator's own preference, then mails a plain subject and body built
 * by generateSubjectBody. sendTemplateMessage sends a stored template's content to a single
 * address.
 */
package com.zallero.requester.service.event.impl;

import com.zallero.account.model.Preference;
import com.zallero.account.model.User;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.requester.model.EventEntity;
import com.zallero.requester.model.MailEventParams;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.Template;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.requester.service.event.IEventEntityDtoService;
import com.zallero.requester.service.event.IMailNotificationSendService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.util.MailSender;
import com.zallero.dorsadex.repository.event.IEventTrackingRepository;
import com.zallero.dorsadex.utils.gson.GsonUtils;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class MailNotificationSendService implements IMailNotificationSendService {


    private static final Logger logger = LoggerFactory.getLogger(MailNotificationSendService.class);
    @Autowired
    private IEventTrackingRepository eventRepository;

    @Autowired
    @Qualifier("mailSenderService")
    private MailSender mailSender;

    @Autowired
    private IPreferenceService preferenceService;

    @Autowired
    private IRunService runService;
    
    @Autowired
    private IEventEntityDtoService eventEntityDtoService;

    /**
     * Runs in one transaction across all queued events; each event is decoded and sent in turn.
     */
    @Override
    @Transactional
    public void checkUsersForNotification() {
        List<EventEntity> list = eventRepository.getEmailEvents();
        for (EventEntity eventEntity : list) {
            MailEventParams mailEventParams = fromJSONParams(eventEntity.getJsonDataItemValues());
            // The email flag is cleared and saved only when every recipient's send succeeded; if
            // any send fails, the entity keeps its flag.
            if (sendNotification(mailEventParams)) {
                eventEntity.setEmailEvent(false);
                eventRepository.saveOrUpdate(eventEntity);
            }
        }
    }


    /**
     * Builds a deduplicated recipient set, since the HashSet drops an address that appears both in
     * the global list and as the creator. Any exception, including a malformed application URL, is
     * caught and logged, so callers never see a failure.
     */
    @Override
    @Transactional(readOnly = true)
    public void sendEmailProcessingIssues(String runUUID){
        try {
            Run run = runService.getByUUID(runUUID);
            Set<String> resultEmails = new HashSet<>();
            User creator = run.getCreatedBy();
        
            Preference preference  = preferenceService.getGlobalPreference(PreferenceKeys.NOTIFICATION_MAILS_SEND_PROCESSING_ISSUES_KEY.name());

            if(preference !=null && preference.getBooleanValue()){
            
                Preference preferenceValue = preferenceService.getGlobalPreference(PreferenceKeys.NOTIFICATION_MAILS_KEY.toString());
                if(preferenceValue != null){
                    String prefEmail = preferenceValue.getStringValue();
                    if(prefEmail != null){
                        // Splits the comma list, trimming tokens and dropping empty ones: "a@x,
                        // ,b@x" yields a@x and b@x.
                        String[] emails = StringUtils.tokenizeToStringArray(prefEmail,",",true,true);
                        resultEmails.addAll(Arrays.asList(emails));
                    }
                 
                }

            }
            // The creator is added independently of the global switch, so the creator can be
            // notified even when global processing-issue mails are off.
            Preference sendNotificationToCreator = preferenceService.getUserPreference(creator,PreferenceKeys.MY_TASK_FAILS_NOTIFICATION.name());
            if(sendNotificationToCreator != null && sendNotificationToCreator.getBooleanValue()){
                String creatorEmail  = creator.getEmail();
                if(org.apache.commons.lang3.StringUtils.isNotEmpty(creatorEmail) && !resultEmails.contains(creatorEmail) ){
                    resultEmails.add(creatorEmail);
                }
                
            }
            //sends email only if there is at least one recipient
            if(!resultEmails.isEmpty()){
                String link = mailSender.getApplicationUrl();
                URL url = new URL(link);

                Pair<String, String> subjBody = generateSubjectBody(run, link, url);
                mailSender.sendNotificationEmail(subjBody.getLeft(), subjBody.getRight(), resultEmails);
            }
        }catch (Exception e){
             logger.error("Error send email for run {}", runUUID,e);
        }
    }

    /**
     * Sends one message per recipient and keeps going after a failure, so the result is false if
     * any send failed even though the others were delivered. The name-to-value map is rebuilt from
     * the parallel arrays, paired by index, with the values array's length driving the loop.
     */
    private Boolean sendNotification(MailEventParams mailEventParams) {

        JavaMailSender sender = mailSender.getMailSender();
        Boolean isSuccess = true;

        for (String email : mailEventParams.getToEmail()) {
            Map<String, Object> templateParams = new HashMap<String, Object>();
            for (int i = 0; i < mailEventParams.getTemplateParams().length; i++) {
                templateParams.put(mailEventParams.getTemplateParamsNames()[i], mailEventParams.getTemplateParams()[i]);
            }
            boolean isSent = mailSender.sendMessage(
                    mailEventParams.getTemplate(),
                    mailEventParams.getSubject(),
                    email,
                    templateParams, Collections.emptyMap(), Collections.emptyMap(), sender);
            if (!isSent) {
                isSuccess = false;
            }
        }

        return isSuccess;
    }

    /**
     * A null or blank recipient returns false without sending; otherwise the address is trimmed
     * and the sender's result is returned.
     */
    @Override
    public boolean sendTemplateMessage(Template template, String subject, String recipient) {

        boolean result = false;

        if (org.apache.commons.lang3.StringUtils.isNotBlank(recipient)) {
            logger.debug("Sending template message to {}", recipient);
            JavaMailSender sender = mailSender.getMailSender();

            result = mailSender.sendMessage(
                    template.getContent(), subject, recipient.trim(), Collections.emptyMap(), Collections.emptyMap(), sender);
        }

        return result;
    }

    /**
     * Reverses createJSONParams slot by slot. Slots 2 to 4 are parsed a second time because they
     * hold nested JSON arrays. The account id slot is optional, so a five-slot array leaves it
     * unset.
     */
    private MailEventParams fromJSONParams(String jsonParams) {
        MailEventParams mailEventParams = new MailEventParams();
        String[] strArray = GsonUtils.GSON.fromJson(jsonParams, String[].class);
        mailEventParams.setTemplate(strArray[0]);
        mailEventParams.setSubject(strArray[1]);
        mailEventParams.setToEmail(GsonUtils.GSON.fromJson(strArray[2], String[].class));
        mailEventParams.setTemplateParamsNames(GsonUtils.GSON.fromJson(strArray[3], String[].class));
        mailEventParams.setTemplateParams(GsonUtils.GSON.fromJson(strArray[4], String[].class));
        if (strArray.length >= 6) {
            mailEventParams.setAccountId(strArray[5]);
        }
        return mailEventParams;
    }

    
     /**
      * Composite runs link to the business-process editor of the root run with the step's uuid as
      * subTaskUuid, and take the creator and start date from the root. Other runs link straight to
      * the task editor. Either way the body ends with the run's last recorded exception text.
      */
     private Pair<String, String> generateSubjectBody(Run run, String link, URL url) {
        String subject = "Processing issues on " + url.getHost() + " : ";

        StringBuilder body = new StringBuilder("Hi,\n");
        String resultLink = link ;
        if (run.isComposite()) {
            Run root = runService.getByUUID(run.getRootRunUUID());
            resultLink = resultLink+ "/secure/business-process/edit/"+root.getUuid()+"?subTaskUuid="+run.getUuid();
            body.append("Name BP : ").append(run.getCampaign().getTitle()).append("\n")
                    .append("Step name : ").append(run.getTitle()).append("\n")
                    .append("Link : ").append(resultLink).append("\n")
                    .append("Created by : ").append(root.getCreatedBy().getUsername()).append("\n")
                    .append("Created on : ").append(root.getStartDate())
                    .append("\n");
            subject +=" BP : "+ run.getCampaign().getTitle();
        } else {
            resultLink = resultLink+ "/secure/task/edit/"+run.getUuid();
            body.append("Name task : ").append(run.getTitle()).append("\n")
                    .append("Link : ").append(resultLink).append("\n")
                    .append("Created by : ").append(run.getCreatedBy().getUsername()).append("\n")
                    .append("Created on : ").append(run.getStartDate())
                    .append("\n");
            subject +=" Task : "+ run.getTitle();
        }


        String fullDescription = eventEntityDtoService.getLastException(run.getId());
        body.append("\n\n")
                .append(fullDescription)
                .append("\n\n");
        return new ImmutablePair<>(subject, body.toString());
    }
}
