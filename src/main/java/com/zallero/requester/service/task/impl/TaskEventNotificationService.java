/*
 * Turns incoming task event notifications into stored event notification records and applies their
 * side effects. saveNotifications works in two passes. The first pass resolves each notification's
 * task, appends a HIT event where the type calls for one, and parses the event time. It throws
 * TaskNotificationException at the first unknown task or unparsable time. Only after every
 * notification passes does the second pass save each record, create a mail event for returns, and
 * delete the assignment for returns and abandonments. The method runs in one transaction, and the
 * second pass holds a lock on the class.
 */
package com.zallero.requester.service.task.impl;

import com.zallero.requester.model.AwsEventNotification;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitEvent;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.enums.AwsEventType;
import com.zallero.requester.model.enums.AwsHitEventType;
import com.zallero.requester.service.event.IMailEventGenerationService;
import com.zallero.requester.service.task.IEndpointTaskAssignmentService;
import com.zallero.requester.service.task.IEndpointTaskService;
import com.zallero.requester.service.task.IHitDataItemLogService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.task.ITaskEventNotificationService;
import com.zallero.requester.service.task.exception.TaskNotificationException;
import com.zallero.requester.service.task.model.TaskNotificationEventDTO;
import com.zallero.dorsadex.repository.task.ITaskEventNotification;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TaskEventNotificationService implements ITaskEventNotificationService {

    // Logger
    private static final Logger logger = LoggerFactory.getLogger(TaskEventNotificationService.class);

    /**
     * The quoted 'Z' matches a literal Z character rather than an offset. Because the formatter
     * has no zone set, the text is read in the JVM default zone.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

    private final ITaskEventNotification taskEventNotification;
    private final IMailEventGenerationService mailEventGenerationService;
    private final IHitService hitService;
    private final IHitDataItemLogService hitDataItemLogService;
    private final IEndpointTaskAssignmentService taskAssignmentService;
    private final IEndpointTaskService endpointTaskService;

    /**
     * All collaborators come in through the constructor and are stored in final fields.
     */
    @Autowired
    public TaskEventNotificationService(IMailEventGenerationService mailEventGenerationService,
        IHitService hitService, IHitDataItemLogService hitDataItemLogService,
        IEndpointTaskAssignmentService taskAssignmentService, IEndpointTaskService endpointTaskService,
        ITaskEventNotification taskEventNotification) {
        this.mailEventGenerationService = mailEventGenerationService;
        this.hitService = hitService;
        this.hitDataItemLogService = hitDataItemLogService;
        this.taskAssignmentService = taskAssignmentService;
        this.endpointTaskService = endpointTaskService;
        this.taskEventNotification = taskEventNotification;
    }

    @Override
    @Transactional
    public void saveNotifications(List<TaskNotificationEventDTO> notifications) throws TaskNotificationException {
        List<AwsEventNotification> events = new ArrayList<>();
        for (TaskNotificationEventDTO taskNotification : notifications) {

            // The "awsHitEvents" association is loaded eagerly so updateHitEvents can append to
            // the HIT's event collection.
            EndpointTask endpointTask = endpointTaskService.getByNativeId(taskNotification.getHitId(), "awsHitEvents");
            // A missing task, or a task without a HIT, aborts the whole batch. By that point,
            // earlier notifications in the list have already had their HIT events handed to
            // hitService.
            if (endpointTask == null || endpointTask.getAwsHit() == null) {
                logger.warn("HIT with ID {} does not exist", taskNotification.getHitId());
                throw new TaskNotificationException();
            }
            AwsHit hit = endpointTask.getAwsHit();
            AwsEventNotification awsEventNotification = new AwsEventNotification();

            // Set event type
            AwsEventType eventType = AwsEventType.fromValue(taskNotification.getEventType());
            // updateHitEvents does nothing for a null event type.
            awsEventNotification.setEventType(eventType);

            // Update list of hit events
            updateHitEvents(eventType, hit, taskNotification.getWorkerId(), taskNotification.getAssignmentId());

            // Parse event time
            try {
                // Joda reports parse failures as IllegalArgumentException, which is rethrown here
                // as the service's checked exception.
                awsEventNotification.setEventTime(DATE_FORMAT.parseDateTime(taskNotification.getEventTime()).toDate());
            } catch (IllegalArgumentException e) {
                logger.error("Unable to parse date: {}", taskNotification.getEventTime(), e);
                throw new TaskNotificationException();
            }
            awsEventNotification.setHitTypeId(taskNotification.getHitTypeId());

            awsEventNotification.setHit(hit);
            awsEventNotification.setAssignmentId(taskNotification.getAssignmentId());
            awsEventNotification.setWorkerId(taskNotification.getWorkerId());

            events.add(awsEventNotification);
        }

        // Locking on the class object serializes this phase across every thread and instance in
        // the JVM.
        synchronized (TaskEventNotificationService.class) {

            for (AwsEventNotification event : events) {
                taskEventNotification.saveOrUpdate(event);
                logger.info("Save {} awsEventNotification from worker {}", event.getEventType(), event.getWorkerId());
                // For each event, the notification is saved first, then the return mail is
                // generated, then the assignment is removed.
                generateReturnedHitMailEvent(event);
                removeReturnedTaskAssignments(event);
            }
        }
    }

    /**
     * Only accepted, returned and submitted events add a HIT event. Any other type, such as
     * abandoned, leaves the HIT unchanged. The stored time is the server's current time, not the
     * notification's event time.
     */
    private void updateHitEvents(AwsEventType eventType, AwsHit hit, String workerIdStr, String assignmentId) {
        if (eventType != null) {
            AwsHitEvent hitEvent = new AwsHitEvent();
            hitEvent.setEventTime(new Date());
            hitEvent.setWorkerId(workerIdStr);

            boolean eventFound = true;
            switch (eventType) {
            case ASSIGNMENT_ACCEPTED:
                hitEvent.setEventType(AwsHitEventType.ACCEPTED);
                break;
            case ASSIGNMENT_RETURNED:
                hitEvent.setEventType(AwsHitEventType.RETURNED);
                // create return item log
                hitDataItemLogService.createReturn(hit, assignmentId, workerIdStr);
                break;
            case ASSIGNMENT_SUBMITTED:
                hitEvent.setEventType(AwsHitEventType.SUBMITTED);
                break;
            default:
                eventFound = false;
                break;
            }

            // store present event in hit
            if (eventFound) {
                hitEvent.setHit(hit);
                // The event is appended to the eagerly loaded collection, and the whole HIT is
                // saved.
                hit.getAwsHitEvents().add(hitEvent);
                hitService.saveOrUpdate(hit);
            }
        }
    }

    private void generateReturnedHitMailEvent(AwsEventNotification event) {
        if (AwsEventType.ASSIGNMENT_RETURNED == event.getEventType()) {
            mailEventGenerationService.createHitReturnMailEvent(event);
        }
    }

    private void removeReturnedTaskAssignments(AwsEventNotification event) {
        // Both returned and abandoned events delete the assignment, but only returned events
        // produce a mail event.
        if (event.getEventType() == AwsEventType.ASSIGNMENT_RETURNED
            || event.getEventType() == AwsEventType.ASSIGNMENT_ABANDONED) {
            taskAssignmentService.deleteAssignment(event.getAssignmentId());
        }
    }
}
