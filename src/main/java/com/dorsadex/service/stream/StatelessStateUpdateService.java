/*
 * Writes one processed record's results to the database under a retry policy, then, unless the
 * execution context is stopped, submits a completion event for the run to the striped executor. A
 * worker is borrowed from MachineWorkerPool under a prefix. The prefix comes from the export
 * result or is derived from the node id. The worker is passed to the results writer and returned
 * to the pool in a finally block, whatever the outcome. Exceptions from the write or the event
 * submission go to the failure handler and are not propagated.
 */
package com.dorsadex.service.stream;

import com.zallero.crowdcontrol.webharvest.MachineWorkerPool;
import com.zallero.crowdcontrol.webharvest.WorkerDto;
import com.zallero.crowdcontrol.webharvest.executor.WebHarvestTaskOutput;
import com.zallero.crowdcontrol.webharvest.plugin.export.ExportPluginResult;
import com.dorsadex.concurrency.stripes.DistStripedExecutorService;
import com.dorsadex.concurrency.stripes.StripedObject;
import com.dorsadex.concurrency.stripes.dto.MachineRunCompletionStripedObject;
import com.dorsadex.service.machine.BotRecordExecutionContext;
import com.dorsadex.service.machine.BotRecordExecutionStatus;
import com.dorsadex.service.machine.BotRecordProcessingFailureHandler;
import com.dorsadex.service.machine.BotRecordProcessingResultsWriter;
import com.dorsadex.service.properties.ApplicationPropertiesBean;

import java.util.Collections;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Service;

@Service
public class StatelessStateUpdateService {

    private static final Logger logger = LoggerFactory.getLogger(StatelessStateUpdateService.class);

    @Autowired
    private MachineWorkerPool workerPool;

    @Autowired
    private ApplicationPropertiesBean applicationProperties;

    @Autowired
    @Qualifier("databaseRetryTemplate")
    private RetryTemplate failedLockRetryTemplate;

    @Autowired
    private BotRecordProcessingFailureHandler failureHandler;

    @Autowired
    private DistStripedExecutorService stripedExecutor;

    @Autowired
    private BotRecordProcessingResultsWriter resultsWriter;

    public boolean updateStreamState(BotRecordExecutionContext executionCtx, WebHarvestTaskOutput result) {
        logger.trace("Total effort for hit {} processing {} ms", executionCtx.getOriginalHitId(), executionCtx.getExecutionTimeInMillis());
        StopWatch sw = StopWatch.createStarted();
        final String workerPrefix = getWorkerPrefix(result.getExportPluginResult());
        // Fetched before the try block, so a failure here propagates as a RuntimeException and the
        // finally block never returns a worker that was not obtained.
        WorkerDto workerDto = getWorker(workerPrefix);
        try {
            executionCtx.setExecutionStatus(BotRecordExecutionStatus.WRITE_RESULTS);
            // Each retry attempt calls writeRecordResults afresh, so the stopped check runs again
            // on every attempt.
            failedLockRetryTemplate.execute(context -> {
                try {
                    return writeRecordResults(executionCtx, result, workerDto);
                } catch (Throwable t) {
                    // sneakyThrow rethrows the original Throwable unchanged, so the retry template
                    // and the outer catch see the real exception type rather than a wrapper.
                    throw sneakyThrow(t);
                }
            });
            String rootRunUuid = executionCtx.getRunDto().getRootRunUuid();
            //do not post completion event if the execution context was already stopped
            if (!executionCtx.isStopped()) {
                final StripedObject completionEvent = new MachineRunCompletionStripedObject(executionCtx.getOriginalRunId(), rootRunUuid);
                // The event carries the original run id and the root run uuid and is submitted as
                // a one-element set.
                stripedExecutor.checkTaskIdsAndExecute(Collections.singleton(completionEvent));
            }
        } catch (Exception e) {
            // Only Exceptions reach here; an Error rethrown through sneakyThrow passes on to the
            // caller after the worker is returned.
            failureHandler.handleFailure(executionCtx, e);
        } finally {
            workerPool.returnWorker(workerPrefix, workerDto);
        }
        logger.trace("Stream state update for hit {} took {}", executionCtx.getOriginalHitId(), sw);
        // Returns true whenever the method completes, including after a failure handled above.
        return true;
    }

    boolean writeRecordResults(BotRecordExecutionContext executionCtx, WebHarvestTaskOutput result, WorkerDto workerDto) throws Exception {
        // A context stopped between retry attempts skips any remaining writes.
        if (!executionCtx.isStopped()) {
            resultsWriter.writeResults(executionCtx, result, workerDto);
        }
        return true;
    }

    private WorkerDto getWorker(String workerPrefix) {
        try {
        WorkerDto worker = workerPool.getWorker(workerPrefix);
            return worker;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String getWorkerPrefix(ExportPluginResult result) {
        // The default prefix joins a fixed label with the node id, giving each node its own
        // default; a non-null prefix from the export result overrides it.
        String workerPrefix = "TOWER_BOT_" + applicationProperties.getNodeId() + "_";
        if (result.getWorkerPrefix() != null) {
            workerPrefix = result.getWorkerPrefix();
        }
        return workerPrefix;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable is thrown without wrapping; the
        // declared RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

}
