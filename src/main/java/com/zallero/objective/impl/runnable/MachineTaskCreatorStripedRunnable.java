/*
 * Runs the start of one run's machine work, using the run id from the striped object. The run's
 * hits are first marked submitted, and then its bot task records are started. Being a prototype
 * bean, each pass gets its own instance, and setStripedObject must be called before run or
 * toString, both of which read it. An exception from either step is reported through the event
 * tracking facade instead of leaving run.
 */
package com.zallero.objective.impl.runnable;

import com.zallero.requester.service.event.IEventTrackingFacade;
import com.zallero.requester.service.task.IHitService;
import com.dorsadex.concurrency.stripes.StripedProcessor;
import com.dorsadex.concurrency.stripes.dto.MachineTaskCreatorStripedObject;
import com.dorsadex.service.machine.BotTaskProcessingService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Starts the machine hits of a run: its hits waiting to be sent are marked as submitted and its
 * executable records are handed to the bots.
 */
@Component
@Scope("prototype")
public class MachineTaskCreatorStripedRunnable implements StripedProcessor<MachineTaskCreatorStripedObject> {

  private static final Logger logger = LoggerFactory.getLogger(MachineTaskCreatorStripedRunnable.class);

  @Autowired
  private IHitService hitService;

  @Autowired
  private BotTaskProcessingService botTaskProcessingService;

  @Autowired
  private IEventTrackingFacade eventTrackingFacade;

  private MachineTaskCreatorStripedObject stripedObject;

  @Override
  public void run() {
    final long runId = stripedObject.getRunId();

    try {
      // Runs first, so bot records start only after the hits are marked; if marking throws, the
      // bots are not started for this pass.
      hitService.updateMachineHitsStatusToSubmitted(runId);
      botTaskProcessingService.startExecutionOfBotTaskRecords(runId);
    } catch (Exception e) {
      eventTrackingFacade.errorMachineRunStreaming(runId, e, logger);
    }
  }

  @Override
  public void setStripedObject(MachineTaskCreatorStripedObject stripedObject) {
    this.stripedObject = stripedObject;
  }

  @Override
  public String toString() {
    return "MachineTaskCreatorStripedRunnable [runId=" + stripedObject.getRunId() + ", rootRunUuid=" + stripedObject.getRootRunUuid() + "]";
  }
}
