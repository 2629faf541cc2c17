/*
 * Sends a rejection message to the worker assigned to each given HIT. For every HIT it looks up
 * the worker by native id and renders the question's reject template with the HIT's submitted data
 * items as data. It then posts the message as a task rejection. Each HIT is handled in its own
 * try, so a failure on one is logged and the rest still get their notifications.
 */
package com.zallero.objective.impl;

import com.zallero.model.HitSubmissionDataItem;
import com.zallero.objective.IHitApplicationService;
import com.zallero.objective.IReworkHitService;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Template;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.requester.service.worker.IWorkerService;
import com.zallero.utils.HitDataItemUtils;
import com.zallero.worker.model.Worker;
import com.zallero.worker.model.enums.MessageTypeEnum;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReworkHitService implements IReworkHitService {

    private static final Logger         logger = LoggerFactory.getLogger(ReworkHitService.class);

    @Autowired
    private IHitApplicationService      hitApplicationService;

    @Autowired
    private IWorkerService              workerService;
    @Autowired
    private TemplateProcessor           templateProcessor;

    @Autowired
    private IHitDataItemService         dataItemService;

    @Override
    public void sendReworkNotifications(Collection<AwsHit> hits) {
        for (AwsHit hit : hits) {
            try {
                String workerId = hit.getAssignedWorkerId();
                // A HIT without an assigned worker is logged and skipped.
                if (workerId != null) {
                    Worker worker = workerService.getByNativeId(workerId);
                    Question question = hit.getRun().getQuestion();
                    Template template = question.getRejectTemplate();
                    // If there is no reject template, nothing is sent and nothing is logged.
                    if (template != null) {
                        Map<String, Object> params = new HashMap<String, Object>();
                        List<HitSubmissionDataItem> items = dataItemService.getByHitId(hit.getId());
                        // The data items are flattened into a values map under the key data, which
                        // is the key the template refers to.
                        params.put("data", HitDataItemUtils.itemsToValuesMap(items));
                        String message = templateProcessor.process(template, params);
                        // The message goes to exactly one recipient, the assigned worker, and the
                        // last argument is passed as null.
                        hitApplicationService.sendMessage("You task submission has been rejected.", message,
                                MessageTypeEnum.TASK_REJECTION, Collections.singletonList(worker), null);
                    }
                } else {
                    logger.error("Can't send reject notification - no assigned worker in HIT");
                }
            } catch (Exception e) {
                logger.error("Error during sending reject notification", e);
            }
        }

    }
}
