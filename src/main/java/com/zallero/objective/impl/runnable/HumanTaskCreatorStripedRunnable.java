/*
 * Streams human tasks for a single run. run looks up the stream named by the striped object and
 * loads its run. It closes the stream or skips the pass depending on the run's state, then caps
 * the number of not-yet-submitted hits by the stream's interval type and hands that count to
 * submitTasks. submitTasks has the endpoint streaming service split hits between crowds and
 * refreshes hit types for each crowd. It re-creates endpoint tasks for hits that already have one,
 * submits the others in locked batches, and emails crowd notifications. setStripedObject must be
 * called before run.
 */
package com.zallero.objective.impl.runnable;

import com.zallero.crowdcontrol.util.ThreadUtils;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.StreamDescription;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.service.event.IEventTrackingFacade;
import com.zallero.requester.service.event.IMailNotificationSendService;
import com.zallero.requester.service.mes.IMultipleEndpointStreamingService;
import com.zallero.requester.service.run.IRunHitTypeService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.run.IStreamService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.dorsadex.model.mes.Crowd;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;
import com.dorsadex.concurrency.stripes.StripedProcessor;
import com.dorsadex.concurrency.stripes.dto.HumanTaskCreatorStripedObject;
import com.dorsadex.service.hazelcast.DistributedLocks;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class HumanTaskCreatorStripedRunnable implements StripedProcessor<HumanTaskCreatorStripedObject> {

  private static final Logger logger = LoggerFactory.getLogger(HumanTaskCreatorStripedRunnable.class);

  /**
   * Maximum number of new hits submitted under one acquisition of the run lock.
   */
  private static final int HIT_BATCH_SIZE = 20;

  private static final String CROWD_NOTIFICATION_SUBJECT = "New Tasks Available";

  @Autowired
  private IHitService hitService;

  @Autowired
  private IRunService runService;

  @Autowired
  private IMultipleEndpointStreamingService endpointStreamingService;

  @Autowired
  private IStreamService streamService;

  @Autowired
  private IMailNotificationSendService mailNotificationSendService;

  @Autowired
  private DistributedLocks distributedLocks;

  @Autowired
  private IRunHitTypeService runHitTypeService;

  @Autowired
  private IEventTrackingFacade eventTrackingFacade;

  private HumanTaskCreatorStripedObject stripedObject;

  @Override
  public void run() {
    StreamDescription stream = streamService.getById(stripedObject.getStreamId());
    try {
      Run run = runService.findAllRunDetailsByUUID(stream.getObjectUUID());

      if (run == null) {
        logger.warn("Null run for stream {}.", stream);
        streamService.closeStream(stream);
        return;
      }

      RunStatusEnum status = run.getStatus();
      String runUUID = run.getUuid();

      if (status == RunStatusEnum.RESUMING) {
        logger.trace("Streaming for run #{} skipped because of resume", runUUID);
        return;
      }


      // Draft runs keep their stream open whatever their status; other runs keep it only while
      // PROCESSING or PAUSE.
      if (status != RunStatusEnum.PROCESSING && status != RunStatusEnum.PAUSE && !run.isDraft()) {
        logger.trace("Closing stream for #{} because of status {}", runUUID, status);
        streamService.closeStream(stream);
        return;
      }

      if (run.isMachineTask()) {
        logger.error("Machine run stream description [runId={}]", runUUID);
        streamService.closeStream(stream);
        return;
      }

      int availableTaskToSubmit = hitService.getCountByStatus(run.getId(), AwsHitProcessingStatusEnum.NOT_SUBMITTED_STATUSES);
      // With nothing left to submit, the stream is closed only if the run is already marked
      // submitted or is a non-root run streaming immediately; otherwise the pass ends and the
      // stream stays open.
      if (availableTaskToSubmit == 0) {
        boolean submitted = Boolean.TRUE.equals(run.getSubmitted());
        boolean immediateNotRootSubmission = !run.isRootRun() && stream.getTimeIntervalType() == StreamDescription.TimeInterval.Immediately;

        if (submitted || immediateNotRootSubmission) {
          logger.trace("Closing stream for run #{} because of absence of submissions", runUUID);
          streamService.closeStream(stream);
        }

        return;
      }

      long submitted;
      switch (stream.getTimeIntervalType()) {
        case Immediately:
          submitted = submitTasks(run, availableTaskToSubmit);
          break;
        // The interval value is treated as a target count of active hits, e.g. value 50 with 45
        // active hits and 100 available gives 5 to submit, after which the stream is marked
        // PAUSED.
        case PermanentOpenTask:
          int activeHits = hitService.getActiveHitCountForStreaming(stream.getObjectUUID());
          long tasksToSubmit = stream.getTimeIntervalValue() - activeHits;
          if (tasksToSubmit < availableTaskToSubmit) {
            availableTaskToSubmit = Ints.checkedCast(tasksToSubmit);
          }

          submitted = submitTasks(run, availableTaskToSubmit);
          stream.setStatus(StreamDescription.StreamStatus.PAUSED);
          break;
        // Other interval types cap the batch at the stream's next throughput step, e.g. step 10
        // with 3 available submits 3, and with 30 available submits 10.
        default:
          tasksToSubmit = stream.getNextThroughputStep();
          if (tasksToSubmit < availableTaskToSubmit) {
            availableTaskToSubmit = Ints.checkedCast(tasksToSubmit);
          }

          submitted = submitTasks(run, availableTaskToSubmit);
          break;
      }

      // Reports the number of newly created tasks and the stream status, which is PAUSED after a
      // permanent-open pass.
      streamService.taskProcessed(runUUID, submitted, stream.getStatus());
    } catch (Exception e) {
      // Any failure in the pass is handed to the event tracking facade with the stream's object
      // UUID and is not rethrown.
      eventTrackingFacade.errorHumanTaskStreaming(stream.getObjectUUID(), e, logger);
    }
  }

  @Override
  public void setStripedObject(HumanTaskCreatorStripedObject stripedObject) {
    this.stripedObject = stripedObject;
  }

  /**
   * Returns the number of endpoint tasks newly created across all crowds; re-created replacement
   * tasks are not counted.
   */
  private int submitTasks(Run run, int maxSubmissionToSubmit) {
    Long runId = run.getId();
    List<Crowd> crowds = run.getDescription().getWorkforce().getCrowds();

    // distributes ready hits between crowds
    Map<Crowd, List<AwsHit>> distribution = endpointStreamingService.distributeRunTasksForCreation(runId, maxSubmissionToSubmit);
    boolean isReworkHitFound = findReworkHit(distribution);
    // Hit types are refreshed for every crowd of the run's workforce, including crowds that got no
    // hits in this distribution; rework hit types are refreshed only if some distributed hit is
    // rework.
    for (Crowd crowd : crowds) {
      runHitTypeService.updatedRunHitTypeForCrowd(runId, crowd, false);// create Hit Type for non rework Tasks
      if (isReworkHitFound) {
        runHitTypeService.updatedRunHitTypeForCrowd(runId, crowd, true);// create Hit Type for rework Tasks
      }
    }

    int submitted = 0;
    for (Map.Entry<Crowd, List<AwsHit>> entry : distribution.entrySet()) {
      Crowd crowd = entry.getKey();
      List<AwsHit> hitsForLicense = entry.getValue();

      replaceExistingTasks(hitsForLicense);
      int submittedPerLicense = submitNewTasks(run, crowd, hitsForLicense);
      submitted += submittedPerLicense;
      logger.debug("Submitted {} endpoint tasks for crowd #{}", submittedPerLicense, crowd.getName());

      // Only crowds that received at least one new task get notification emails.
      if (submittedPerLicense > 0) {
        processCrowdNotifications(run, crowd);
      }
    }

    logger.debug("Submitted {} endpoint tasks for run #{}", submitted, run.getUuid());
    return submitted;
  }

  /**
   * Submits only hits with no endpoint task, in batches of HIT_BATCH_SIZE; e.g. 45 such hits
   * become batches of 20, 20 and 5.
   */
  private int submitNewTasks(Run run, Crowd crowd, List<AwsHit> hitsForLicense) {
    Long runId = run.getId();
    List<AwsHit> taskCreationHits = hitsForLicense.stream()
        .filter(h -> h.getEndpointTask() == null)
        .collect(Collectors.toList());

    int submittedPerLicense = 0;
    List<List<AwsHit>> hitBatches = Lists.partition(taskCreationHits, HIT_BATCH_SIZE);
    for (List<AwsHit> hitBatch : hitBatches) {
      // the run lock is taken separately for each batch
      distributedLocks.lockRun(runId, false);
      List<EndpointTask> createdTasks;
      try {
        createdTasks = endpointStreamingService.submitHitBatch(runId, crowd, hitBatch);
        submittedPerLicense += createdTasks.size();

        // throttle sandbox submissions to non-virtualizer crowds
        if (run.isSandboxInd() && !crowd.getLicense().isVirtualizerDriver()) {
          // The sandbox delay of 100 ms happens while the run lock is still held.
          pause(100);
        }
      } finally {
        // The lock is released even when the batch submission throws.
        distributedLocks.unlockRun(runId, false);
      }

      // A batch that creates no tasks ends submission for this crowd, and later batches are not
      // attempted.
      if (createdTasks.isEmpty()) {
        break;
      }
    }
    return submittedPerLicense;
  }

  /**
   * Hits already linked to an endpoint task have that task re-created one at a time, without the
   * run lock used for new submissions.
   */
  private void replaceExistingTasks(List<AwsHit> hitsForLicense) {
    List<AwsHit> taskReplacementHits = hitsForLicense.stream()
        .filter(h -> h.getEndpointTask() != null)
        .collect(Collectors.toList());

    for (AwsHit hit : taskReplacementHits) {
      endpointStreamingService.recreateLinkedEndpointTask(hit.getId());
    }
  }

  /**
   * Returns true at the first rework hit found in any crowd's list, and false for an empty
   * distribution.
   */
  private boolean findReworkHit(Map<Crowd, List<AwsHit>> distribution) {
    Collection<List<AwsHit>> hitLists = distribution.values();
    for (List<AwsHit> hits : hitLists) {
      for (AwsHit hit : hits) {
        if (hit.isRework()) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Sends the notification only when the run's question has a crowd notification template and the
   * crowd has non-blank notification emails.
   */
  private void processCrowdNotifications(Run run, Crowd crowd) {
    Template template = run.getQuestion().getCrowdNotificationTemplate();
    if (template != null) {
      logger.debug("Processing Crowd Notifications for crowd:{}", crowd.getName());
      String notificationEmails = crowd.getNotificationEmails();
      if (StringUtils.isNotBlank(notificationEmails)) {
        // The list is comma-separated; consecutive commas yield no empty entries, and entries are
        // not trimmed.
        String[] emails = StringUtils.split(notificationEmails, ',');
        for (String email : emails) {
          boolean success = mailNotificationSendService.sendTemplateMessage(template, CROWD_NOTIFICATION_SUBJECT, email);
          // A failed send is only logged, and the remaining addresses are still tried.
          if (!success) {
            logger.error("Failed to send crowd notification message to {}", email);
          }
        }
      }
    }
  }

  private void pause(int sleepMs) {
    ThreadUtils.sleep(sleepMs, "Get interrupted signal -- possible other job instance was started");
  }
}
