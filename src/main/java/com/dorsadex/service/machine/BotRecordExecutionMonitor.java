/*
 * Tracks which bot record contexts are in flight on this node, grouped by bot task (machine run)
 * ID, and keeps a cluster-wide list of hit IDs so that a hit is held by one record at a time.
 * Records enter through addRunningRecord and leave through removeRunningRecord or, when a task is
 * forced to stop, through forceStopTask, which interrupts and then stops worker threads and drops
 * the stopped records. The add, remove and stop paths each run under the distributed per-task lock
 * from DistributedLocks, so the local map and the shared hit list change together. The monitored
 * flag on each context marks whether it is still held here and keeps a record from being removed
 * twice.
 */
package com.dorsadex.service.machine;

import com.zallero.requester.model.MachineCampaignSource;
import com.zallero.requester.service.usecase.IMachineSourceService;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;
import com.hazelcast.core.IList;
import com.dorsadex.service.hazelcast.DistributedLocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BotRecordExecutionMonitor {

    private static final Logger logger = LoggerFactory.getLogger(BotRecordExecutionMonitor.class);

    private final BotRecordExecutorRegistry executorRegistry;
    private final DistributedLocks distributedLocks;
    private final IMachineSourceService machineSourceService;
    /**
     * Shared Hazelcast list of hit IDs currently claimed by a record; addRunningRecord refuses a
     * hit already present, and the ID is removed again when the record is removed or stopped.
     */
    private final IList processingBotHitIds;

    /**
     * Holds input of currently running or marked as stopped tasks. Map key is bot task (machine run) ID.
     */
    private ListenerConcurrentHashMap<Long, List<BotRecordExecutionContext>> runningTasks = new ListenerConcurrentHashMap<>();

    /**
     * Plain HashMap keyed by run ID, read by isSourceCanUsedOnThisNode and handed out by
     * getProcessedRunsPerNode.
     */
    private Map<Long, Set<String>> processedRunsPerNode = new HashMap<>();

    public BotRecordExecutionMonitor(@Autowired BotRecordExecutorRegistry executorRegistry,
                                     @Autowired DistributedLocks distributedLocks,
                                     @Autowired IMachineSourceService machineSourceService,
                                     @Autowired IList processingBotHitIds) {
        this.executorRegistry = executorRegistry;
        this.distributedLocks = distributedLocks;
        this.machineSourceService = machineSourceService;
        this.processingBotHitIds = processingBotHitIds;
    }

    /**
     * Returns the live map itself, so callers see and can change the monitor's state without
     * taking the task lock.
     */
    public ListenerConcurrentHashMap<Long, List<BotRecordExecutionContext>> getRunningTasks() {
        return runningTasks;
    }

    /**
     * A task whose list exists but is empty, as forceStopTask can leave it, counts as not running.
     */
    public boolean isTaskRunning(long taskId) {
        return CollectionUtils.isNotEmpty(runningTasks.get(taskId));
    }

    /**
     * Adds new record context to the list of currently running or stopped tasks.
     *
     * @return true if record was added to the list and false otherwise.
     */
    boolean addRunningRecord(BotRecordExecutionContext context) {
        long taskId = context.getOriginalRunId();
        Long hitId = context.getOriginalHitId();
        boolean success = false;
        try {
            distributedLocks.lockBotTaskProcessing(taskId);
            // The check and the add below happen under the same task lock, so two threads handing
            // in the same hit ID for this task cannot both pass; a duplicate returns false and
            // changes nothing.
            if (!processingBotHitIds.contains(hitId)) {
                if (!runningTasks.containsKey(taskId)) {
                    // The task's list is created with its first record.
                    runningTasks.put(taskId, new ArrayList<>());
                }
                runningTasks.get(taskId).add(context);
                // Marks the context as held here; removeRunningRecord and stopRemainingThreads
                // clear the flag again.
                context.setMonitored(true);
                logger.trace("Added context for hit {} from task {}", hitId, taskId);
                success = true;

                processingBotHitIds.add(hitId);
            }
        } finally {
            distributedLocks.unlockBotTaskProcessing(taskId);
        }
        return success;
    }

    /**
     * Removes record context from the list of currently running tasks.
     *
     * @return count of running threads left for that task
     * @throws IllegalArgumentException if the task has no running records or the record is unknown
     */
    public int removeRunningRecord(BotRecordExecutionContext removedContext) {
        long taskId = removedContext.getOriginalRunId();
        Long hitId = removedContext.getOriginalHitId();
        try {
            distributedLocks.lockBotTaskProcessing(taskId);
            List<BotRecordExecutionContext> runningContexts = runningTasks.get(taskId);

            // Context is already removed from RunningBotRecordMonitor.
            // Check to avoid attempt to remove same item twice.
            if (!removedContext.isMonitored()) {
                logger.trace("Bot record {} is not monitored, so it's removal is skipped", hitId);

                // Returns the current size without touching the list, for example 0 when
                // stopRemainingThreads already dropped the task's last record.
                int records = runningContexts == null ? 0 : runningContexts.size();
                return records;
            }

            if (CollectionUtils.isEmpty(runningContexts)) {
                throw new IllegalArgumentException("There is no executing records in bot task " + taskId);
            } else {
                boolean removed = false;
                // Removes only the first context with a matching hit ID; if none matches, the
                // check below throws IllegalArgumentException and the finally block still releases
                // the lock.
                Iterator<BotRecordExecutionContext> it = runningContexts.iterator();
                while (it.hasNext()) {
                    BotRecordExecutionContext ctx = it.next();
                    if (ctx.getOriginalHitId().equals(hitId)) {
                        it.remove();
                        removed = true;
                        break;
                    }
                }
                Preconditions.checkArgument(removed, "Unknown bot record %s from task %s", hitId, taskId);
            }

            //updating shared HIT id for certain bot
            removedContext.setMonitored(false);
            processingBotHitIds.remove(hitId);
            logger.trace("Removed context for hit {} from bot task {}", hitId, taskId);

            // When the last record leaves, the task entry is dropped, so isTaskRunning turns false
            // and the method returns 0.
            if (runningContexts.isEmpty()) {
                getRunningTasks().remove(taskId);
                logger.debug("Removed last running record for bot task {}", taskId);
            }
            return runningContexts.size();

        } finally {
            distributedLocks.unlockBotTaskProcessing(taskId);
        }
    }

    /**
     * Stops execution of running HITs on current node for particular bot task.
     *
     * @return count of records left in the monitor for the bot task after stopping
     */
    int forceStopTask(long taskId) {
        // The lock is held for the whole stop, including the one-second wait, so adds and removals
        // for this task block until it finishes.
        distributedLocks.lockBotTaskProcessing(taskId);
        try {
            List<BotRecordExecutionContext> runningRecords = runningTasks.get(taskId);
            if (CollectionUtils.isEmpty(runningRecords)) {
                logger.debug("There is no running records in bot task {}", taskId);
                return 0;
            }

            Set<Long> stoppedHitIds = new HashSet<>();
            // Example: with three records, one of them in WRITE_RESULTS, the other two are marked
            // STOPPED and collected here; their hit IDs decide which records are dropped later.
            List<BotRecordExecutionContext> stoppedRecords = runningRecords.stream()
                    .filter(r -> r.getExecutionStatus() != BotRecordExecutionStatus.WRITE_RESULTS)
                    //don't affect records that are already writing results
                    .collect(Collectors.toList());
            for (BotRecordExecutionContext recordContext : stoppedRecords) {
                recordContext.setExecutionStatus(BotRecordExecutionStatus.STOPPED);
                stoppedHitIds.add(recordContext.getOriginalHitId());
            }
            logger.debug("Marked {} records from bot task {} as {}", stoppedRecords.size(), taskId, BotRecordExecutionStatus.STOPPED);

            // Interrupting first gives workers a chance to end on their own; processRecord clears
            // a context's thread in its finally block, so a worker that ends during the wait is
            // not stopped below.
            int interruptedThreads = interruptRunningThreads(taskId, stoppedRecords);
            if (interruptedThreads > 0) {
                // Give interrupted threads a moment to finish. This sleep does not guarantee success.
                Uninterruptibles.sleepUninterruptibly(1, TimeUnit.SECONDS);
            }

            // Removes the stopped records from the live list, so the returned size counts only the
            // records left writing results, 1 in the example above; an emptied task entry is not
            // removed here.
            stopRemainingThreads(taskId, runningRecords, stoppedHitIds);

            return runningRecords.size();

        } finally {
            distributedLocks.unlockBotTaskProcessing(taskId);
        }
    }

    Map<Long, Set<String>> getProcessedRunsPerNode() {
        return processedRunsPerNode;
    }

    /**
     * Builds a fresh set from the task's current contexts without taking the task lock; an unknown
     * run ID gives an empty set.
     */
    Set<Long> getRunningTaskHitIds(Long runId) {
        Set<Long> runningTaskHitIds = new HashSet<>();
        List<BotRecordExecutionContext> taskContexts = runningTasks.get(runId);
        if (taskContexts != null) {
            runningTaskHitIds.addAll(taskContexts.stream()
                    .map(BotRecordExecutionContext::getOriginalHitId)
                    .collect(Collectors.toSet()));
        }
        return runningTaskHitIds;
    }

    /**
     * Looks up the source by the given task ID; for a source not flagged threads-per-node, returns
     * false when any run of that source has no records on this node but appears in
     * processedRunsPerNode, while a missing or threads-per-node source returns true.
     */
    boolean isSourceCanUsedOnThisNode(long taskId) {
        MachineCampaignSource source = machineSourceService.getById(taskId);
        if (source != null && !source.isThreadsPerNode()) {
            Long sourceId = source.getId();
            List<Long> runIds = machineSourceService.getRunIdsBySourceId(sourceId);
            for (Long id : runIds) {
                if (!runningTasks.containsKey(id)) {
                    if (processedRunsPerNode.containsKey(id)) {
                        logger.error("MachineSource #{} is used during processing on another node.", sourceId);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Counts only contexts that currently have a worker thread; queued records have none and are
     * skipped.
     */
    private int interruptRunningThreads(long taskId, List<BotRecordExecutionContext> runningRecords) {
        int interruptedThreads = 0;
        for (BotRecordExecutionContext recordContext : runningRecords) {
            Thread thread = recordContext.getRunningThread();
            if (thread != null) {
                thread.interrupt();
                logger.trace("Interrupted thread {}", thread.getId());
                interruptedThreads++;
            }
        }
        logger.debug("Interrupted {} running threads for bot task {}", interruptedThreads, taskId);
        return interruptedThreads;
    }

    /**
     * Since Thread.interrupt does not stop thread we need to make sure that there are no such zombies still running
     */
    void stopRemainingThreads(long taskId, List<BotRecordExecutionContext> runningRecords, Set<Long> stoppedHitIds) {
        int stoppedThreads = 0;
        Long sourceId = null;
        // Iterates the live list, so it.remove() drops records from the monitor map directly;
        // records outside the stopped set, such as those writing results, are kept.
        for (Iterator<BotRecordExecutionContext> it = runningRecords.iterator(); it.hasNext();) {
            BotRecordExecutionContext recordContext = it.next();
            if (!stoppedHitIds.contains(recordContext.getOriginalHitId())) {
                continue;
            }
            Thread thread = recordContext.getRunningThread();
            if (thread != null) {
                stoppedThreads++;
                // Thread.stop raises ThreadDeath in the worker, which processRecord's catch of
                // Throwable receives; the failure handler there runs only if the context does not
                // report stopped.
                thread.stop();
                logger.trace("Stopped thread {}", thread.getId());
                // Only the source of the last stopped thread is kept, and its executor is
                // invalidated once after the loop.
                sourceId = recordContext.getCurrentStepDto().getSource().getId();
            }
            // Clearing the flag makes a later removeRunningRecord for this context return early
            // instead of throwing.
            recordContext.setMonitored(false);
            it.remove();
            logger.trace("Marked bot record {} as not monitored and removed it from monitor", recordContext.getOriginalHitId());
            processingBotHitIds.remove(recordContext.getOriginalHitId());
        }
        if (stoppedThreads > 0) {
            logger.debug("Stopped {} running threads for bot task {}", stoppedThreads, taskId);
            if (sourceId != null) {
                executorRegistry.invalidateSourceExecutor(sourceId);
            }
        }
    }

    @Override
    public String toString() {
        return "RunningBotRecordMonitor [runningTasks=" + runningTasks + "]";
    }
}
