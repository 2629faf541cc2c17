/*
 * Decides when an endpoint task's expiration must be moved forward to follow its HIT, and performs
 * that extension. isExpirationDateAdjustmentRequired checks run status and dates.
 * adjustTaskExpirationDate stores a new task expiration and makes the task assignable again in its
 * own transaction. extendAdjustedTask asks the endpoint client to extend the HIT remotely. Both
 * change paths get the extension length from the task distribution service, based on the HIT
 * expiration and the current time.
 */
package com.zallero.requester.service.task.impl;

import com.zallero.crowdcontrol.mturk.endpoint.IClientFactory;
import com.zallero.crowdcontrol.mturk.endpoint.bean.IClient;
import com.zallero.crowdcontrol.mturk.impl.ExtendHitContext;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.EndpointTaskStatusEnum;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.service.mes.ITaskDistributionService;
import com.zallero.requester.service.task.IEndpointTaskService;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.task.ITaskExpirationDateAdjustmentService;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TaskExpirationDateAdjustmentService implements ITaskExpirationDateAdjustmentService {
    private static final Logger logger = LoggerFactory.getLogger(TaskExpirationDateAdjustmentService.class);

    @Autowired
    private IClientFactory clientFactory;
    @Autowired
    private IEndpointTaskService endpointTaskService;
    @Autowired
    private IHitService hitService;
    @Autowired
    private ITaskDistributionService taskDistributionService;
    @Autowired
    private IHitDataItemService dataItemService;

    @Override
    public boolean isExpirationDateAdjustmentRequired(EndpointTask task) {
        AwsHit hit = task.getAwsHit();
        boolean res = false;
        // A task with no HIT never needs adjustment.
        if (hit != null) {
            Date now = new Date();
            Run run = hit.getRun();
            boolean processing = run.getStatus() == RunStatusEnum.PROCESSING;
            boolean expiredHit = now.after(hit.getExpirationDate());
            boolean expiredTask = now.after(task.getExpirationDate());
            // Adjustment is required only when the run is processing, the HIT has not expired, and
            // the task has. For example, with the HIT expiring at 18:00, the task at 12:00, and
            // now at 13:00 in a processing run, the result is true.
            if ((processing && !expiredHit) && expiredTask) {
                logger.debug("Expiration data adjustment is required for EndpointTask '{}'", task.getNativeId());
                res = true;
            }
        }
        return res;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Date adjustTaskExpirationDate(long taskId, long hitId) {
        EndpointTask task = endpointTaskService.getById(taskId);
        AwsHit hit = hitService.getById(hitId);
        Date now = new Date();
        int incrementInSeconds = taskDistributionService.calculateExtendIncrementTime(hit.getExpirationDate(),
            now.getTime());
        // The new expiration counts from now, not from the old expiration. For example, an
        // increment of 3600 puts it one hour after the current time.
        Date adjustedDate = DateUtils.addSeconds(now, incrementInSeconds);
        task.setExpirationDate(adjustedDate);
        task.setStatus(EndpointTaskStatusEnum.ASSIGNABLE);
        // Both sides of the task–HIT link are set so the association is consistent when the task
        // is saved.
        task.setAwsHit(hit);
        hit.setEndpointTask(task);

        logger.debug("Task '{}' expiration date was adjusted by AwsHit #{} date", task.getNativeId(), hitId);
        endpointTaskService.save(task);

        return adjustedDate;
    }

    @Override
    public boolean extendAdjustedTask(EndpointTask task, AwsHit hit) {
        IClient client = clientFactory.getClient(task);
        Date now = new Date();
        int incrementInSeconds = taskDistributionService.calculateExtendIncrementTime(hit.getExpirationDate(),
            now.getTime());
        logger.debug("Extending REVIEWABLE task '{}' for additional {} secs", task.getNativeId(), incrementInSeconds);
        ExtendHitContext context = new ExtendHitContext();
        context.setEndpointTask(task);
        context.setExpirationIncrementInSeconds(incrementInSeconds);
        // The extension request carries the HIT's data items along with the task and the
        // increment.
        context.setItems(dataItemService.getByHitId(hit.getId()));
        boolean extended = client.extendHIT(context);
        // A failed extension is raised as an exception, so a normal return is always true.
        if (!extended) {
            throw new IllegalArgumentException("Extension failed for task '" + task.getNativeId() + "'");
        }
        return extended;
    }

}
