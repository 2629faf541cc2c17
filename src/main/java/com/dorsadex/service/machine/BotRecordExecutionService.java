/*
 * Runs bot records on this node: a context is registered with BotRecordExecutionMonitor, queued on
 * the executor for its source, and then processed on a worker thread. processRecord loads hit data
 * when needed, publishes the worker thread so a forced stop can reach it, and asks
 * RecordExecutionManager whether and when the source may run. The web harvest output, or a
 * placeholder carrying only a delayed release date when the source may not run, goes to the
 * success handler, and errors go to the failure handler; both handlers run on the separate
 * result-handling pool. Results are handed on only while the context does not report stopped.
 */
package com.dorsadex.service.machine;

import com.zallero.crowdcontrol.webharvest.executor.IWebharvestTaskExecutor;
import com.zallero.crowdcontrol.webharvest.executor.WebHarvestTaskOutput;
import com.zallero.crowdcontrol.webharvest.executor.WebharvestTaskInput;
import com.zallero.crowdcontrol.webharvest.policy.RecordExecutionManager;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.dorsadex.performance.PerformanceMonitor;
import com.dorsadex.service.machine.data.BotRecordExecutionContextCreationService;
import com.dorsadex.service.machine.thread.RecordProcessThread;
import com.dorsadex.service.properties.BPExecutorProperties;
import com.dorsadex.service.properties.PerformanceMetricsProperties;
import com.dorsadex.utils.thread.NamedThreadTemplate;
import com.dorsadex.utils.thread.ThreadMonitoringUtils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class BotRecordExecutionService {

    private static final Logger logger = LoggerFactory.getLogger(BotRecordExecutionService.class);

    @Autowired
    @Qualifier("localExecutor")
    private IWebharvestTaskExecutor executor;

    @Autowired
    private BotRecordProcessingSuccessHandler successHandler;

    @Autowired
    private BotRecordProcessingFailureHandler failureHandler;

    @Autowired
    private BotRecordContextToWebHarvestInputConverter inputConverter;

    @Autowired
    private RecordExecutionManager executionManager;

    @Autowired
    private BotRecordExecutorRegistry executorRegistry;

    @Autowired
    private BPExecutorProperties bpExecutorProperties;

    @Autowired
    private BotRecordExecutionMonitor monitor;

    @Autowired
    private PerformanceMetricsProperties performanceMetricsProperties;
    @Autowired
    private PerformanceMonitor performanceMonitor;
    @Autowired
    private BotRecordExecutionContextCreationService contextCreationService;

    @Autowired
    @Qualifier("botResultsHandlerExecutor")
    private ThreadPoolExecutor resultHandlingExecutor;

    public void submitNewRecordToExecutor(BotRecordExecutionContext context) {
        // Only a record the monitor accepts is queued; a hit that is already claimed is dropped
        // without error.
        if (monitor.addRunningRecord(context)) {
            submitMonitoredRecordToExecutor(context);
        }
    }

    public void submitMonitoredRecordToExecutor(BotRecordExecutionContext context) {
        ExecutorService executorService = executorRegistry.getExecutorBySourceId(context);

        // A context stopped before queuing returns here without being queued and stays registered
        // with the monitor.
        if (context.isStopped()) {
            logger.debug("Execution schedule of stopped bot record {} was cancelled", context.getOriginalHitId());
            return;
        }

        context.setExecutionStatus(BotRecordExecutionStatus.QUEUED);
        // The record is queued on its source's executor as a RecordProcessThread wrapping this
        // service and the context.
        executorService.execute(new RecordProcessThread(this, context));
    }

    public void processRecord(BotRecordExecutionContext executionContext) {
        // A record stopped while queued is removed from the monitor here, since no handler is
        // called on this path.
        if (executionContext.isStopped()) {
            logger.debug("Execution of stopped bot record {} was cancelled", executionContext.getOriginalHitId());
            monitor.removeRunningRecord(executionContext);
            return;
        }

        try {
            if (executionContext.getOriginalHitDto() == null) {
                contextCreationService.initContextHitData(executionContext);
                // Hit data is loaded lazily on the worker thread, and a hit already DONE is refused
                // before any status change, through the failure handling below.
                if (AwsHitProcessingStatusEnum.DONE.name().equals(executionContext.getOriginalHitDto().getHitStatus())) {
                    throw new IllegalStateException("Bot record " + executionContext.getOriginalHitId() + " was already processed");
                }
            }

            // Publishing the thread lets forceStopTask interrupt or stop this worker; the finally
            // block clears it so that a finished worker is never stopped.
            executionContext.setRunningThread(Thread.currentThread());
            executionContext.setExecutionStatus(BotRecordExecutionStatus.RUNNING);

            String threadName = generateThreadName(executionContext);
            // The worker runs under a name built from the run, hit and step IDs while processing.
            NamedThreadTemplate.executeWithNamedThread(threadName, () -> processSubmissionWithAllocationLogger(executionContext));

        } catch (Throwable e) {
            logger.error("Failed to process bot record {}", executionContext.getOriginalHitId(), e);
            performanceMonitor.incrementExecutionFailureCounter(executionContext);
            if (!executionContext.isStopped()) {
                executionContext.setExecutionStatus(BotRecordExecutionStatus.FAILED);
                resultHandlingExecutor.execute(() -> failureHandler.handleFailure(executionContext, e));
            }
        } finally {
            executionContext.setEndDate(new Date());
            executionContext.setRunningThread(null);
        }
    }

    private void processSubmissionWithAllocationLogger(BotRecordExecutionContext executionContext) {
        // With allocation reporting on, the bytes this thread allocates during process are passed
        // to logHitMemoryAllocation and recorded under the BotExecution metric.
        if (performanceMetricsProperties.isThreadAllocatedBytesReport()) {
            Consumer<Long> allocationLogger = allocation -> logHitMemoryAllocation(executionContext, allocation);
            ThreadMonitoringUtils.executeWithAllocatedMemoryCallback(() -> process(executionContext), allocationLogger);
        } else {
            process(executionContext);
        }
    }

    private void logHitMemoryAllocation(BotRecordExecutionContext executionContext, Long allocation) {
        String allocationStr = FileUtils.byteCountToDisplaySize(allocation);
        logger.trace("Allocated {} for HIT {}", allocationStr, executionContext.getOriginalHitId());
        performanceMonitor.addAllocatedBytesMetric("BotExecution", allocation);
    }

    private void process(BotRecordExecutionContext executionContext) {
        Long hitId = executionContext.getOriginalHitId();

        // A completed hit is refused with an exception that processRecord's catch turns into
        // failure handling.
        if (executionContext.getOriginalHitDto().isCompleted()) {
            throw new IllegalStateException("Hit " + hitId + " is already processed");
        }

        Long currentStepId = executionContext.getCurrentStepId();
        Long sourceId = executionContext.getCurrentStepDto().getSource().getId();

        // Three outcomes: a refused source gets a delayed release; a non-null source waits through
        // waitExecute and is checked again, since permission may change during the wait; a null
        // source that canExecute allows runs at once.
        if (!executionManager.canExecute(sourceId)) {
            releaseNotExecutableRecord(executionContext);
        } else if (sourceId != null) {
            // The wait uses the context's start date and falls back to now when none is set.
            Date startDate = executionContext.getStartDate() == null ? new Date() : executionContext.getStartDate();
            executionManager.waitExecute(sourceId, currentStepId, startDate);
            if (executionManager.canExecute(sourceId)) {
                process(executionContext, hitId, currentStepId);
            } else {
                releaseNotExecutableRecord(executionContext);
            }
        } else {
            process(executionContext, hitId, currentStepId);
        }
    }

    private void releaseNotExecutableRecord(BotRecordExecutionContext executionContext) {
        Long hitId = executionContext.getOriginalHitId();
        Long currentStepId = executionContext.getCurrentStepId();
        Long sourceId = executionContext.getCurrentStepDto().getSource().getId();

        WebHarvestTaskOutput webHarvestTaskOutput = new WebHarvestTaskOutput();
        // Example: with a taskAvailabilityDelay of 30, the release date is 30 seconds from now in
        // the system time zone.
        Instant newTimeInstant = LocalDateTime.now().plusSeconds(bpExecutorProperties.getTaskAvailabilityDelay()).atZone(ZoneId.systemDefault()).toInstant();
        logger.debug("Execution of hit {} on step {} is not available for source {} and delay on {} seconds", hitId, currentStepId, sourceId,
                bpExecutorProperties.getTaskAvailabilityDelay());

        webHarvestTaskOutput.setReleaseDate(Date.from(newTimeInstant));

        // The output carries only the release date and goes to the success handler with EXECUTED
        // status rather than being treated as a failure.
        if (!executionContext.isStopped()) {
            executionContext.setExecutionStatus(BotRecordExecutionStatus.EXECUTED);
            resultHandlingExecutor.execute(() -> successHandler.handleSuccess(executionContext, webHarvestTaskOutput));
        }
    }

    private void process(BotRecordExecutionContext executionContext, Long hitId, Long currentStepId) {
        logger.debug("Started execution of hit {} on step {}", hitId, currentStepId);

        long startTime = System.currentTimeMillis();
        WebharvestTaskInput input = inputConverter.createInputFromContext(executionContext);
        WebHarvestTaskOutput output;
        try {
            StopWatch sw = StopWatch.createStarted();
            output = executor.executeWebHarvestTask(input);
            logger.trace("Execution of hit {} on step {} took {}", hitId, currentStepId, sw);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Failed to process AwsHit " + hitId, e);
        }
        long executionTime = System.currentTimeMillis() - startTime;
        // Adds to the context's running total, so time from earlier executions of this context is
        // kept.
        executionContext.incrementExecutionTime(executionTime);
        logger.debug("Finished execution of hit {} on step {}", hitId, currentStepId);

        // A stop during execution discards the output here, although the elapsed time has already
        // been counted.
        if (!executionContext.isStopped()) {
            executionContext.setExecutionStatus(BotRecordExecutionStatus.EXECUTED);
            if (output != null && output.getExportPluginResult() != null) {
                // Stamps the submit time on the exported assignment when an export result exists.
                output.getExportPluginResult().getAssignment().setSubmitTime(new Date());
            }
            resultHandlingExecutor.execute(() -> successHandler.handleSuccess(executionContext, output));

            logger.trace("Tasks in handler queue : {}", resultHandlingExecutor.getQueue().size());
        }
    }

    private String generateThreadName(BotRecordExecutionContext context) {
        // Example: run 7, hit 42, original step 3 and current step 5 give
        // machine-run-7-hit-42-step-5; when the current step is null or equals the original step,
        // the suffix is omitted.
        String base = "machine-run-" + context.getOriginalRunId() + "-hit-" + context.getOriginalHitId();
        Long currentStepId = context.getCurrentStepId();
        if (currentStepId != null && !currentStepId.equals(context.getOriginalStepId())) {
            base += "-step-" + currentStepId;
        }
        return base;
    }
}
