/*
 * Reacts to business process status changes. Every change is logged at debug level. Only COMPLETED
 * triggers work: the run service looks up the final step run for the root run, and if snapshots
 * are enabled in preferences, the snapshot builder generates one for that run.
 */
package com.zallero.dorsadex.workflow.impl;

import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.BusinessProcessStatusEnum;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.requester.service.file.ISnapshotBuilder;
import com.zallero.requester.service.run.IRunService;
import com.zallero.dorsadex.workflow.IBusinessProcessStatusChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class BusinessProcessStatusChangeListener implements IBusinessProcessStatusChangeListener {
    private static final Logger logger = LoggerFactory.getLogger(BusinessProcessStatusChangeListener.class);

    @Autowired
    private IRunService runService;
    @Autowired
    private IPreferenceService preferenceService;
    @Autowired
    @Qualifier("snapshotBuilder")
    private ISnapshotBuilder snapshotBuilder;

    @Override
    public void process(final String rootRunUuid, BusinessProcessStatusEnum newStatus) {
        logger.debug("BP '{}' change status to '{}'", rootRunUuid, newStatus);
        // With the constant on the left, a null status just fails the check and does nothing.
        if (BusinessProcessStatusEnum.COMPLETED == newStatus) {
            Run finalStep = runService.getFinalStep(rootRunUuid);
            // When the run service finds no final step, nothing happens and nothing is logged.
            if (finalStep != null) {
                if (preferenceService.isFinalStepSnapshotGenerationEnabled()) {
                    snapshotBuilder.generateSnapshot(finalStep, true, null);
                } else {
                    // A disabled preference only logs at info level and leaves the run untouched.
                    logger.info("Snapshot creation for BP {} was skipped due to snapshot generation preferences",
                            rootRunUuid);
                }
            }
        }
    }
}
