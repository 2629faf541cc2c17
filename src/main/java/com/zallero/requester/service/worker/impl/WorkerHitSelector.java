/*
 * Picks the AwsHit a worker should preview for a task. An internal preview, which has no task
 * native id, is resolved by hit UUID alone. Any other preview goes through the hit service for the
 * task's endpoint task, using FAKE_WORKER_ID when no worker is known. The result is dropped if the
 * external limits check refuses it, and otherwise a view-history record is written before the hit
 * is returned.
 */
package com.zallero.requester.service.worker.impl;

import com.zallero.appliance.IExternalService;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.service.task.IEndpointTaskService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.worker.IWorkerHitSelector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for selecting worker hits (not necessary specific worker, but from {@link com.zallero.worker}).
 */
@Service
@Transactional
public class WorkerHitSelector implements IWorkerHitSelector {

    /**
     * When worker id is not provided for preview, the hit is selected using this id.
     */
    public static final String FAKE_WORKER_ID = "FAKE_WORKER";

    private static final Logger logger = LoggerFactory.getLogger(WorkerHitSelector.class);

    @Autowired
    private IHitService hitService;

    @Autowired
    private IExternalService externalService;

    @Autowired
    private IEndpointTaskService endpointTaskService;

    /**
     * Find {@link AwsHit} for previewing by worker.
     */
    @Override
    @Transactional
    public AwsHit findHitForPreview(String hitUuid, String taskNativeId, String workerId, boolean taskAccepted) {
        AwsHit res = null;

        // The internal-preview path returns early, so it skips the limits check and the
        // view-history record.
        if (taskNativeId == null) { // it's possible for internal preview
            res = hitService.getByUUID(hitUuid);
            logger.debug("AwsHit #{} is selected for internal preview", res == null ? null : res.getId());
            return res;
        }
        EndpointTask endpointTask = endpointTaskService.getByNativeId(taskNativeId);
        if (endpointTask != null) {
            // Only hit selection uses FAKE_WORKER_ID. The limits check and the history record
            // below still receive the original workerId, which may be null.
            if (workerId != null) {
                res = hitService.findHitForWorker(endpointTask, workerId, hitUuid, null, taskAccepted);
            } else {
                res = hitService.findHitForWorker(endpointTask, FAKE_WORKER_ID, hitUuid, null, taskAccepted);
            }
        } else {
            logger.error("Task #{} was not found in DB", taskNativeId);
        }
        // is hit available for preview due to limits
        if (res != null && !externalService.isHitAvailableByLimits(workerId, res.getRun().getId(), res.getUuid())) {
            // The logged id is the hit's database id, even though the message calls it a task.
            logger.debug("Task #{} is not available for preview due to limits", res.getId());
            return null;
        }
        // Also reached with res null, when the task was not found or no hit was selected, so the
        // history call then gets a null hit.
        hitService.createHitViewHistoryRecord(res, workerId, hitUuid);

        // The three values are passed as one array, which fills the three placeholders of the
        // varargs debug call.
        Object[] logParams = {taskNativeId, workerId, res == null ? null : res.getId()};
        logger.debug("For preview of #{} by worker {} was selected AwsHit #{}", logParams);
        return res;
    }
}
