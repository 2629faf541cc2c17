/*
 * Striped job that runs machine campaign result processing for one run. setStripedObject supplies
 * the run id, run passes it to the result processor, and any exception is reported through the
 * event tracking facade instead of propagating.
 */
package com.zallero.objective.impl.runnable;

import com.zallero.objective.IMachineCampaignResultProcessor;
import com.zallero.requester.service.event.IEventTrackingFacade;
import com.zallero.dorsadex.performance.LogAllocatedMemory;
import com.dorsadex.concurrency.stripes.StripedProcessor;
import com.dorsadex.concurrency.stripes.dto.MachineRunCompletionStripedObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class MachineRunCompletionStripedRunnable implements StripedProcessor<MachineRunCompletionStripedObject> {

  private static final Logger logger = LoggerFactory.getLogger(MachineRunCompletionStripedRunnable.class);

  @Autowired
  private IMachineCampaignResultProcessor machineCampaignResultProcessor;

  private MachineRunCompletionStripedObject stripedObject;

  @Autowired
  private IEventTrackingFacade eventTrackingFacade;

  @Override
  @LogAllocatedMemory("MachineRunCompletionStripedRunnable")
  public void run() {
    // The run id is read only when run starts, so setStripedObject must have been called before.
    final long runId = stripedObject.getRunId();

    try {
      machineCampaignResultProcessor.process(runId);
    } catch (Exception e) {
      eventTrackingFacade.errorMachineRunStreaming(runId, e, logger);
    }
  }

  @Override
  public void setStripedObject(MachineRunCompletionStripedObject stripedObject) {
    this.stripedObject = stripedObject;
  }

  @Override
  public String toString() {
    // Includes the root run UUID for identification, although run itself only uses the run id.
    return "MachineRunCompletionStripedRunnable [runId=" + stripedObject.getRunId() + ", rootRunUuid=" + stripedObject.getRootRunUuid() + "]";
  }

}
