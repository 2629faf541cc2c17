/*
 * Exposes the execution monitor's running-task map as JMX operations. The map goes from run id to
 * the execution contexts of that run's records. One operation summarises every run as JSON, one
 * drops a run's entry from the map, and one lists a single run's hit ids with a one-letter state
 * each. Each operation works on the map returned by getRunningTasks rather than a copy, so
 * removeRunFromMap changes what the monitor itself holds.
 */
package com.dorsadex.service.machine;

import com.dorsadex.common.utils.GsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

@ManagedResource(objectName = "dorsadex:name=machineRunMonitoringBean")
@Component("machineRunMonitoringBean")
public class MachineRunMonitoringJmxBean {
    private static final Logger logger = LoggerFactory.getLogger(MachineRunMonitoringJmxBean.class);

    @Autowired
    private BotRecordExecutionMonitor executionMonitor;

    @ManagedOperation()
    public String getCurrentState() {
        String res;
        try {
            // The TreeMap copy is iterated in ascending run id rather than the live map; the
            // results are then collected into a HashMap before being turned into JSON.
            Map<Long, List<BotRecordExecutionContext>> runningTasks = new TreeMap<>(executionMonitor.getRunningTasks());
            Map<Long, String> resMap = new HashMap<>();
            for (Map.Entry<Long, List<BotRecordExecutionContext>> entry : runningTasks.entrySet()) {
                Long taskId = entry.getKey();

                // Each run becomes a short text summary such as "{taskId: 7, records: 3, source :
                // 12}", so the JSON is a map of id to string.
                resMap.put(taskId, createTaskDescription(taskId, entry.getValue()));
            }
            res = GsonUtils.GSON.toJson(resMap);
        } catch (Exception e) {
            res = "Failed to display thread map because of " + e.getMessage();
            logger.error("Failed to display thread map", e);
        }
        return res;
    }

    @ManagedOperation()
    @ManagedOperationParameters(@ManagedOperationParameter(name = "runId", description = "Run id to be removed"))
    public void removeRunFromMap(Long runId) {
        // Only the map entry is removed; an id with no entry leaves the map unchanged.
        executionMonitor.getRunningTasks().remove(runId);
        logger.debug("Run #{} was removed from active map", runId);
    }

    @ManagedOperation()
    @ManagedOperationParameters(@ManagedOperationParameter(name = "runId", description = "Run id to be detailed"))
    public String getActiveBatchesForRun(Long runId) {
        List<BotRecordExecutionContext> runningRecords = executionMonitor.getRunningTasks().get(runId);
        // A run id absent from the map gives this message; a present but empty list gives "Hit
        // IDs: " with nothing after it.
        if (runningRecords == null) {
            return "No active records in " + runId;
        }
        String res = runningRecords.stream().map(this::getRecordDescription).collect(Collectors.joining(","));
        return "Hit IDs: " + res;
    }

    /**
     * The thread check comes first, so a record marked STOPPED that still has a running thread
     * shows as R; hit 42 with no thread and another status gives "42(Q)".
     */
    private String getRecordDescription(BotRecordExecutionContext r) {
        String status;
        if (r.getRunningThread() != null) {
            status = "R";
        } else if (r.getExecutionStatus() == BotRecordExecutionStatus.STOPPED) {
            status = "S";
        } else {
            status = "Q";
        }

        return r.getOriginalHitId().toString() + "(" + status + ")";
    }

    /**
     * The source id is taken from the first record only; for an empty or null list it stays null
     * and prints as "null".
     */
    private String createTaskDescription(long taskId, List<BotRecordExecutionContext> records) {
        Long sourceId = null;
        if (CollectionUtils.isNotEmpty(records)) {
            sourceId = records.get(0).getCurrentStepDto().getSource().getId();
        }

        String res = "{taskId: " + taskId + ", records: " + records.size() + ", source : " + sourceId + "}";
        return res;
    }

}
