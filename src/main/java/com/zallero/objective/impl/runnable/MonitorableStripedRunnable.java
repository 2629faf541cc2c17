/*
 * Wraps another striped processor so that it runs on a named thread and, when enabled in the
 * metrics properties, reports how long it waited before starting. The striped object carries the
 * original stripe and task id plus the processor to delegate to. run builds the thread name from
 * those values, and execute calls the original processor. The reported delay covers the time from
 * this wrapper's construction to the start of execution.
 */
package com.zallero.objective.impl.runnable;

import com.zallero.dorsadex.performance.PerformanceMonitor;
import com.dorsadex.concurrency.stripes.StripedObject;
import com.dorsadex.concurrency.stripes.StripedProcessor;
import com.dorsadex.service.properties.PerformanceMetricsProperties;
import com.dorsadex.utils.thread.NamedThreadTemplate;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class MonitorableStripedRunnable implements StripedProcessor<MonitorableStripedRunnable.MonitorableStripedObject> {

  @Autowired
  private PerformanceMonitor performanceMonitor;

  @Autowired
  private PerformanceMetricsProperties performanceMetricsProperties;

  /**
   * Captured when the prototype instance is created, and used as the start of the queue-wait
   * measurement.
   */
  private final long creationTime = System.currentTimeMillis();

  private MonitorableStripedObject stripedObject;

  @Override
  public void run() {
    // The stripe is cut to at most 8 characters, e.g. stripe "run-123456789" with task id 42 gives
    // the thread name "bp-[run-1234]-42".
    String stripeName = StringUtils.truncate(stripedObject.getStripe(), 8);

    String threadName = "bp-[" + stripeName + "]-" + stripedObject.getTaskId();
    NamedThreadTemplate.executeWithNamedThread(threadName, this::execute);
  }

  @Override
  public void setStripedObject(MonitorableStripedObject stripedObject) {
    this.stripedObject = stripedObject;
  }

  private void execute() {
    @SuppressWarnings("unchecked")
    StripedProcessor originalProcessor = stripedObject.getOriginalProcessor();
    // Resolves the class behind a Spring proxy, so log lines carry the delegated processor's own
    // class name.
    Class<?> targetClass = AopUtils.getTargetClass(originalProcessor);
    Logger logger = LoggerFactory.getLogger(targetClass);

    if (performanceMetricsProperties.isStripedRunnableQueueWaitReport()) {
      long delay = System.currentTimeMillis() - creationTime;
      performanceMonitor.addStripedRunnableWaitTime(originalProcessor, delay);
      logger.trace("Started execution of '{}' with delay {} ms", stripedObject.getTaskId(), delay);
    }
    originalProcessor.run();
  }

  public long getCreationTime() {
    return creationTime;
  }

  @SuppressWarnings("WeakerAccess")
  protected static class MonitorableStripedObject implements StripedObject {

    private StripedObject originalStripedObject;
    private StripedProcessor originalProcessor;

    public MonitorableStripedObject(StripedObject originalStripedObject, StripedProcessor originalProcessor) {
      this.originalStripedObject = originalStripedObject;
      this.originalProcessor = originalProcessor;
    }

    @Override
    public void run() {
      // do nothing
    }

    @Override
    public String getStripe() {
      return originalStripedObject.getStripe();
    }

    @Override
    public Object getTaskId() {
      return originalStripedObject.getTaskId();
    }

    public StripedObject getOriginalStripedObject() {
      return originalStripedObject;
    }

    public StripedProcessor getOriginalProcessor() {
      return originalProcessor;
    }
  }
}
