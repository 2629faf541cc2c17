/*
 * Starts execution of the records of one bot task that are not yet running. This happens only
 * under the task's distributed lock, and only when the monitor allows the task's source on this
 * node. Already running hit ids are subtracted from the executable ones, one execution context is
 * built per remaining hit from shared task data, and each context is submitted as a new record.
 * The method is also synchronized on this instance, and the finally block releases the distributed
 * lock even when loading or submitting fails.
 */
package com.dorsadex.service.machine;

import com.zallero.crowdcontrol.webharvest.RunDto;
import com.zallero.requester.service.task.IHitService;
import com.dorsadex.service.hazelcast.DistributedLocks;
import com.dorsadex.service.machine.data.BotRecordContextPreparationService;
import com.dorsadex.service.machine.data.BotRecordExecutionContextCreationService;
import com.dorsadex.service.machine.data.BotTaskExecutionData;
import com.dorsadex.utils.security.Credentials;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BotTaskProcessingService {

    private static final Logger logger = LoggerFactory.getLogger(BotTaskProcessingService.class);

    @Autowired
    private BotRecordContextPreparationService botHitDataService;
    @Autowired
    private BotRecordExecutionContextCreationService contextCreationService;
    @Autowired
    private BotRecordExecutionService recordExecutionService;
    @Autowired
    private BotRecordExecutionMonitor monitor;

    @Autowired
    private DistributedLocks distributedLocks;
    @Autowired
    private IHitService hitService;

    public synchronized void startExecutionOfBotTaskRecords(Long taskId) {
        try {
            distributedLocks.lockBotTaskProcessing(taskId);
            if (monitor.isSourceCanUsedOnThisNode(taskId)) {
                Set<Long> runningHitIds = monitor.getRunningTaskHitIds(taskId);
                Set<Long> executableHitIds = botHitDataService.loadExecutableHitIds(taskId);
                // Subtracting running hits prevents double submission; for example, executable
                // {1,2,3} with {2} running submits 1 and 3.
                executableHitIds.removeAll(runningHitIds);
                if (!executableHitIds.isEmpty()) {
                    logger.debug("Found {} records for processing in run {}", executableHitIds.size(), taskId);
                }
                // Task data is prepared once, even for an empty set, and every context shares its
                // run, credentials and step.
                BotTaskExecutionData taskData = contextCreationService.prepareInitialContextWithoutData(taskId);
                Map<Long, String> hitUuidIndex = hitService.loadHitUuids(executableHitIds);
                for (Long hitId : executableHitIds) {
                    StopWatch sw = StopWatch.createStarted();
                    Credentials credentials = taskData.getCredentials();
                    // A hit absent from the uuid index gets a null uuid.
                    String hitUuid = hitUuidIndex.get(hitId);
                    RunDto runDto = taskData.getRunDto();
                    BotRecordExecutionContext executionCtx = new BotRecordExecutionContext(runDto, credentials, hitId, hitUuid);
                    executionCtx.setCurrentStepDto(taskData.getCurrentStepDto());
                    executionCtx.setCurrentStepId(taskData.getStepId());
                    logger.trace("Execution context preparation for hit {} took {}", hitId, sw);
                    recordExecutionService.submitNewRecordToExecutor(executionCtx);
                }
            }
        } finally {
            distributedLocks.unlockBotTaskProcessing(taskId);
        }
    }

}
