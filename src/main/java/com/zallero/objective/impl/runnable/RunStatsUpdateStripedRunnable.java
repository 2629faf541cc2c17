/*
 * Refreshes one run's stored statistics. setStripedObject supplies the run id, and run updates the
 * completed hit count, the worker count and the total assignment count, in that order, through the
 * run service.
 */
package com.zallero.objective.impl.runnable;

import com.zallero.requester.service.run.IRunService;
import com.zallero.dorsadex.performance.PerformanceMetric;
import com.dorsadex.concurrency.stripes.StripedProcessor;
import com.dorsadex.concurrency.stripes.dto.RunStatsUpdateStripedObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("runStatsUpdateStripedRunnable")
@Scope("prototype")
public class RunStatsUpdateStripedRunnable implements StripedProcessor<RunStatsUpdateStripedObject> {

  private static final Logger logger = LoggerFactory.getLogger(RunStatsUpdateStripedRunnable.class);

  @Autowired
  private IRunService runService;

  private RunStatsUpdateStripedObject stripedObject;

  @Override
  @PerformanceMetric("RunStatsUpdateStripedRunnable.updateRunStats")
  public void run() {
    final long runId = stripedObject.getRunId();

    try {
      logger.trace("Update of run #{} stats", runId);
      // If any update throws, the updates after it are skipped for this pass, and the exception is
      // logged but not rethrown.
      runService.updateRunCompletedHitCount(runId);
      runService.updateRunWorkerCount(runId);
      runService.updateRunTotalAssignmentCount(runId);
    } catch (Exception e) {
      logger.error("Failed to update run #{} stats", runId, e);
    }
  }

  @Override
  public void setStripedObject(RunStatsUpdateStripedObject stripedObject) {
    this.stripedObject = stripedObject;
  }

}
