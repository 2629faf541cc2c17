/*
 * Reviews one reviewable HIT under distributed locks. setStripedObject copies the hit id and
 * worker ids, and run checks that the HIT's run is PROCESSING. run then locks the run and then the
 * workers, and lets the hit application service process the HIT if the attempt-count check passes.
 * The time spent waiting for locks and the total time are measured. Failures are logged and
 * registered as an error event, and the locks are released in finally in reverse order.
 */
package com.zallero.objective.impl.runnable;

import com.zallero.objective.IHitApplicationService;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.service.event.IEventTrackingService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.dorsadex.performance.LogAllocatedMemory;
import com.zallero.dorsadex.performance.PerformanceMetric;
import com.zallero.dorsadex.performance.PerformanceMonitor;
import com.dorsadex.concurrency.stripes.StripedProcessor;
import com.dorsadex.concurrency.stripes.dto.ReviewableHitStripedObject;
import com.dorsadex.service.hazelcast.DistributedLocks;

import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ReviewableHitStripedRunnable implements StripedProcessor<ReviewableHitStripedObject> {

  private static final Logger logger = LoggerFactory.getLogger(ReviewableHitStripedRunnable.class);

  @Autowired
  private IHitService hitService;

  @Autowired
  private IHitApplicationService hitApplicationService;

  @Autowired
  private DistributedLocks distributedLocks;

  @Autowired
  private IEventTrackingService eventTrackingService;

  @Autowired
  private PerformanceMonitor performanceMonitor;

  private Long hitId;

  private Set<String> workerIds;

  @Override
  @PerformanceMetric("ReviewableHitProcessor.process")
  @LogAllocatedMemory("ReviewableHitProcessorStripedRunnable")
  public void run() {
    // get basic run info without different unnecessary stuff
    Pair<Long, RunStatusEnum> runInfo = hitService.getHitRunInfo(hitId);
    // Any status other than PROCESSING skips the review before any lock is taken or any timing
    // starts.
    if (runInfo.getRight() != RunStatusEnum.PROCESSING) {
      logger.debug("HIT #{} run is in {} status. So HIT will not be reviewed", hitId, runInfo.getRight());
      return;
    }

    long startTimestamp = System.currentTimeMillis();
    // Keeps -1 if locking throws, so the final log shows -1 for the wait when the locks were never
    // fully acquired.
    long lockWait = -1L;

    Long runId = runInfo.getLeft();
    try {
      distributedLocks.lockRun(runId, false);
      distributedLocks.lockWorkers(workerIds);

      // Measures the time from start until both the run lock and the worker locks are held.
      lockWait = System.currentTimeMillis() - startTimestamp;
      performanceMonitor.addHitReviewTaskLockWait(lockWait);
      // Processing happens only when the service's check on the attempt count returns true, and
      // that call also increases the count.
      if (hitService.checkAndIncreaseProcessesAttemptCount(hitId)) {
        hitApplicationService.processReviewableHit(hitId, false);
      }
    } catch (Exception e) {
      logger.error("Hit processing fault: {}", hitId, e);
      createErrorEvent(e);
    } finally {
      // Workers are unlocked before the run, the reverse of the order in which they were locked.
      distributedLocks.unlockWorkers(workerIds);
      distributedLocks.unlockRun(runId, false);

      long total = System.currentTimeMillis() - startTimestamp;
      logger.debug("Hit {} processing took {} ms (wait for locks {} ms)", hitId, total, lockWait);
    }
  }

  @Override
  public void setStripedObject(ReviewableHitStripedObject stripedObject) {
    this.hitId = stripedObject.getHitId();
    this.workerIds = stripedObject.getWorkerIds();
  }


  @Override
  public String toString() {
    return "ReviewableHitProcessorStripedRunnable [hitId=" + hitId + ", workerIds=" + workerIds + "]";
  }

  /**
   * A failure to register the error event is logged and swallowed, so it cannot escape the catch
   * block of run.
   */
  private void createErrorEvent(Exception e) {
    String stackTrace = ExceptionUtils.getStackTrace(e);
    try {
      eventTrackingService.registerErrorEvent(hitId, "Failed to process.", stackTrace);
    } catch (Exception ex) {
      logger.error("Failed to register error event for hit {}", hitId, ex);
    }
  }

}
