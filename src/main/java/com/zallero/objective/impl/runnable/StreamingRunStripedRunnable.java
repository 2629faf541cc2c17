/*
 * Processes the pending stream events of one run, identified by the run uuid in the striped
 * object. The events are folded into one aggregate, and then the run's composite campaign is
 * processed. The aggregate is deleted only when that processing succeeds; on failure its
 * processing count is raised instead and the events remain. Each instance is a prototype bean
 * whose striped object must be set before run or toString is called.
 */
package com.zallero.objective.impl.runnable;

import com.zallero.objective.IHitApplicationService;
import com.zallero.requester.model.AwsHitProcessingEvent;
import com.zallero.requester.service.task.IHitProcessingEventService;
import com.dorsadex.concurrency.stripes.StripedProcessor;
import com.dorsadex.concurrency.stripes.dto.StreamingRunStripedObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class StreamingRunStripedRunnable implements StripedProcessor<StreamingRunStripedObject> {

  private static final Logger logger = LoggerFactory.getLogger(StreamingRunStripedRunnable.class);

  @Autowired
  private IHitApplicationService hitApplicationService;

  @Autowired
  private IHitProcessingEventService hitProcessingEventService;

  private StreamingRunStripedObject stripedObject;

  @Override
  public void run() {
    final String runUuid = stripedObject.getRunUuid();
    // The run's pending events are folded into one; events raised while this pass runs stay for the next one.
    AwsHitProcessingEvent event = hitProcessingEventService.aggregateRunEvents(runUuid);
    // No pending events means there is nothing to process, so the campaign step is skipped
    // entirely.
    if (event == null) {
      return;
    }

    try {
      hitApplicationService.processCompositeCampaign(runUuid, null);
      // Deleting only after processing returns means an exception above leaves the event in place
      // for a retry.
      hitProcessingEventService.delete(event);
    } catch (Exception e) {
      // A failed pass keeps the event for a later attempt until its processing count reaches the limit.
      logger.error("Failed to process stream events of run #{}", runUuid, e);
      hitProcessingEventService.increaseProcessingCount(event);
    }
  }

  @Override
  public void setStripedObject(StreamingRunStripedObject stripedObject) {
    this.stripedObject = stripedObject;
  }

  @Override
  public String toString() {
    return "StreamingRunStripedRunnable [runUuid=" + stripedObject.getRunUuid() + ", rootRunUuid=" + stripedObject.getRootRunUuid() + "]";
  }

}
