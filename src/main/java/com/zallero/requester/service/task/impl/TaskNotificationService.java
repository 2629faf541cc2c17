/*
 * Records and tracks notifications telling workers that new tasks exist for a run.
 * createTaskNotification builds a TaskNotification from a run's question and the crowd's license,
 * renders its message from the question's notify template with a search link, and saves it; getNew
 * then returns notifications still in NEW status, lowest id first. markWorkerNotificationAsSent
 * adds one sent record per worker, and markRunNotificationAsSent or skipNotificationDispatch set a
 * notification to DONE, the former also deleting those per-worker records. All persistence goes
 * through the task notification repository, which also backs the inherited base service
 * operations.
 */
package com.zallero.requester.service.task.impl;

import com.zallero.account.model.endpoint.MturkEndpointConfig;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.dto.QualificationRequirementDTO;
import com.zallero.requester.model.QualificationRequirement;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.SentTaskNotification;
import com.zallero.requester.model.TaskNotification;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.notification.ITaskNotificationService;
import com.zallero.requester.service.qualification.IQualificationService;
import com.zallero.requester.service.template.IFreemarkerTemplateService;
import com.zallero.requester.service.template.ITemplateService;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.repository.task.ITaskNotificationRepository;

import freemarker.template.Template;

import java.net.URLEncoder;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class TaskNotificationService extends BaseService<TaskNotification, Long> implements ITaskNotificationService {

    private static final Logger logger = LoggerFactory.getLogger(TaskNotificationService.class);

    /**
     * Fixed subject given to every notification created here; only the message body varies, coming
     * from the template.
     */
    private static final String MESSAGE_SUBJECT = "New tasks are available for you!";
    /**
     * Key under which the search link is put in the template model, so templates must use this
     * name; the key is absent when no search URL is configured.
     */
    private static final String SEARCH_LINK_PARAM = "SEARCH_LINK";

    @Autowired
    private ITaskNotificationRepository taskNotificationRepository;

    @Autowired
    private IFreemarkerTemplateService freemarkerTemplateService;

    @Autowired
    private ITemplateService templateService;

    @Autowired
    private IQualificationService qualificationService;

    @Override
    protected ITaskNotificationRepository getRepository() {
        return taskNotificationRepository;
    }

    @Override
    public List<TaskNotification> getNew() {
        // Selects notifications in NEW status and sorts them by ascending id, so callers get the
        // lowest id first.
        SimpleCriteriaBuilder criteria = new SimpleCriteriaBuilder();

        criteria.add(SimpleCriteriaBuilder.Expression.forName("status")
                .eq(TaskNotification.NotificationStatus.NEW));

        criteria.addOrder(SimpleCriteriaBuilder.Expression.forName("id")
                .order(SimpleCriteriaBuilder.Order.ASCENDING));

        return taskNotificationRepository.findAll(criteria);
    }

    @Override
    public void createTaskNotification(Run run, Crowd crowd) {
        Question question = run.getQuestion();
        // Without a question or a notify template there is nothing to render, so the method
        // returns without saving anything.
        if (question == null || question.getNotifyTemplate() == null) {
            return;
        }
        logger.debug("Adding notification about hit creation, crowd: '{}', question: '{}'", crowd, question);

        TaskNotification taskNotification = new TaskNotification();
        taskNotification.setRunUUID(run.getUuid());
        taskNotification.setSandboxInd(run.isSandboxInd());
        taskNotification.setKeywords(question.getKeywords());
        // This runs before the try block, so a crowd without a license fails the whole call with
        // an exception instead of being logged and skipped.
        taskNotification.setLicenseUUID(crowd.getLicense().getUuid());

        taskNotification.setSubject(MESSAGE_SUBJECT);

        taskNotification.setQuestion(question);
        // Requirements are resolved against both the question and the crowd, then stored on the
        // notification as a list of DTOs.
        Set<QualificationRequirement> actualQualificationRequirements = qualificationService.getActualQualificationRequirementsForCrowd(question, crowd, true);
        final List<QualificationRequirementDTO> requirements = QualificationRequirementDTO.convertToDto(actualQualificationRequirements, false);
        taskNotification.setQualificationRequirements(requirements);
        taskNotification.setSchedule(question.getTaskNotificationSchedule());

        Map<String, Object> templateParameters = new HashMap<>();
        // From here on any failure, whether in encoding, template lookup, rendering or saving, is
        // logged and swallowed, so the notification is not saved and the caller is not told.
        try {
            MturkEndpointConfig endpointConfig = crowd.getLicense().getEndpointConfig();
            // Sandbox runs use the sandbox search URL, others production; the keywords are
            // form-encoded and appended directly, e.g. URL S and keywords "image tagging" give S
            // followed by "image+tagging". Null keywords make the encode call throw, which the
            // catch below logs.
            final String searchLink = run.isSandboxInd() ? endpointConfig.getSandboxSearchUrl() : endpointConfig.getProductionSearchUrl();
            if (StringUtils.isNotBlank(searchLink)) {
                String encodedLink = searchLink + URLEncoder.encode(taskNotification.getKeywords(), "UTF-8");
                templateParameters.put(SEARCH_LINK_PARAM, encodedLink);
            }

            Template template = freemarkerTemplateService.getTemplate(question.getNotifyTemplate().getContent());
            String notificationMessage = templateService.processTemplateIntoString(template, templateParameters);
            taskNotification.setMessage(notificationMessage);

            taskNotificationRepository.saveOrUpdate(taskNotification);
            logger.info("Added HIT availability notification {} for step '{}'", taskNotification, run.getUuid());
        } catch (Exception ex) {
            logger.error("Can't add task notification due to exception", ex);
        }

    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void markWorkerNotificationAsSent(Long taskNotificationId, Collection<String> workerIds) {
        TaskNotification notification = taskNotificationRepository.getById(taskNotificationId);

        // Adds one record per worker id given; duplicate ids in the collection, or ids already
        // recorded earlier, are not filtered here.
        for (String workerId : workerIds) {
            SentTaskNotification sentNotification = new SentTaskNotification(notification, workerId);
            notification.addSentNotification(sentNotification);
        }

        taskNotificationRepository.merge(notification);

        logger.debug("Registered sent notifications from run '{}' to workers {}", notification.getRunUUID(), workerIds);
    }

    @Override
    public int markRunNotificationAsSent(Long taskNotificationId) {
        // Closes the notification with status DONE and the current time as completion date, then
        // deletes its per-worker sent records and returns the count that the repository's removal
        // reports.
        TaskNotification notification = taskNotificationRepository.getById(taskNotificationId);
        notification.setStatus(TaskNotification.NotificationStatus.DONE);
        notification.setDispatchCompletionDate(new Date());

        int sentNotiticationsTotal = taskNotificationRepository.removeSentNotificationRecords(taskNotificationId);
        return sentNotiticationsTotal;
    }

    @Override
    @Transactional(readOnly = true)
    public Date getLatestNotificationDispatchDateByQuestion(Long questionId) {
        return taskNotificationRepository.getLatestNotificationDispatchDateByQuestion(questionId);
    }

    @Override
    public void skipNotificationDispatch(Long notificationId) {
        TaskNotification notification = taskNotificationRepository.getById(notificationId);
        notification.setStatus(TaskNotification.NotificationStatus.DONE);
        taskNotificationRepository.merge(notification);
    }
}
